/*
 * Exposes app and device details to the React Native JavaScript side: the package name, the
 * version code, a SHA-256 fingerprint of the signing certificate, and a device key hashed from
 * ANDROID_ID. It also offers window controls (keep the screen on, lock to landscape), clipboard
 * copy, and Fresco image-cache clearing and sizing. It downloads an intro video to a private
 * folder and later reports its saved location. The synchronous getters answer on the calling
 * thread, while window and clipboard changes are posted to the UI thread. Downloads run on one
 * shared background thread, and the certificate, digest and hex helpers chain together to build
 * the fingerprints.
 */
package com.torlezo.appinfo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.DiskCachesStore;
import com.facebook.imagepipeline.core.ImagePipelineFactory;

/** Datos de la app + huella del certificado con el que está firmada. */
public class AppInfoModule extends NativeAppInfoSpec {
    public static final String NAME = "AppInfo";
    /**
     * This executor is static, so every module instance shares it, and its single thread runs
     * queued downloads one after another instead of writing into the intro folder at the same
     * time.
     */
    private static final ExecutorService INTRO = Executors.newSingleThreadExecutor();

    public AppInfoModule(ReactApplicationContext context) { super(context); }

    @Override public String getName() { return NAME; }

    @Override public String getPackageName() {
        return getReactApplicationContext().getPackageName();
    }

