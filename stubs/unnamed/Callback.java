package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: a callback that answers a signal. */
public interface Callback {
    Object invoke(Signal signal);
}
