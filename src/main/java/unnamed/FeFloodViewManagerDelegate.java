/*
 * Setter contract for a view manager's props: flood color and opacity, a result string, and x, y,
 * width and height, passed as Dynamic values that can hold differing types.
 */
package unnamed;

import android.view.View;

import com.facebook.react.bridge.Dynamic;

public interface FeFloodViewManagerDelegate extends GeneratedViewManagerInterface {
    void setFloodColor(View view, Dynamic floodColor);

    void setFloodOpacity(View view, float floodOpacity);

    void setHeight(View view, Dynamic height);

    void setResult(View view, String result);

    void setWidth(View view, Dynamic width);

    void setX(View view, Dynamic x);

    void setY(View view, Dynamic y);
}
