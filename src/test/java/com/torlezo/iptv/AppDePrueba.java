package com.torlezo.iptv;

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.soloader.SoLoader;

/**
 * The app as it starts, with SoLoader in its test mode and RN's feature flags read in Java: Robolectric
 * has no native library folder.
 */
public class AppDePrueba extends MainApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
        super.onCreate();
    }
}
