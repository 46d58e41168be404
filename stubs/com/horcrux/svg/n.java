package com.horcrux.svg;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: the SVG view a render context draws for. */
public class n {
}
