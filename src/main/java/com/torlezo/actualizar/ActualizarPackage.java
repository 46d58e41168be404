/*
 * Registers the update module with React Native: the info provider advertises a single module
 * under the module's name, and getModule builds a new instance when the bridge asks for that same
 * name.
 */
package com.torlezo.actualizar;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;

import java.util.Collections;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.module.model.ReactModuleInfoProvider;

public class ActualizarPackage extends BaseReactPackage {

    @Override
    public NativeModule getModule(String nombre, ReactApplicationContext ctx) {
        if (ActualizadorModule.NAME.equals(nombre)) {
            return new ActualizadorModule(ctx);
        }
        // Any other name gets null, so this package supplies only that one module.
        return null;
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        // The key and the info's name must match the name getModule checks.
        return () -> Collections.singletonMap(ActualizadorModule.NAME,
                new ReactModuleInfo(
                        ActualizadorModule.NAME,
                        ActualizadorModule.class.getName(),
                        false,
                        false,
                        false,
                        false));
    }
}
