package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: resolves an SVG length by its unit. */
public final class LengthResolver {
    private LengthResolver() {}

    /**
     * A percentage is of the relative size; a plain number counts in units of numberUnit; pixels
     * stand as they are. The result is scaled.
     */
    public static double resolve(LengthValue length, double relative, double numberUnit, float scale) {
        switch (length.unit) {
            case PERCENTAGE:
                return length.value / 100 * relative * scale;
            case NUMBER:
                return length.value * numberUnit * scale;
            default:
                return length.value * scale;
        }
    }
}
