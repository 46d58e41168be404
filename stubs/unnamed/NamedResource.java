package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: a resource with an id and a file name. */
public class NamedResource {
    public final String id;
    public final String filename;

    public NamedResource(String id, String filename) {
        this.id = id;
        this.filename = filename;
    }
}
