/*
 * IOException wrapping the cause of a failed URI load; its message derives from that cause.
 */
package unnamed;

import android.net.Uri;

import java.io.IOException;
import java.util.Map;

public final class UriLoadException extends IOException {

  public UriLoadException(
      LoadSpec dataSpec, Uri uri, Map responseHeaders, long elapsedMs, Exception cause) {
    super(cause);
  }
}
