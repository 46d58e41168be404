package com.torlezo.appinfo;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/** Contrato del módulo "Preferencias": pequeños ajustes guardados por clave. */
public abstract class NativePreferenciasSpec extends ReactContextBaseJavaModule implements TurboModule {
    /**
     * Must match the name the module is registered under.
     */
    public static final String NAME = "Preferencias";

    public NativePreferenciasSpec(ReactApplicationContext reactContext) { super(reactContext); }

    @Override
    public String getName() { return NAME; }

    /** Guarda el valor de la clave. */
    @ReactMethod
    public abstract void guardar(String clave, String valor);

    /** Lee el valor de la clave. */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract String leer(String clave);

    /** Borra la clave. */
    @ReactMethod
    public abstract void borrar(String clave);
}
