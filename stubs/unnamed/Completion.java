package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: the answer of a dispatch that was handed on. */
public final class Completion {
    public static final Completion INSTANCE = new Completion();

    private Completion() {}
}
