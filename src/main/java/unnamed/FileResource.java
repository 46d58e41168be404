/*
 * Named resource, built from an ID and filename, that also keeps its File.
 */
package unnamed;

import java.io.File;

/**
 * A filesystem resource.
 */
public final class FileResource extends NamedResource {

    public final File file;

    public FileResource(String id, String filename, File file) {
        super(id, filename);
        this.file = file;
    }
}
