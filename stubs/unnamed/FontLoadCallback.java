package unnamed;

import android.graphics.Typeface;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: what is told when an asynchronous font load ends. */
public abstract class FontLoadCallback {
    public abstract void onFontLoaded(Typeface typeface);

    public abstract void onFontLoadFailed(int reason);
}
