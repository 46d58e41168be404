package unnamed;

import android.graphics.Typeface;
import android.widget.TextView;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: sets a typeface on a text view. */
public final class SetTypefaceRunnable implements Runnable {
    private final TextView textView;
    private final Typeface typeface;
    private final int style;

    public SetTypefaceRunnable(TextView textView, Typeface typeface, int style) {
        this.textView = textView;
        this.typeface = typeface;
        this.style = style;
    }

    @Override
    public void run() {
        textView.setTypeface(typeface, style);
    }
}
