/*
 * Registers three native modules with React Native under their NAME constants. getModule builds a
 * new module for a matching name. The info provider returns a map keyed by those same names, so
 * both paths must stay in step when a module is added.
 */
package com.torlezo.appinfo;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;

import java.util.HashMap;
import java.util.Map;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.module.model.ReactModuleInfoProvider;

public class AppInfoPackage extends BaseReactPackage {
    @Override
    public NativeModule getModule(String name, ReactApplicationContext context) {
        // Returns null for any name other than "AppInfo", "Preferencias" and "CajaFuerte".
        if (AppInfoModule.NAME.equals(name)) return new AppInfoModule(context);
        if (PreferenciasModule.NAME.equals(name)) return new PreferenciasModule(context);
        if (CajaFuerteModule.NAME.equals(name)) return new CajaFuerteModule(context);
        return null;
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        return () -> {
            Map<String, ReactModuleInfo> m = new HashMap<>();
            m.put(AppInfoModule.NAME, new ReactModuleInfo(
                    AppInfoModule.NAME, AppInfoModule.NAME, false, false, false, true));
            m.put(PreferenciasModule.NAME, new ReactModuleInfo(
                    PreferenciasModule.NAME, PreferenciasModule.class.getName(), false, false, false, true));
            m.put(CajaFuerteModule.NAME, new ReactModuleInfo(
                    CajaFuerteModule.NAME, CajaFuerteModule.class.getName(), false, false, false, true));
            return m;
        };
    }
}
