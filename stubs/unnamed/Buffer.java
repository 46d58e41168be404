package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: a byte buffer with a limit. */
public final class Buffer {
    public final byte[] data;
    public final int limit;

    public Buffer(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
    }
}
