package com.torlezo.appinfo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Si la app se queda solo en horizontal. Se guarda en SharedPreferences para
 * poder leerla de forma síncrona al arrancar.
 */
public final class OrientacionHorizontal {

    private static final String ARCHIVO = "iptv_orientacion";
    private static final String CLAVE = "solo_horizontal";
    /** Último valor leído o guardado. */
    private static volatile boolean activa = false;

    private OrientacionHorizontal() {}

    public static boolean activa() {
        return activa;
    }

    public static boolean leer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE);
        // Refreshes the cached value as well. Defaults to false when nothing has been saved.
        activa = prefs.getBoolean(CLAVE, false);
        return activa;
    }

    public static void guardar(Context context, boolean horizontal) {
        // The cache updates at once, while apply() writes to disk asynchronously.
        activa = horizontal;
        context.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)
                .edit().putBoolean(CLAVE, horizontal).apply();
    }
}