    @Override public String getBuildNumber() {
        try {
            PackageInfo info = getReactApplicationContext().getPackageManager()
                    .getPackageInfo(getReactApplicationContext().getPackageName(), 0);
            // From Android P onward the long version code is used, and older releases fall back to
            // the int field. Either way the number becomes a decimal string, so 1042 gives "1042".
            return String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Override public String getSigningFingerprint() {
        byte[] cert = certificado();
        // The certificate bytes are hashed with SHA-256 and turned into 64 lowercase hex
        // characters. If no certificate could be read, the result is "".
        return cert == null ? "" : hex(digest("SHA-256", cert));
    }

    @Override
    public void setPantallaEncendida(boolean on) {
        Activity activity = getReactApplicationContext().getCurrentActivity();
        // Without a current Activity the request is dropped and not remembered, unlike the
        // orientation setting, which is persisted first.
        if (activity == null) return;
        activity.runOnUiThread(() -> applyScreenOn(activity, on));
    }

    @Override
    public void setLandscapeOnly(boolean landscape) {
        // Se guarda siempre, aunque no haya Activity, para que sobreviva
        // entre arrancadas.
        OrientacionHorizontal.guardar(getReactApplicationContext(), landscape);

        Activity activity = getReactApplicationContext().getCurrentActivity();
        if (activity == null) return; // aún no hay UI
        // SENSOR_LANDSCAPE lets the sensor pick either landscape direction, and UNSPECIFIED hands
        // the choice back to the system.
        int orientation = landscape
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        activity.runOnUiThread(() -> applyOrientation(activity, orientation));
    }

    /**
     * Clave estable de la caja, atada a ESTE dispositivo:
     * SHA-256("iptv-mac:" + android_id). Sin android_id devuelve "".
     */
    @Override public String getDeviceKey() {
        String id = Settings.Secure.getString(
                getReactApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be missing. When it is present, the same id always yields the same
        // 64-character hex key, because the UTF-8 bytes of "iptv-mac:" plus the id are hashed.
        if (id == null || id.isEmpty()) return "";
        return hex(digest("SHA-256",
                ("iptv-mac:" + id).getBytes(StandardCharsets.UTF_8)));
    }

    /** Copia texto al portapapeles del sistema. */
    @Override public void copiarTexto(String texto) {
        ReactApplicationContext context = getReactApplicationContext();
        // The clipboard is written from the UI queue thread and not from the thread that called
        // the method.
        context.runOnUiQueueThread(() -> putClipboardText(context, texto));
    }

    /** Vacía la caché de imágenes de Fresco. */
    @Override
    public void clearImageCache(Promise promise) {
        try {
            // Any exception rejects the promise with the code "cache" instead of reaching
            // JavaScript uncaught.
            Fresco.getImagePipeline().clearCaches();
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("cache", e);
        }
    }

    /** Bytes que ocupan las dos cachés de imágenes de Fresco. */
    @Override
    public void getImageCacheBytes(Promise promise) {
        try {
            ImagePipelineFactory fresco = ImagePipelineFactory.getInstance();
            DiskCachesStore caches = fresco.getDiskCachesStoreSupplier().get();
            // The sizes of the main and small-image disk caches are added and clamped at 0. The
            // total is resolved as a double because JavaScript numbers are doubles.
            promise.resolve((double) Math.max(0L,
                    caches.getMainFileCache().getSize()
                            + caches.getSmallImageFileCache().getSize()));
        } catch (Exception e) {
            promise.reject("cache", e);
        }
    }

    // ---------------- Intro animada ----------------
    //
    // El vídeo se descarga entero a disco, fuera del hilo JS, y se reproduce
    // desde el archivo local. La carpeta de intros es desechable: una versión
    // descargada reemplaza a todo lo demás que hubiera en ella.

    private File carpetaIntro() {
        // The no-backup files directory keeps the downloaded videos out of automatic backups.
        return new File(getReactApplicationContext().getNoBackupFilesDir(), "intro");
    }

    /**
     * La versión acaba en el nombre del archivo, así que validarla con una
     * lista estricta de caracteres impide que un valor raro se escape de la
     * carpeta de la intro.
     */
    private File archivoIntro(String version) {
        // Only 1 to 64 letters, digits, underscores or hyphens pass. For example, "v3_b" maps to
        // intro-v3_b.mp4, while "1.2" or "../x" give null, which callers treat as an invalid
        // version.
        if (version == null || !version.matches("[A-Za-z0-9_-]{1,64}")) return null;
        return new File(carpetaIntro(), "intro-" + version + ".mp4");
    }

    @Override
    public String introGuardada(String version) {
        File archivo = archivoIntro(version);
        // A zero-length file counts as absent and gives "".
        return archivo != null && archivo.isFile() && archivo.length() > 0
                ? Uri.fromFile(archivo).toString() : "";
    }

    @Override
    public void descargarIntro(String url, String version, double maxBytes, Promise promise) {
        File archivo = archivoIntro(version);
        // Bad input rejects the promise immediately, before anything is queued on the executor.
        if (archivo == null || url == null
                || !(url.startsWith("https://") || url.startsWith("http://"))) {
            promise.reject("intro", "Dirección o versión no válidas");
            return;
        }
        // The cast truncates, so 5.5e6 becomes 5500000.
        long limite = (long) maxBytes;
        INTRO.execute(() -> {
            File carpeta = carpetaIntro();
            // The body goes to a .part file, and only a complete download is renamed to the final
            // name, so introGuardada never sees a half-written video.
            File parcial = new File(carpeta, "intro-" + version + ".part");
            HttpURLConnection conn = null;
            try {
                if (!carpeta.isDirectory() && !carpeta.mkdirs()) {
                    throw new Exception("No se pudo crear la carpeta");
                }
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                // HttpURLConnection follows redirects only within the same protocol, so a jump
                // between http and https ends in a non-200 code.
                conn.setInstanceFollowRedirects(true);
                // Asking for the response code is what actually sends the request.
                if (conn.getResponseCode() != 200) {
                    throw new Exception("HTTP " + conn.getResponseCode());
                }
                // Doble comprobación del límite: la cabecera es informativa;
                // el contador de los bytes leídos es el que manda (el servidor
                // puede no mandarla, o mentir).
                if (conn.getContentLengthLong() > limite) {
                    throw new Exception("Demasiado grande");
                }
                long leidos = 0;
                try (InputStream in = conn.getInputStream();
                     OutputStream out = new FileOutputStream(parcial)) {
                    byte[] buffer = new byte[65536];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        leidos += n;
                        // The count is checked before writing, so the .part file never holds more
                        // than the limit.
                        if (leidos > limite) throw new Exception("Demasiado grande");
                        out.write(buffer, 0, n);
                    }
                }
                // An empty body is rejected, so the final file is never zero-length.
                if (leidos == 0 || !parcial.renameTo(archivo)) {
                    throw new Exception("No se pudo guardar");
                }
                // Esta es ya la intro vigente; el resto sobra.
                File[] otros = carpeta.listFiles();
                if (otros != null) {
                    for (File otro : otros) {
                        if (!otro.equals(archivo)) otro.delete();
                    }
                }
                promise.resolve(Uri.fromFile(archivo).toString());
            } catch (Exception e) {
                // Any failure removes the partial file, and the exception message, such as "HTTP
                // 404", becomes the rejection message.
                parcial.delete();
                promise.reject("intro", e.getMessage(), e);
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    @Override
    public void borrarIntro() {
        // This runs on the calling thread and not through the download executor. listFiles returns
        // null when the folder does not exist yet.
        File[] intros = carpetaIntro().listFiles();
        if (intros == null) return;
        for (File intro : intros) intro.delete();
    }

    // ---------------- lectura del certificado ----------------

    private byte[] certificado() {
        try {
            PackageManager pm = getReactApplicationContext().getPackageManager();
            String pkg = getReactApplicationContext().getPackageName();
            // From Android P, SigningInfo is used: with multiple signers it takes the APK contents
            // signers, otherwise the certificate history, and the first entry's bytes are
            // returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                android.content.pm.SigningInfo signingInfo = info.signingInfo;
                if (signingInfo == null) return null;
                android.content.pm.Signature[] sigs = signingInfo.hasMultipleSigners()
                        ? signingInfo.getApkContentsSigners()
                        : signingInfo.getSigningCertificateHistory();
                if (sigs == null || sigs.length == 0) return null;
                return sigs[0].toByteArray();
            }
            PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) return null;
            return info.signatures[0].toByteArray();
        } catch (Exception e) {
            // Any lookup failure gives null, which the callers turn into "".
            return null;
        }
    }

    private static byte[] digest(String algo, byte[] data) {
        try {
            return MessageDigest.getInstance(algo).digest(data);
        } catch (Exception e) {
            // If the algorithm is unavailable, this returns a 32-byte array instead of throwing,
            // so callers always get bytes to hex-encode.
            return new byte[32];
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The high nibble comes first, and masking with 0xf drops the sign extension of
            // negative bytes, so -93 (0xA3) becomes "a3".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    private static void applyOrientation(Activity activity, int orientation) {
        // The orientation is requested only when it differs, which avoids repeated requests for
        // the same value.
        if (activity.getRequestedOrientation() != orientation) {
            activity.setRequestedOrientation(orientation);
        }
    }

    private static void putClipboardText(ReactApplicationContext context, String texto) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Activity.CLIPBOARD_SERVICE);
        // The clip is given the label "MAC".
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("MAC", texto));
    }

    private static void applyScreenOn(Activity activity, boolean on) {
        Window w = activity.getWindow();
        if (w == null) return;
        if (on) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
