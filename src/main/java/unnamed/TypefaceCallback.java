/*
 * Receives the result of an asynchronous font load and applies the typeface to a weakly held
 * TextView. On SDK 28 and above with an explicit weight, the loaded typeface is first rebuilt with
 * that weight and the italic flag. The typeface is stored on the helper and applied only while
 * asyncFontPending is set, and load failures are ignored.
 */
package unnamed;

import android.graphics.Typeface;
import android.os.Build;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class TypefaceCallback extends FontLoadCallback {
    public final TextViewFontHelper holder;
    public final int weight;
    public final int style;
    public final WeakReference<TextView> viewRef;

    public TypefaceCallback(TextViewFontHelper holder, int weight, int style, WeakReference<TextView> viewRef) {
        this.holder = holder;
        this.weight = weight;
        this.style = style;
        this.viewRef = viewRef;
    }

    @Override
    public final void onFontLoadFailed(int i) {}

    @Override
    public final void onFontLoaded(Typeface typeface) {
        if (Build.VERSION.SDK_INT >= 28 && weight != -1) {
            // Style bit 2 marks italic.
            boolean italic = (this.style & 2) != 0;
            typeface = TypefaceApi28.create(typeface, weight, italic);
        }
        if (holder.asyncFontPending) {
            holder.typeface = typeface;
            TextView textView = this.viewRef.get();
            if (textView != null) {
                // An attached view gets the change posted to run on its message queue, while a
                // detached view is updated directly.
                if (textView.isAttachedToWindow()) {
                    textView.post(new SetTypefaceRunnable(textView, typeface, holder.style));
                } else {
                    textView.setTypeface(typeface, holder.style);
                }
            }
        }
    }
}
