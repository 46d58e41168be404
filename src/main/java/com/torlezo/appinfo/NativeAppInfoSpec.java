package com.torlezo.appinfo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeAppInfoSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "AppInfo";

    public NativeAppInfoSpec(ReactApplicationContext reactContext) { super(reactContext); }

    @Override
    public String getName() { return NAME; }

    /**
     * Blocking synchronous methods run on the JS thread and hold it until they return, so they
     * must stay quick.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract String getPackageName();

    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract String getBuildNumber();

    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract String getSigningFingerprint();

    /**
     * These run asynchronously and give JS nothing to wait on.
     */
    @ReactMethod
    public abstract void setPantallaEncendida(boolean encendida);

    @ReactMethod
    public abstract void setLandscapeOnly(boolean apaisado);

    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract String getDeviceKey();

    @ReactMethod
    public abstract void copiarTexto(String texto);

    @ReactMethod
    public abstract void clearImageCache(Promise promise);

    @ReactMethod
    public abstract void getImageCacheBytes(Promise promise);

    /**
     * Ruta `file://` de la intro ya guardada para esta versión, o "" si no
     * hay ninguna aún. Síncrono a propósito.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract String introGuardada(String version);

    /**
     * Baja la intro a disco en segundo plano (fuera del hilo de RN) y,
     * sólo cuando ya está entera, resuelve con el `file://`.
     */
    @ReactMethod
    public abstract void descargarIntro(
            String url, String version, double maxBytes, Promise promise);

    /**
     * Asynchronous: it returns nothing JS can wait on.
     */
    @ReactMethod
    public abstract void borrarIntro();
}
