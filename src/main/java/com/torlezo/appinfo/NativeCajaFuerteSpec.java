package com.torlezo.appinfo;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/** Contrato del módulo "CajaFuerte": guardar pequeños textos por clave. */
public abstract class NativeCajaFuerteSpec extends ReactContextBaseJavaModule implements TurboModule {
    /**
     * Must match the name the module is registered under.
     */
    public static final String NAME = "CajaFuerte";

    public NativeCajaFuerteSpec(ReactApplicationContext reactContext) { super(reactContext); }

    @Override
    public String getName() { return NAME; }

    /** Guarda `valor` bajo `clave`. */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract boolean guardar(String clave, String valor);

    /** Lee el valor de `clave`. */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract String leer(String clave);

    /** Borra `clave`. */
    @ReactMethod
    public abstract void borrar(String clave);

    /** Claves guardadas. */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract WritableArray claves();
}
