package unnamed;

import android.util.Log;

/** Registro de errores de la app. */
public final class Registro {
    private static final String TAG = "Iptv";

    private Registro() {}

    public static void error(String mensaje) {
        Log.e(TAG, mensaje);
    }
}
