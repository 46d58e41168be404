/*
 * Checks the two SharedPreferences-backed modules and the package that exposes them. Values must
 * round-trip by key, and removed or never-saved keys must read as null. CajaFuerte must list its
 * keys. The package must declare exactly three modules, all as TurboModules.
 */
package com.torlezo.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.module.model.ReactModuleInfo;
import com.torlezo.LadoJs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AjustesYCajaTest {
    private final AppInfoPackage paquete = new AppInfoPackage();
    private final LadoJs.Contexto contexto = new LadoJs.Contexto();

    @Test
    public void preferenciasGuardaLeeYBorra() {
        // Modules come from the package by name, as React Native asks for them.
        NativePreferenciasSpec prefs = (NativePreferenciasSpec) paquete.getModule("Preferencias", contexto);
        prefs.guardar("tema", "oscuro");
        assertEquals("oscuro", prefs.leer("tema"));
        // borrar uses apply(), yet the next leer already sees the removal, because
        // SharedPreferences updates its in-memory copy at once.
        prefs.borrar("tema");
        assertNull(prefs.leer("tema"));
        assertNull(prefs.leer("nunca"));
    }

    @Test
    public void cajaFuerteGuardaLeeBorraYListaClaves() {
        NativeCajaFuerteSpec caja = (NativeCajaFuerteSpec) paquete.getModule("CajaFuerte", contexto);
        assertTrue(caja.guardar("usuario", "ana"));
        assertTrue(caja.guardar("clave", "1234"));
        assertEquals("ana", caja.leer("usuario"));
        ReadableArray claves = caja.claves();
        // Compared as sets, since getAll() gives no key order.
        assertEquals(new HashSet<>(Arrays.asList("usuario", "clave")),
                new HashSet<>(claves.toArrayList()));
        caja.borrar("usuario");
        assertNull(caja.leer("usuario"));
        assertNull(caja.leer("nunca"));
        // After usuario is removed only clave remains; each test gets a fresh Robolectric app, so
        // no earlier keys show up.
        assertEquals(1, caja.claves().size());
    }

    @Test
    public void elPaqueteRegistraLosTresModulosComoTurbo() throws Exception {
        Map<String, ReactModuleInfo> infos = paquete.getReactModuleInfoProvider().getReactModuleInfos();
        assertEquals(new HashSet<>(Arrays.asList("AppInfo", "Preferencias", "CajaFuerte")), infos.keySet());
        for (ReactModuleInfo info : infos.values()) assertTrue(info.isTurboModule());
        // An unknown name yields null rather than an exception.
        assertNull(paquete.getModule("Otro", contexto));
    }
}
