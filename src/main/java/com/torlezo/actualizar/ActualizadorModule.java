package com.torlezo.actualizar;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.Intents;
import unnamed.ParamsSesion;
import unnamed.Receptores;
import unnamed.Registro;

/**
 * Módulo nativo que baja el APK de la actualización y lo instala.
 *
 * La instalación va por sesión de paquetes cuando se puede y, si no, por
 * el instalador de siempre. Los avisos de progreso de la descarga salen
 * por emitDeviceEvent.
 */
public class ActualizadorModule extends ReactContextBaseJavaModule {

    /**
     * Module name under which JavaScript looks the module up; ActualizarPackage registers it under
     * the same constant.
     */
    public static final String NAME = "Actualizador";

    /**
     * Event name the JavaScript side must listen to; the payload carries bajados and total as
     * doubles, with total -1 when the length is unknown.
     */
    private static final String PROGRESO = "ActualizadorProgreso";

    /**
     * Cuánto se espera el resultado de la sesión antes de pasar al
     * instalador de siempre.
     */
    private static final long ESPERA_SESION_MS = 30_000L;

    /** Máximo de redirecciones que se siguen. */
    private static final int REDIRECCIONES = 5;

    /**
     * Fallo de la descarga con su código, que va al reject de la promesa.
     */
    public static final class Fallo extends Exception {
        final String codigo;
        public Fallo(String codigo, String mensaje) {
            super(mensaje);
            this.codigo = codigo;
        }
    }

    /** Hilo para las descargas, de una en una. */
    private final ExecutorService hilo = Executors.newSingleThreadExecutor();
    /**
     * Set from the bridge thread and read between chunks on the download thread, hence volatile.
     * Each download clears it as it starts on that thread, so a cancel stays with the running one.
     */
    private volatile boolean cancelado;

    public ActualizadorModule(ReactApplicationContext ctx) {
        super(ctx);
    }

    @Override
    public String getName() {
        return NAME;
    }

    // ── Encaminarse al cliente ──

