package com.horcrux.svg;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: an SVG length's unit types. */
public final class SVGLength {
    public enum UnitType { NUMBER, PX, PERCENTAGE }
}
