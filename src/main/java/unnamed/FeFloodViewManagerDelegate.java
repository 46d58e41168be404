package unnamed;

import android.view.View;

import com.facebook.react.bridge.Dynamic;

/**
 * Each setter takes the target view; size and position values arrive as Dynamic.
 */
public interface FeFloodViewManagerDelegate extends GeneratedViewManagerInterface {
    void setFloodColor(View view, Dynamic dynamic);

    void setFloodOpacity(View view, float f);

    void setHeight(View view, Dynamic dynamic);

    void setResult(View view, String str);

    void setWidth(View view, Dynamic dynamic);

    void setX(View view, Dynamic dynamic);

    void setY(View view, Dynamic dynamic);
}
