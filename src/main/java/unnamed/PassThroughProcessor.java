package unnamed;

/**
 * A {@link ValueTransformer} which makes no changes to the data.
 */
public final class PassThroughProcessor implements ValueTransformer {

	@Override
	public TransformValue transform(TransformValue bitmap) {
		// Returns the same instance uncopied, so null in gives null out.
		return bitmap;
	}
}
