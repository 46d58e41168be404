/*
 * Plays generated MKV files and a local HTTP stream through IptvPlayer under Robolectric, and also
 * reads MKV files directly with the factory's MKV extractor to check their seek maps. espera
 * drives the main looper in small steps until a condition holds, and each test then checks the
 * player's state, errors and seekability.
 */
package com.torlezo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.SeekMap;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    @Rule public TemporaryFolder carpeta = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so every test gets its own player.
     */
    private final IptvPlayer reproductor = new IptvPlayer(RuntimeEnvironment.getApplication());
    private final Player player = reproductor.getPlayer();

    private static void espera(BooleanSupplier listo) throws InterruptedException {
        // At most 2000 rounds of 10 ms of looper time plus 1 ms of real sleep. It returns quietly
        // on timeout and leaves the failure to the asserts that follow.
        for (int i = 0; i < 2000 && !listo.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
    }

    private boolean cargado() {
        // Loading counts as finished on ready, on ended or on any error, so a failed load doesn't
        // wait out the full time.
        return player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_ENDED
                || player.getPlayerError() != null;
    }

    private static Extractor mkvDeLaFabrica() {
        for (Extractor e : new IptvExtractorsFactory().createExtractors()) {
            if (e instanceof MkvSeekExtractor) return e;
        }
        throw new AssertionError("no MKV extractor");
    }

    @Test
    public void unMkvSinCuesAlPrincipioSeVuelveBuscable() throws Exception {
        reproductor.abrir(Uri.fromFile(Medios.mkv(carpeta.getRoot(), true, false)));
        espera(this::cargado);
        assertNull(player.getPlayerError());
        assertTrue(player.isCurrentMediaItemSeekable());

        // This file has the Cues after the clusters and a seek head at the very end; it is read
        // straight through the extractor.
        SeekMap mapa = Medios.lee(mkvDeLaFabrica(), Medios.mkv(carpeta.getRoot(), true, true));
        assertTrue(mapa.isSeekable());
        // 1.5 s falls between the cue points at 1 s and 2 s, so the first point is the one at 1 s,
        // at the file offset where the second cluster begins.
        SeekMap.SeekPoints puntos = mapa.getSeekPoints(1_500_000);
        assertEquals(1_000_000, puntos.first.timeUs);
        assertEquals(Medios.SEGMENTO + Medios.INFO.length + Medios.PISTAS.length + Medios.cluster(0).length,
                puntos.first.position);
    }

    @Test
    public void unMkvSinCuesSigueSinSaltos() throws Exception {
        assertFalse(Medios.lee(mkvDeLaFabrica(), Medios.mkv(carpeta.getRoot(), false, false)).isSeekable());
        reproductor.abrir(Uri.fromFile(Medios.mkv(carpeta.getRoot(), false, false)));
        espera(this::cargado);
        assertNull(player.getPlayerError());
        assertFalse(player.isCurrentMediaItemSeekable());
    }

    @Test
    public void unDirectoQueFallaSeReabreDosVeces() throws Exception {
        AtomicInteger pedidos = new AtomicInteger();
        // Port 0 lets the system choose a free port, and every request gets a 200 with 64 zero
        // bytes.
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", intercambio -> {
            pedidos.incrementAndGet();
            intercambio.sendResponseHeaders(200, 64);
            try (OutputStream out = intercambio.getResponseBody()) {
                out.write(new byte[64]);
            }
        });
        servidor.start();
        AtomicInteger errores = new AtomicInteger();
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) { errores.incrementAndGet(); }
        });
        String base = "http://127.0.0.1:" + servidor.getAddress().getPort();
        try {
            reproductor.abrir(Uri.parse(base + "/live/u/p/7.ts"));
            espera(() -> errores.get() >= 3);
            // Runs the full wait with a condition that never holds, so any later errors would be
            // counted before the asserts.
            espera(() -> false);
            // For the live TS path the player reports three errors and then stays idle.
            assertEquals(3, errores.get());
            assertEquals(Player.STATE_IDLE, player.getPlaybackState());

            errores.set(0);
            reproductor.abrir(Uri.parse(base + "/movie/u/p/8.mkv"));
            espera(() -> errores.get() >= 1);
            espera(() -> false);
            // For the movie path only one error is reported.
            assertEquals(1, errores.get());
        } finally {
            servidor.stop(0);
        }
    }
}