    /**
     * Abre la actividad que se haga cargo (el instalador, el panel de
     * ajustes) desde la actividad actual o, sin ella, desde el contexto.
     */
    private boolean abre(Intent intent) {
        Activity actividad = getReactApplicationContext().getCurrentActivity();
        try {
            if (actividad != null) {
                actividad.startActivity(intent);
            } else {
                // Without a current Activity the intent is started from the application context,
                // which requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getReactApplicationContext().startActivity(intent);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    // ── Permiso de instalación ──

    /**
     * Si la App puede instalar paquetes (siempre antes de Android 8).
     */
    @ReactMethod
    public void puedeInstalar(Promise promise) {
        // canRequestPackageInstalls only exists from API 26; earlier versions have no per-app
        // install permission.
        boolean puede = Build.VERSION.SDK_INT < 26
                || getReactApplicationContext().getPackageManager()
                        .canRequestPackageInstalls();
        promise.resolve(puede);
    }

    // ── Descarga, con el hilo aparte y sus avisos de progreso ──

    /**
     * Baja el APK de `url` y resuelve la promesa con su ruta. Si `sha256`
     * no está vacío, la huella del archivo tiene que coincidir.
     */
    @ReactMethod
    public void descargar(String url, String sha256, Promise promise) {
        // Single-thread executor: a second download waits for the first, so the two never write
        // the same files at the same time.
        hilo.execute(() -> {
            cancelado = false;
            descargarYResolver(promise, url, sha256);
        });
    }

    /** Pide parar la descarga en marcha. */
    @ReactMethod
    public void cancelar() {
        cancelado = true;
    }

    // Imprescindibles para NativeEventEmitter.
    @ReactMethod
    public void addListener(String nombre) {}

    @ReactMethod
    public void removeListeners(double n) {}

    // ── Instalar ──

    /**
     * Instala el APK de `ruta`: por sesión de paquetes si se puede y, si
     * no o si falla, con el instalador de siempre.
     */
    @ReactMethod
    public void instalar(String ruta, Promise promise) {
        // Session installs are used only from API 31 and with the install permission granted;
        // everything else opens the system installer.
        if (Build.VERSION.SDK_INT < 31
                || !getReactApplicationContext().getPackageManager()
                        .canRequestPackageInstalls()) {
            instaladorDeSiempre(new File(ruta), promise);
            return;
        }
        try {
            instalaPorSesion(new File(ruta), promise);
        } catch (Exception inutil) {
            instaladorDeSiempre(new File(ruta), promise);
        }
    }

    /**
     * Abre los ajustes para dejar a la App instalar paquetes y resuelve
     * si se pudieron abrir. Antes de Android 8 resuelve false.
     */
    @ReactMethod
    public void pedirPermiso(Promise promise) {
        if (Build.VERSION.SDK_INT < 26) {
            promise.resolve(false);
            return;
        }
        Context ctx = getReactApplicationContext();
        boolean abierto = abre(new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + ctx.getPackageName())));
        promise.resolve(abierto);
    }

    /**
     * La instalación de siempre: se le pasa el APK al instalador del
     * sistema por un Uri del proveedor de archivos.
     */
    private void instaladorDeSiempre(File archivo, Promise promise) {
        try {
            Context ctx = getReactApplicationContext();
            Uri uri = FileProvider.getUriForFile(ctx,
                    ctx.getPackageName() + ".actualizar", archivo);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri,
                    "application/vnd.android.package-archive");
            // The installer reads the APK through the content Uri, so it needs this read grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (abre(intent)) {
                promise.resolve(null);
            } else {
                promise.reject("sin_instalador",
                        "El aparato no tiene instalador de paquetes");
            }
        } catch (Exception e) {
            promise.reject("sin_instalador", e.getMessage());
        }
    }

    private void descargarYResolver(Promise promise, String url, String sha256) {
        try {
            // Lowercased because hex() writes lowercase digits and the comparison is case
            // sensitive.
            File archivo = baja(url, sha256.toLowerCase());
            promise.resolve(archivo.getAbsolutePath());
        } catch (Fallo e) {
            promise.reject(e.codigo, e.getMessage());
        } catch (Exception e) {
            promise.reject("red", e.getMessage());
        }
    }

    /**
     * Baja el APK a un archivo parcial y sólo si la huella cuadra y el APK
     * es de esta App lo deja como la descarga lista.
     */
    private File baja(String url, String sha256)
            throws Fallo, IOException, NoSuchAlgorithmException {
        Context ctx = getReactApplicationContext();
        File dir = new File(ctx.getCacheDir(), "actualizacion");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Registro.error("No se pudo crear la carpeta de la descarga");
            return null;
        }
        File listo = new File(dir, "actualizacion.apk");
        File parcial = new File(dir, "actualizacion.apk.part");
        // Leftovers from a previous run are removed, so an old APK is never reported as this
        // download.
        listo.delete();
        parcial.delete();

        HttpURLConnection conexion = abreSiguiendo(url);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // -1 when the server sends no length.
        long total = conexion.getContentLengthLong();
        try {
            try (InputStream entra = conexion.getInputStream();
                 OutputStream sale = new FileOutputStream(parcial)) {
                byte[] trozo = new byte[64 * 1024];
                long bajados = 0;
                int leido;
                int ultimo = -1;
                while ((leido = entra.read(trozo)) != -1) {
                    // Cancellation is checked after each read, so a blocked read can still delay
                    // it by up to the 30 s read timeout.
                    if (cancelado) throw new Fallo("cancelado", "Descarga cancelada");
                    sale.write(trozo, 0, leido);
                    md.update(trozo, 0, leido);
                    bajados += leido;
                    // One event per new percentage, e.g. 655,360 of 1,000,000 bytes gives 65. With
                    // an unknown length this stays -1, equal to the initial ultimo, so no event is
                    // sent.
                    int porcentaje = total > 0 ? (int) (bajados * 100 / total) : -1;
                    if (porcentaje != ultimo) {
                        ultimo = porcentaje;
                        WritableMap progreso = Arguments.createMap();
                        progreso.putDouble("bajados", bajados);
                        progreso.putDouble("total", total);
                        getReactApplicationContext()
                                .emitDeviceEvent(PROGRESO, progreso);
                    }
                }
            }
        } catch (Exception e) {
            // Una descarga a medias no se deja en el caché.
            parcial.delete();
            throw e;
        } finally {
            conexion.disconnect();
        }

        // An empty hash skips verification. The hash is checked before the APK is parsed.
        if (!sha256.isEmpty() && !sha256.equals(hex(md.digest()))) {
            parcial.delete();
            throw new Fallo("huella",
                    "El archivo no coincide con el del panel");
        }

        PackageInfo info = ctx.getPackageManager()
                .getPackageArchiveInfo(parcial.getAbsolutePath(), 0);
        if (info == null) {
            parcial.delete();
            throw new Fallo("no_apk", "El archivo no es un APK");
        }
        // Only an APK with this app's own package name is accepted.
        if (!ctx.getPackageName().equals(info.packageName)) {
            parcial.delete();
            throw new Fallo("otro_paquete", "El APK es de otra app");
        }

        // The rename happens only after every check, so the finished name only ever holds a
        // verified APK.
        if (!parcial.renameTo(listo)) {
            Registro.error("No se pudo guardar la descarga");
            return null;
        }
        return listo;
    }

    /**
     * Sigue las redirecciones a mano, hasta REDIRECCIONES, y devuelve la
     * conexión que responde 200.
     */
    private HttpURLConnection abreSiguiendo(String url) throws Fallo, IOException {
        // Up to six requests: the first plus REDIRECCIONES redirects.
        for (int intento = 0; intento <= REDIRECCIONES; intento++) {
            HttpURLConnection conexion =
                    (HttpURLConnection) new URL(url).openConnection();
            conexion.setConnectTimeout(15_000);
            conexion.setReadTimeout(30_000);
            // Redirects are followed by hand so each hop is counted and gets the same timeouts.
            conexion.setInstanceFollowRedirects(false);
            int estado = conexion.getResponseCode();
            if (estado >= 300 && estado < 400) {
                String destino = conexion.getHeaderField("Location");
                conexion.disconnect();
                if (destino == null) {
                    throw new Fallo("red", "Redirección sin destino");
                }
                // A relative Location such as "/b.apk" is resolved against the current URL.
                url = new URL(new URL(url), destino).toString();
                continue;
            }
            if (estado != 200) {
                conexion.disconnect();
                throw new Fallo("red", "El servidor respondió " + estado);
            }
            return conexion;
        }
        throw new Fallo("red", "Demasiadas redirecciones");
    }

    private static String hex(byte[] trozo) {
        StringBuilder salida = new StringBuilder(trozo.length * 2);
        for (byte b : trozo) {
            // High nibble, then low nibble, e.g. byte 0xAB gives "ab"; the & 0xf drops sign
            // extension.
            salida.append(Character.forDigit((b >> 4) & 0xf, 16));
            salida.append(Character.forDigit(b & 0xf, 16));
        }
        return salida.toString();
    }

    /**
     * Instala por una sesión de PackageInstaller; el resultado llega por
     * un broadcast que atiende oyeResultado.
     */
    private void instalaPorSesion(File archivo, Promise promise) throws IOException {
        Context ctx = getReactApplicationContext();
        PackageInstaller instalador =
                ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Restricts the session to this app's own package.
        params.setAppPackageName(ctx.getPackageName());
        ParamsSesion.setRequestUpdateOwnership(params);
        int sesion = instalador.createSession(params);
        Runnable deja = null;
        try (PackageInstaller.Session s = instalador.openSession(sesion)) {
            try (InputStream entra = new FileInputStream(archivo);
                 OutputStream sale =
                         s.openWrite("base.apk", 0, archivo.length())) {
                byte[] trozo = new byte[64 * 1024];
                int leido;
                while ((leido = entra.read(trozo)) != -1) {
                    sale.write(trozo, 0, leido);
                }
                // The data is flushed to disk before the stream closes and the session is
                // committed.
                s.fsync(sale);
            }

            // El sistema avisa del resultado con este broadcast.
            String accion = ctx.getPackageName() + ".actualizar.RESULTADO";
            // The receiver is registered before the commit so an early result is not lost.
            deja = oyeResultado(ctx, accion, archivo, promise);
            PendingIntent vuelta = PendingIntent.getBroadcast(
                    ctx,
                    sesion,
                    new Intent(accion).setPackage(ctx.getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_MUTABLE);
            s.commit(vuelta.getIntentSender());
        } catch (IOException | RuntimeException e) {
            // No se deja la sesión a medias, y el fallback de instalar es el único que resuelve.
            if (deja != null) deja.run();
            instalador.abandonSession(sesion);
            throw e;
        }
    }

    /**
     * Espera el resultado de la sesión.
     *
     * Si el sistema pide confirmación, se abre su pantalla. SUCCESS
     * resuelve, FAILURE_ABORTED rechaza como cancelado y lo demás pasa al
     * instalador de siempre. Si en ESPERA_SESION_MS no llega nada y no se
     * está confirmando, también se pasa al instalador de siempre. Devuelve
     * con qué dejar de esperar si el commit falla.
     */
    private Runnable oyeResultado(Context ctx, String accion, File archivo,
            Promise promise) {
        // Makes sure the promise is settled once, whether by the broadcast or by the timeout.
        AtomicBoolean hecho = new AtomicBoolean(false);
        // Mientras el cliente tiene delante la confirmación, no corre la espera.
        AtomicBoolean confirmando = new AtomicBoolean(false);
        Handler cuenta = new Handler(Looper.getMainLooper());
        BroadcastReceiver receptor = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent eco) {
                int estado = eco.getIntExtra(
                        PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                // A pending confirmation does not settle the promise; a later broadcast brings the
                // final status.
                if (estado == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Object incluido;
                    if (Build.VERSION.SDK_INT >= 34) {
                        incluido = Intents.intentIncluido(eco);
                    } else {
                        incluido = eco.getParcelableExtra(Intent.EXTRA_INTENT);
                        // The extra is type-checked before the cast.
                        if (!(incluido instanceof Intent)) {
                            incluido = null;
                        }
                    }
                    Intent confirmar = (Intent) incluido;
                    if (confirmar != null && abre(confirmar)) {
                        confirmando.set(true);
                        return;
                    }
                    // If the confirmation screen cannot be opened, this counts as a failure and
                    // goes to the system installer.
                    estado = PackageInstaller.STATUS_FAILURE;
                }
                if (!hecho.compareAndSet(false, true)) return;
                suelta(ctx, this);
                if (estado == PackageInstaller.STATUS_SUCCESS) {
                    promise.resolve(null);
                } else if (estado == PackageInstaller.STATUS_FAILURE_ABORTED) {
                    promise.reject("cancelado",
                            "El cliente no confirmó la instalación");
                } else {
                    instaladorDeSiempre(archivo, promise);
                }
            }
        };
        Receptores.registra(ctx, receptor, new IntentFilter(accion));
        // Runs on the main looper. Once a confirmation is open, the timeout never settles the
        // promise, and only the broadcast does.
        cuenta.postDelayed(() -> {
            if (!confirmando.get() && hecho.compareAndSet(false, true)) {
                suelta(ctx, receptor);
                instaladorDeSiempre(archivo, promise);
            }
        }, ESPERA_SESION_MS);
        return () -> {
            if (hecho.compareAndSet(false, true)) suelta(ctx, receptor);
        };
    }

    private static void suelta(Context ctx, BroadcastReceiver receptor) {
        try {
            ctx.unregisterReceiver(receptor);
        } catch (IllegalArgumentException yaEsta) {
            // Ya estaba dado de baja.
        }
    }
}
