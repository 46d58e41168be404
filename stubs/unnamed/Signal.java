package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: the value a callback is invoked with. */
public final class Signal {
    public static final Signal NONE = new Signal();
}
