package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: what receives a dispatched callback's answer. */
public interface Completer {
    void complete(Object result);
}
