package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: the value a transformer works on. */
public class TransformValue {
}
