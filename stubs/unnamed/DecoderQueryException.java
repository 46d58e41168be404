package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: a failed decoder query. */
public class DecoderQueryException extends Exception {
    public DecoderQueryException(Throwable cause) {
        super(cause);
    }
}
