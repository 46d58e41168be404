/*
 * Exercises the app-info module through its package on a Robolectric app. It covers identity
 * values, and the screen flag and orientation on the current activity. It also covers the
 * clipboard, Fresco's disk caches, and intro downloads from a local HTTP server, kept per version.
 */
package com.torlezo.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.DiskCachesStore;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.sun.net.httpserver.HttpServer;
import com.torlezo.LadoJs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AppInfoModuleTest {
    private final LadoJs.Contexto contexto = new LadoJs.Contexto();
    private final NativeAppInfoSpec appInfo =
            (NativeAppInfoSpec) new AppInfoPackage().getModule("AppInfo", contexto);

    @Test
    public void identidadDeLaApp() {
        assertEquals("com.torlezo.iptv", appInfo.getPackageName());
        assertEquals("1", appInfo.getBuildNumber());
        // With no signing info in the package, the fingerprint is the empty string.
        assertEquals("", appInfo.getSigningFingerprint());
        SigningInfo firma = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(firma).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3, (byte) 0xa3})});
        // Injects a one-signature SigningInfo into the package info that Robolectric's
        // PackageManager returns, so the module reads this signature.
        shadowOf(contexto.getPackageManager()).getInternalMutablePackageInfo("com.torlezo.iptv").signingInfo = firma;
        // The expected value is fixed hex for the signature bytes above; changing those bytes
        // changes it.
        assertEquals("2f8c7c369279853fb91cce184540b71b38f89ea5bae68d189155c0911a199b82",
                appInfo.getSigningFingerprint());

        Settings.Secure.putString(contexto.getContentResolver(), Settings.Secure.ANDROID_ID, "caja42");
        // The key follows from ANDROID_ID; an empty ANDROID_ID gives an empty key.
        assertEquals("e608ab2ca20c5995309ae3bc27b8d9d0c0b77933707877477e8ef38b2e83819a", appInfo.getDeviceKey());
        Settings.Secure.putString(contexto.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        assertEquals("", appInfo.getDeviceKey());
    }

    @Test
    public void pantallaEncendidaYHorizontalEnLaActividad() {
        appInfo.setLandscapeOnly(true); // sin actividad: sólo se guarda
        assertTrue(OrientacionHorizontal.leer(contexto));

        Activity actividad = Robolectric.buildActivity(Activity.class).setup().get();
        // onHostResume makes the activity current for the context, so the module's calls now reach
        // its window.
        contexto.onHostResume(actividad);
        appInfo.setPantallaEncendida(true);
        // Keeping the screen on is checked as FLAG_KEEP_SCREEN_ON in the window's attributes.
        assertTrue(mantieneEncendida(actividad));
        appInfo.setPantallaEncendida(false);
        assertFalse(mantieneEncendida(actividad));

        appInfo.setLandscapeOnly(true);
        // With an activity present, setLandscapeOnly also sets the requested orientation: sensor
        // landscape when on, unspecified when off. The stored choice follows it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, actividad.getRequestedOrientation());
        appInfo.setLandscapeOnly(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, actividad.getRequestedOrientation());
        assertFalse(OrientacionHorizontal.leer(contexto));
    }

    private static boolean mantieneEncendida(Activity actividad) {
        return (actividad.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void copiaTextoAlPortapapeles() {
        appInfo.copiarTexto("00:11:22:33:44:55");
        // Idling the main looper lets any copy posted there run before the clipboard is read.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager portapapeles = (ClipboardManager) contexto.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("00:11:22:33:44:55", portapapeles.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void cuentaYVaciaLaCacheDeImagenes() throws Exception {
        Fresco.shutDown();
        LadoJs.Promesa sinFresco = new LadoJs.Promesa();
        appInfo.getImageCacheBytes(sinFresco);
        // Without Fresco initialised, the size query rejects with code cache.
        assertEquals("cache", sinFresco.codigo());

        Fresco.initialize(RuntimeEnvironment.getApplication());
        DiskCachesStore cachés = ImagePipelineFactory.getInstance().getDiskCachesStoreSupplier().get();
        cachés.getMainFileCache().insert(new SimpleCacheKey("grande"), out -> out.write(new byte[3000]));
        // One entry goes into each disk cache: 3000 and 500 bytes.
        cachés.getSmallImageFileCache().insert(new SimpleCacheKey("chica"), out -> out.write(new byte[500]));
        long suma = cachés.getMainFileCache().getSize() + cachés.getSmallImageFileCache().getSize();
        // Only a lower bound is asserted; the module must return exactly the two caches' combined
        // size, as a double.
        assertTrue(suma >= 3500);
        LadoJs.Promesa bytes = new LadoJs.Promesa();
        appInfo.getImageCacheBytes(bytes);
        assertEquals((double) suma, bytes.valor());

        LadoJs.Promesa vaciada = new LadoJs.Promesa();
        appInfo.clearImageCache(vaciada);
        vaciada.valor();
        // Fresco empties its disk caches on its own threads.
        Object restantes = suma;
        // Polls every 20 ms for up to 10 seconds until the reported size is 0.0. restantes starts
        // as the Long sum, which never equals the Double 0.0, so at least one poll always runs.
        for (long limite = System.currentTimeMillis() + 10_000;
                !restantes.equals(0.0) && System.currentTimeMillis() < limite; Thread.sleep(20)) {
            LadoJs.Promesa cuenta = new LadoJs.Promesa();
            appInfo.getImageCacheBytes(cuenta);
            restantes = cuenta.valor();
        }
        assertEquals(0.0, restantes);
    }

    @Test
    public void descargaLaIntroDeCadaVersion() throws Exception {
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", intercambio -> {
            String ruta = intercambio.getRequestURI().getPath();
            // /intro.mp4 is 2000 bytes, /grande.mp4 5000, and anything else gets a 404. A length
            // of 0 in sendResponseHeaders sends the body chunked, with no declared size.
            int largo = ruta.equals("/intro.mp4") ? 2000 : ruta.equals("/grande.mp4") ? 5000 : 0;
            intercambio.sendResponseHeaders(largo > 0 ? 200 : 404, largo > 0 ? 0 : -1);
            try (OutputStream out = intercambio.getResponseBody()) {
                out.write(new byte[largo]);
            }
        });
        servidor.start();
        String base = "http://127.0.0.1:" + servidor.getAddress().getPort();
        try {
            // Nothing saved for v1 yet, so it reads as the empty string.
            assertEquals("", appInfo.introGuardada("v1"));
            String v1 = (String) descarga(base + "/intro.mp4", "v1").valor();
            assertEquals(v1, appInfo.introGuardada("v1"));
            // The result is a Uri string whose path is the saved file, holding all 2000 bytes.
            assertEquals(2000, new File(Uri.parse(v1).getPath()).length());
            String v2 = (String) descarga(base + "/intro.mp4", "v2").valor();
            // Saving v2 drops v1, so only the newest version's intro is kept.
            assertEquals("", appInfo.introGuardada("v1"));
            assertEquals(v2, appInfo.introGuardada("v2"));

            // Each failure rejects with intro: the 5000-byte file, a 404, a version containing
            // "..", and a non-HTTP URL. None of them saves v3.
            assertEquals("intro", descarga(base + "/grande.mp4", "v3").codigo());
            assertEquals("intro", descarga(base + "/falta.mp4", "v3").codigo());
            assertEquals("intro", descarga(base + "/intro.mp4", "../x").codigo());
            assertEquals("intro", descarga("ftp://127.0.0.1/intro.mp4", "v3").codigo());
            assertEquals("", appInfo.introGuardada("v3"));
            File carpeta = new File(Uri.parse(v2).getPath()).getParentFile();
            assertEquals(1, carpeta.listFiles().length); // sin .part que sobre

            // borrarIntro removes the saved intro, so even v2 reads empty.
            appInfo.borrarIntro();
            assertEquals("", appInfo.introGuardada("v2"));
        } finally {
            servidor.stop(0);
        }
    }

    private LadoJs.Promesa descarga(String url, String version) {
        LadoJs.Promesa promesa = new LadoJs.Promesa();
        // The third argument caps the size: the 2000-byte file passes, the 5000-byte one fails.
        appInfo.descargarIntro(url, version, 4000, promesa);
        return promesa;
    }
}
