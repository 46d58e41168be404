/*
 * Per-item SVG render state: a fixed index, length values and numeric flag, plus mutable view,
 * matrix, clip and value fields.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.Rect;

import com.facebook.react.bridge.ReadableArray;
import com.horcrux.svg.SVGLength;

public final class SvgRenderContext {

    public com.horcrux.svg.n svgView;
    public Matrix matrix;
    public boolean needsUpdate;
    public final int index;
    public Rect clipRect;
    public ReadableArray valueArray;
    public final LengthValue[] lengths;
    public final boolean isNumeric;

    public SvgRenderContext(
            int index,
            LengthValue[] lengths,
            int numeric
    ) {
        this.index = index;
        this.lengths = lengths;
        // Only a value of exactly 1 sets the flag; 0, 2 or -1 leave it false.
        this.isNumeric = numeric == 1;
    }

    public final double resolveLength(LengthValue l, double x, float c, float w) {
        // For a numeric context and a NUMBER-unit length, x replaces c as the third argument.
        return LengthResolver.resolve(l, x, (isNumeric && l.unit == SVGLength.UnitType.NUMBER) ? x : c, w);
    }
}
