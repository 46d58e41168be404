package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: a transformation of a value. */
public interface ValueTransformer {
    TransformValue transform(TransformValue value);
}
