package unnamed;

import android.graphics.Typeface;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: a typeface of a given weight, handed on to Android (API 28). */
public final class TypefaceApi28 {
    private TypefaceApi28() {}

    public static Typeface create(Typeface family, int weight, boolean italic) {
        return Typeface.create(family, weight, italic);
    }
}
