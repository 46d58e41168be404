/*
 * Holds the read state for a Source under a Timeout: a 64-byte Buffer, exhaustion, close and flush
 * flags, and a running count of bytes read.
 */
package unnamed;

public final class BufferedFrameSource {
    public final Source source;
    public final Timeout timeout;
    public final Buffer buffer;
    public boolean exhausted;
    public boolean closed;
    public boolean flushed;
    public long bytesRead;

    public BufferedFrameSource(Source source, Timeout timeout) {
        this.source = source;
        this.timeout = timeout;
        this.buffer = new Buffer(new byte[64], 64);
    }
}
