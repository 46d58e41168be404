/*
 * Tests the update module against a local HTTP server and a Robolectric install session. Downloads
 * must follow redirects, report progress, and be checked by hash, kind and package. Failures
 * reject with fixed codes and leave no files. Installs go through a session whose system answer
 * the test sends by hand. They fall back to the ACTION_VIEW installer when the session fails, gets
 * no answer, or the install permission is missing.
 */
package com.torlezo.actualizar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ReadableMap;
import com.torlezo.LadoJs;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The APKs are the ones aapt.sh builds from the project's manifest: this app's, and one of another package. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActualizadorModuleTest.SesionDelSistema.class)
public class ActualizadorModuleTest {
    /** The system's install session: a commit waits for the system's answer, which the test gives. */
    @Implements(PackageInstaller.Session.class)
    public static class SesionDelSistema extends ShadowPackageInstaller.ShadowSession {
        /**
         * IntentSender of the last committed session, static because Robolectric creates the
         * shadow; avisa answers through it.
         */
        static IntentSender vuelta;

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            // Only records the sender, so no answer arrives until avisa sends one.
            vuelta = statusReceiver;
        }
    }

    /**
     * Read once when the class loads, from files built before the tests; a missing file fails
     * class initialisation.
     */
    private static final byte[] APK = leer("target/app.apk");
    private static final byte[] OTRA = leer("target/otra.apk");

    private final LadoJs.Contexto contexto = new LadoJs.Contexto();
    private final ActualizadorModule actualizador =
            (ActualizadorModule) new ActualizarPackage().getModule("Actualizador", contexto);
    /**
     * Holds the /lento response halfway until a test or paraServidor counts it down.
     */
    private final CountDownLatch sigueLento = new CountDownLatch(1);
    private HttpServer servidor;
    private String base;

    private static byte[] leer(String ruta) {
        try {
            return Files.readAllBytes(new File(ruta).toPath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void arrancaServidor() throws Exception {
        // FileProvider keeps each authority's folders for the process; every test has a new app folder.
        Field carpetas = FileProvider.class.getDeclaredField("sCache");
        carpetas.setAccessible(true);
        ((Map<?, ?>) carpetas.get(null)).clear();
        // Port 0 lets the system pick a free port; base is then built from the bound one.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", intercambio -> {
            String ruta = intercambio.getRequestURI().getPath();
            // /app.apk and /lento serve this app's APK, /otra.apk the other package's, and /texto
            // a few text bytes. Any other path outside /salto/ gets a 500.
            byte[] cuerpo = ruta.equals("/app.apk") || ruta.equals("/lento") ? APK
                    : ruta.equals("/otra.apk") ? OTRA : ruta.equals("/texto") ? "hola".getBytes() : null;
            if (ruta.startsWith("/salto/")) {
                // /salto/N redirects to the relative "N-1" until N is 1, which redirects to
                // /app.apk: /salto/5 reaches the APK after 5 redirects, /salto/6 needs 6.
                int n = Integer.parseInt(ruta.substring(7));
                intercambio.getResponseHeaders().add("Location", n > 1 ? String.valueOf(n - 1) : "/app.apk");
                intercambio.sendResponseHeaders(302, -1);
            } else if (cuerpo == null) {
                intercambio.sendResponseHeaders(500, -1);
            } else {
                intercambio.sendResponseHeaders(200, cuerpo.length);
                try (OutputStream out = intercambio.getResponseBody()) {
                    if (ruta.equals("/lento")) {
                        // Sends the first 1000 bytes so the module reports progress, then waits
                        // for sigueLento before sending the rest.
                        out.write(cuerpo, 0, 1000);
                        out.flush();
                        try {
                            sigueLento.await(20, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            // An interrupted wait ends the handler with the body incomplete.
                            return;
                        }
                        out.write(cuerpo, 1000, cuerpo.length - 1000);
                    } else {
                        out.write(cuerpo);
                    }
                }
            }
            intercambio.close();
        });
        servidor.start();
        base = "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    @After
    public void paraServidor() {
        // Releases any /lento handler still waiting, so its thread doesn't stay blocked for up to
        // 20 seconds after the test.
        sigueLento.countDown();
        servidor.stop(0);
    }

    private LadoJs.Promesa descarga(String ruta, String sha256) {
        LadoJs.Promesa promesa = new LadoJs.Promesa();
        actualizador.descargar(base + ruta, sha256, promesa);
        return promesa;
    }

    @Test
    public void descargaSiguiendoSaltosConProgresoYHuella() throws Exception {
        StringBuilder huella = new StringBuilder();
        // Builds the SHA-256 as uppercase hex, so the module is expected to accept that case.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(APK)) huella.append(String.format("%02X", b));
        // Five redirects must be followed to reach the APK.
        String ruta = (String) descarga("/salto/5", huella.toString()).valor();
        assertTrue(ruta.endsWith("/actualizacion/actualizacion.apk"));
        assertEquals(APK.length, new File(ruta).length());
        int anterior = -1;
        // Every recorded event must be a progress event. Its total must be the APK size, and its
        // whole percentage must rise strictly, ending at 100.
        for (Object[] evento : contexto.eventos) {
            assertEquals("ActualizadorProgreso", evento[0]);
            ReadableMap datos = (ReadableMap) evento[1];
            assertEquals(APK.length, datos.getDouble("total"), 0);
            int porcentaje = (int) (datos.getDouble("bajados") * 100 / APK.length);
            assertTrue(porcentaje > anterior);
            anterior = porcentaje;
        }
        assertEquals(100, anterior);
        // An empty hash skips the check, and the same download is expected to resolve with a path.
        assertTrue(descarga("/app.apk", "").valor() instanceof String);
    }

    @Test
    public void rechazaLoQueNoSirve() throws Exception {
        // Each failure maps to its own code: a wrong hash, a body that isn't an APK, an APK of
        // another package, a 500 reply, and one redirect too many (6 where 5 succeeded).
        assertEquals("huella", descarga("/app.apk", "00").codigo());
        assertEquals("no_apk", descarga("/texto", "").codigo());
        assertEquals("otro_paquete", descarga("/otra.apk", "").codigo());
        assertEquals("red", descarga("/falta", "").codigo());
        assertEquals("red", descarga("/salto/6", "").codigo());
        File carpeta = new File(contexto.getCacheDir(), "actualizacion");
        // Rejected downloads must leave no file in the cache's actualizacion folder.
        assertEquals(0, carpeta.listFiles().length);
    }

    @Test
    public void cancelaUnaDescargaLenta() throws Exception {
        LadoJs.Promesa promesa = descarga("/lento", "");
        long limite = System.currentTimeMillis() + 20_000;
        while (contexto.eventos.isEmpty() && System.currentTimeMillis() < limite) Thread.sleep(10);
        actualizador.cancelar();
        // Releasing the server after cancelar lets the transfer end either way; the promise must
        // still report cancelado.
        sigueLento.countDown();
        assertEquals("cancelado", promesa.codigo());
    }

    @Test
    public void permisoDeInstalacion() throws Exception {
        LadoJs.Promesa sin = new LadoJs.Promesa();
        actualizador.puedeInstalar(sin);
        // Robolectric starts without the install-packages permission, so puedeInstalar resolves
        // false.
        assertEquals(false, sin.valor());
        shadowOf(contexto.getPackageManager()).setCanRequestPackageInstalls(true);
        LadoJs.Promesa con = new LadoJs.Promesa();
        actualizador.puedeInstalar(con);
        assertEquals(true, con.valor());

        LadoJs.Promesa pedido = new LadoJs.Promesa();
        actualizador.pedirPermiso(pedido);
        // pedirPermiso resolves true after opening the unknown-sources settings for this package.
        assertEquals(true, pedido.valor());
        Intent ajustes = aplicacion().getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.getAction());
        assertEquals(Uri.parse("package:com.torlezo.iptv"), ajustes.getData());
    }

    private static ShadowApplication aplicacion() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private String apkDescargado() throws Exception {
        return (String) descarga("/app.apk", "").valor();
    }

    /** The system answers the last committed session. */
    private void avisa(int estado, Intent confirmar) throws Exception {
        // Mimics the system's status reply: the status code and, for a pending user action, the
        // Intent the user must confirm.
        Intent eco = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, estado);
        if (confirmar != null) eco.putExtra(Intent.EXTRA_INTENT, confirmar);
        SesionDelSistema.vuelta.sendIntent(contexto, 0, eco, null, null);
        // Delivery to the module happens on the main looper, which Robolectric runs only when
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system installer was opened on ApkProvider's Uri with a read grant. */
    private static void abrioElInstaladorDeSiempre() {
        Intent ver = aplicacion().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("application/vnd.android.package-archive", ver.getType());
        assertEquals(Uri.parse("content://com.torlezo.iptv.actualizar/actualizacion/actualizacion.apk"), ver.getData());
        assertTrue((ver.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private LadoJs.Promesa instala(String ruta) {
        LadoJs.Promesa promesa = new LadoJs.Promesa();
        actualizador.instalar(ruta, promesa);
        // Idles the main looper so work that instalar posts there runs before the test answers.
        shadowOf(Looper.getMainLooper()).idle();
        return promesa;
    }

    @Test
    public void instalaPorSesion() throws Exception {
        shadowOf(contexto.getPackageManager()).setCanRequestPackageInstalls(true);
        String ruta = apkDescargado();

        LadoJs.Promesa exito = instala(ruta);
        // The promise stays open until the system answers; success resolves with null and opens
        // nothing.
        assertFalse(exito.hecha());
        avisa(PackageInstaller.STATUS_SUCCESS, null);
        assertNull(exito.valor());
        assertNull(aplicacion().getNextStartedActivity());

        LadoJs.Promesa abortada = instala(ruta);
        // A session aborted by the user rejects with cancelado.
        avisa(PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertEquals("cancelado", abortada.codigo());

        LadoJs.Promesa confirmada = instala(ruta);
        Intent confirmar = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        avisa(PackageInstaller.STATUS_PENDING_USER_ACTION, confirmar);
        assertEquals(confirmar.getAction(), aplicacion().getNextStartedActivity().getAction());
        // While the user is asked to confirm, 31 seconds pass without settling the promise; only
        // the later success resolves it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(confirmada.hecha());
        avisa(PackageInstaller.STATUS_SUCCESS, null);
        assertNull(confirmada.valor());

        LadoJs.Promesa fallida = instala(ruta);
        // A failed session still resolves null, after opening the system installer on the
        // downloaded APK.
        avisa(PackageInstaller.STATUS_FAILURE, null);
        assertNull(fallida.valor());
        abrioElInstaladorDeSiempre();

        LadoJs.Promesa sinRespuesta = instala(ruta);
        // With no answer within 31 seconds, the module also falls back to the system installer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(sinRespuesta.valor());
        abrioElInstaladorDeSiempre();
    }

    @Test
    public void sinPermisoVaAlInstaladorDeSiempre() throws Exception {
        String ruta = apkDescargado();
        // Without the permission no session is used; the system installer opens directly.
        assertNull(instala(ruta).valor());
        abrioElInstaladorDeSiempre();

        // checkActivities makes startActivity fail when no activity resolves the Intent, which
        // must reject with sin_instalador.
        aplicacion().checkActivities(true);
        assertEquals("sin_instalador", instala(ruta).codigo());
    }
}
