package com.torlezo.appinfo;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.ReactApplicationContext;

/** Pequeños ajustes por clave, en las SharedPreferences privadas de la app. */
public class PreferenciasModule extends NativePreferenciasSpec {
    private static final String ARCHIVO = "iptv_preferencias";

    public PreferenciasModule(ReactApplicationContext context) { super(context); }

    private SharedPreferences prefs() {
        return getReactApplicationContext().getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE);
    }

    @Override public void guardar(String clave, String valor) {
        prefs().edit().putString(clave, valor).apply();
    }

    /** null si la clave no se guardó. */
    @Override public String leer(String clave) {
        return prefs().getString(clave, null);
    }

    @Override public void borrar(String clave) {
        prefs().edit().remove(clave).apply();
    }
}
