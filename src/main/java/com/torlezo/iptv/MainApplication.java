/*
 * Starts React Native for the app. The host holds the packages and settings React Native reads
 * when it builds its instance. onCreate loads the native libraries and installs the HTTP client
 * factory before any screen runs.
 */
package com.torlezo.iptv;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;
import com.torlezo.actualizar.ActualizarPackage;
import com.torlezo.appinfo.AppInfoPackage;
import com.torlezo.red.Ipv4Primero;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** Arranque de React Native: sus paquetes y el cliente HTTP con IPv4 primero. */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost host = new DefaultReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, React Native loads the bundled JavaScript instead of
            // asking a development server for it.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(new MainReactPackage(), new AppInfoPackage(), new ActualizarPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return host;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // SoLoader must be initialised before React Native loads its native libraries; a
            // failure here stops the app start with an unchecked exception.
            SoLoader.init(this, OpenSourceMergedSoMapping.INSTANCE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Every OkHttp client React Native builds through this provider gets the platform defaults
        // plus Ipv4Primero as its DNS resolver. It is set in Application.onCreate so the first
        // request already uses it.
        OkHttpClientProvider.setOkHttpClientFactory(() ->
                OkHttpClientProvider.createClientBuilder(this).dns(Ipv4Primero.INSTANCE).build());
    }
}
