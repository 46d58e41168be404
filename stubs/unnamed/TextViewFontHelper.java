package unnamed;

import android.graphics.Typeface;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: a text view's font state while a font loads. */
public final class TextViewFontHelper {
    public boolean asyncFontPending;
    public Typeface typeface;
    public int style;
}
