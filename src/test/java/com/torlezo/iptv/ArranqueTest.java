/*
 * Starts the app under Robolectric and checks what it hands React Native at startup and what its
 * main activity does when created. One test reads the host's package list and the resolver of the
 * HTTP client. The other saves a landscape setting before the activity is built, so those two
 * steps must stay in that order.
 */
package com.torlezo.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.shell.MainReactPackage;
import com.torlezo.actualizar.ActualizarPackage;
import com.torlezo.appinfo.AppInfoPackage;
import com.torlezo.appinfo.OrientacionHorizontal;
import com.torlezo.red.Ipv4Primero;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

    @Test
    public void laAppDaSusPaquetesYElDnsARn() throws Exception {
        ReactNativeHost host = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost();
        // getPackages is not public on ReactNativeHost, so it is looked up and opened by
        // reflection; the order of the three packages is part of what is checked.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        List<?> paquetes = (List<?>) getPackages.invoke(host);
        assertEquals(3, paquetes.size());
        assertTrue(paquetes.get(0) instanceof MainReactPackage);
        assertTrue(paquetes.get(1) instanceof AppInfoPackage);
        assertTrue(paquetes.get(2) instanceof ActualizarPackage);
        // A client newly made by the provider must resolve names through the very Ipv4Primero
        // instance, not merely an equal one.
        assertSame(Ipv4Primero.INSTANCE, OkHttpClientProvider.createClient().dns());
    }

    @Test
    public void laActividadAplicaElHorizontalGuardado() {
        // The setting is stored before create(), because the orientation is checked right after
        // the activity is created.
        OrientacionHorizontal.guardar(RuntimeEnvironment.getApplication(), true);
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, actividad.getRequestedOrientation());
    }
}
