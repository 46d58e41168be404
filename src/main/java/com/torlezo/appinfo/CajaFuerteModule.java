package com.torlezo.appinfo;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;

/** Pequeños textos por clave, en las SharedPreferences privadas de la app. */
public class CajaFuerteModule extends NativeCajaFuerteSpec {
    private static final String ARCHIVO = "iptv_caja_fuerte";

    public CajaFuerteModule(ReactApplicationContext context) { super(context); }

    private SharedPreferences prefs() {
        return getReactApplicationContext().getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE);
    }

    /** Escribe en el momento: true sólo si quedó guardado. */
    @Override public boolean guardar(String clave, String valor) {
        return prefs().edit().putString(clave, valor).commit();
    }

    /** null si la clave no se guardó. */
    @Override public String leer(String clave) {
        return prefs().getString(clave, null);
    }

    @Override public void borrar(String clave) {
        prefs().edit().remove(clave).apply();
    }

    @Override public WritableArray claves() {
        WritableArray claves = Arguments.createArray();
        for (String clave : prefs().getAll().keySet()) claves.pushString(clave);
        return claves;
    }
}
