package unnamed;

import com.horcrux.svg.SVGLength;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: an SVG length: a value and its unit. */
public final class LengthValue {
    public final double value;
    public final SVGLength.UnitType unit;

    public LengthValue(double value, SVGLength.UnitType unit) {
        this.value = value;
        this.unit = unit;
    }
}
