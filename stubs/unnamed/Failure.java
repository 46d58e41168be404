package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: a failed result. */
public final class Failure {
    public final Exception exception;

    public Failure(Exception exception) {
        this.exception = exception;
    }
}
