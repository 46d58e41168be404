package com.torlezo.iptv;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.torlezo.appinfo.OrientacionHorizontal;

/** La única pantalla: la app de React Native, en horizontal si así se guardó. */
public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "iptv";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Antes de la UI, para que la elección de setLandscapeOnly sobreviva a un reinicio.
        if (OrientacionHorizontal.leer(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        super.onCreate(savedInstanceState);
    }
}
