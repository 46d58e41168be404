/*
 * Tests the pieces the video factories build: AVI audio cut into whole frames, settings carried
 * from IptvExtractorsFactory to its TS and MKV extractors, the video renderer with its decoder
 * list, and MkvCues index checks. Medios writes the media into the temporary folder and drives an
 * extractor over them, and Muestras records what a track receives.
 */
package com.torlezo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.extractor.Ac3Util;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.ts.TsExtractor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExtractoresTest {
    @Rule public TemporaryFolder carpeta = new TemporaryFolder();

    /** The samples a track receives: time and size of each. */
    static final class Muestras implements TrackOutput {
        /**
         * Only sampleMetadata fills these lists, with one entry per finished sample, so index i
         * holds the i-th sample's time in microseconds and its size in bytes.
         */
        final List<Long> tiempos = new ArrayList<>();
        final List<Integer> tamanos = new ArrayList<>();

        @Override public void format(Format format) {}

        /**
         * Bytes go into a throwaway buffer; returning the count actually read lets the extractor
         * ask again for the rest when a read comes up short.
         */
        @Override public int sampleData(DataReader input, int length, boolean allowEndOfInput, int part) throws IOException {
            return input.read(new byte[length], 0, length);
        }

        @Override public void sampleData(ParsableByteArray data, int length, int part) {
            data.skipBytes(length);
        }

        @Override public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
            tiempos.add(timeUs);
            tamanos.add(size);
        }
    }

    /**
     * Gives the first extractor of the requested class; if the factory makes none, the test fails
     * with an AssertionError naming the class.
     */
    private static <T> T de(IptvExtractorsFactory fabrica, Class<T> clase) {
        for (Extractor e : fabrica.createExtractors()) if (clase.isInstance(e)) return clase.cast(e);
        throw new AssertionError(clase);
    }

    /** Frames of the given header, zeros after it, and 200 bytes of one more frame at the end. */
    private static byte[] tramas(byte[] cabecera, int largo, int cuantas) {
        // The loop runs cuantas + 1 times, so the last header lands at cuantas × largo, inside the
        // 200 spare bytes. With 417 and 5 the array is 2285 bytes and the sixth header sits at
        // 2085, a frame that never completes.
        byte[] audio = new byte[largo * cuantas + 200];
        for (int i = 0; i <= cuantas; i++) System.arraycopy(cabecera, 0, audio, i * largo, cabecera.length);
        return audio;
    }

    /**
     * One extractor reads the file twice: first after init, then after seek(0, 0) with the same
     * output. Both passes must give the same times and sizes, and only the whole frames.
     */
    private static void compruebaTramas(File avi, int largo, long[] tiempos) throws IOException {
        Extractor extractor = de(new IptvExtractorsFactory(), AviAudioExtractor.class);
        Muestras muestras = new Muestras();
        Medios.lee(extractor, avi, muestras);
        for (int vuelta = 0; vuelta < 2; vuelta++) {
            for (int i = 0; i < tiempos.length; i++) {
                assertEquals(tiempos[i], (long) muestras.tiempos.get(i));
                assertEquals(largo, (int) muestras.tamanos.get(i));
            }
            assertEquals(tiempos.length, muestras.tiempos.size());
            // Un seek descarta la trama a medias que quedó en la cola.
            extractor.seek(0, 0);
            muestras.tiempos.clear();
            muestras.tamanos.clear();
            Medios.recorre(extractor, avi, 0);
        }
    }

    @Test
    public void elAudioDeUnAviSaleTramaATrama() throws Exception {
        // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz: 417 bytes and 1152 samples a frame.
        byte[] mp3 = tramas(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0}, 417, 5);
        // The pieces end at 300, 1000 and 1800, none a multiple of 417, so frames must be joined
        // across chunks; they cover 2284 of the 2285 bytes. Times are i × 1152 / 44100 s: frame 3
        // is 3456 / 44100 s ≈ 78367.3 µs, kept as 78367.
        compruebaTramas(Medios.avi(carpeta.getRoot(), 0x55, 44100, mp3, 300, 700, 800, 484), 417,
                new long[] {0, 26122, 52244, 78367, 104489});
        // AC-3, 48 kHz, 64 kbit/s, stereo: 1536 samples a frame.
        byte[] cabecera = {0x0B, 0x77, 0, 0, 0x08, 0x40, 0x40};
        // At 64 kbit/s, a 32 ms frame (1536 samples at 48 kHz) is 256 bytes.
        int largo = Ac3Util.parseAc3SyncframeSize(cabecera);
        byte[] ac3 = tramas(cabecera, largo, 3);
        // The third piece, largo × 3 − 500 + 200, takes everything after the first 500 bytes:
        // three whole frames plus a 200-byte partial one. Times step by 1536 / 48000 s = 32000 µs.
        compruebaTramas(Medios.avi(carpeta.getRoot(), 0x2000, 48000, ac3, 100, 400, largo * 3 - 500 + 200), largo,
                new long[] {0, 32000, 64000});
    }

    @Test
    public void losAjustesDeLaFabricaLleganASusExtractores() throws Exception {
        // mode and timestampSearchBytes are private, so campo reads them by reflection; renaming
        // either field breaks this test.
        TsExtractor ts = de(new IptvExtractorsFactory(), TsExtractor.class);
        assertEquals(1, campo(ts, "mode"));
        assertEquals(1880000, campo(ts, "timestampSearchBytes"));

        List<String> consultados = new ArrayList<>();
        SubtitleParser.Factory real = new DefaultSubtitleParserFactory();
        SubtitleParser.Factory registra = new SubtitleParser.Factory() {
            @Override public boolean supportsFormat(Format format) {
                consultados.add(format.sampleMimeType);
                return real.supportsFormat(format);
            }

            @Override public int getCueReplacementBehavior(Format format) {
                return real.getCueReplacementBehavior(format);
            }

            @Override public SubtitleParser create(Format format) {
                return real.create(format);
            }
        };
        IptvExtractorsFactory fabrica = new IptvExtractorsFactory();
        // The parser factory is set before de() calls createExtractors, so only the extractors
        // made afterwards are expected to use it.
        fabrica.setSubtitleParserFactory(registra);
        File mkv = Medios.mkv(carpeta.getRoot(), true, false);
        Medios.lee(de(fabrica, MkvSeekExtractor.class), mkv);
        assertTrue(consultados.contains("application/x-subrip"));
        consultados.clear();
        // With transcoding off, the extractor no longer asks the parser factory about the text
        // track at all, so the list stays empty.
        fabrica.experimentalSetTextTrackTranscodingEnabled(false);
        Medios.lee(de(fabrica, MkvSeekExtractor.class), mkv);
        assertTrue(consultados.isEmpty());
    }

    private static Object campo(Object objeto, String nombre) throws Exception {
        Field campo = objeto.getClass().getDeclaredField(nombre);
        campo.setAccessible(true);
        return campo.get(objeto);
    }

    @Test
    public void elRendererDeVideoYSusDecoders() throws Exception {
        Renderer[] renderers = new IptvRenderersFactory(RuntimeEnvironment.getApplication()).createRenderers(
                new Handler(Looper.getMainLooper()), new VideoRendererEventListener() {},
                new AudioRendererEventListener() {}, cues -> {}, metadata -> {});
        Renderer video = null;
        // Keeps the first video renderer in array order; if there is none, video stays null and
        // the next line throws a NullPointerException.
        for (Renderer renderer : renderers) if (video == null && renderer.getTrackType() == C.TRACK_TYPE_VIDEO) video = renderer;
        assertEquals(IptvVideoRenderer.class, video.getClass());
        assertTrue(IptvVideoRenderer.conservaIguales("OMX.realtek.video.decoder.avc"));
        assertTrue(IptvVideoRenderer.conservaIguales("OMX.Amlogic.avc.decoder.awesome.secure"));
        assertEquals(false, IptvVideoRenderer.conservaIguales("c2.android.avc.decoder"));

        for (String nombre : new String[] {"c2.android.mpeg4.decoder", "OMX.google.mpeg4.decoder", "OMX.vendor.mpeg4.decoder"}) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(nombre)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(MediaFormat.createVideoFormat("video/mp4v-es", 1280, 720))
                            .setColorFormats(new int[] {21}).build()).build());
        }
        // MediaCodecUtil caches decoder lists, so the cache is cleared to make it see the codecs
        // just added.
        MediaCodecUtil.clearDecoderInfoCache();
        // By default only the vendor decoder is returned; the c2.android and OMX.google ones are
        // left out.
        assertEquals(List.of("OMX.vendor.mpeg4.decoder"), nombres("video/mp4v-es"));
        // With ffmpeg.decoders set, all three come back; finally clears the property so later
        // tests start without it.
        System.setProperty("ffmpeg.decoders", "h264");
        try {
            assertEquals(3, nombres("video/mp4v-es").size());
        } finally {
            System.clearProperty("ffmpeg.decoders");
        }
    }

    private static List<String> nombres(String mime) throws Exception {
        List<String> nombres = new ArrayList<>();
        for (MediaCodecInfo info : IptvCodecSelector.INSTANCE.getDecoderInfos(mime, false, false)) nombres.add(info.name);
        return nombres;
    }

    @Test
    public void mkvCuesSoloAceptaIndicesBienFormados() {
        byte[] bien = Medios.cues(new long[] {0, 1000}, new long[] {10, 500});
        MkvCues.Points puntos = MkvCues.find(bien, bien.length, 1000);
        assertEquals(1000, puntos.times[1]);
        assertEquals(500, puntos.positions[1]);
        byte[] desordenado = Medios.cues(new long[] {0, 1000}, new long[] {500, 10});
        assertNull(MkvCues.find(desordenado, desordenado.length, 1000));
        // The same well-formed index is rejected when the last argument is 500 instead of 1000,
        // and when the length given stops one byte short.
        assertNull(MkvCues.find(bien, bien.length, 500));
        assertNull(MkvCues.find(bien, bien.length - 1, 1000));
        byte[] punto = Medios.el(0xBB, Medios.num(0xB3, 0), Medios.el(0xB7, Medios.num(0xF7, 1), Medios.num(0xF1, 10)));
        byte[] conVoid = Medios.el(0x1C53BB6B, punto, Medios.el(0xEC, new byte[3]));
        // A 0xEC element next to the point is tolerated, while one with ID 0x86 makes find reject
        // the whole index.
        assertNotNull(MkvCues.find(conVoid, conVoid.length, 1000));
        byte[] conExtrano = Medios.el(0x1C53BB6B, punto, Medios.el(0x86, new byte[3]));
        assertNull(MkvCues.find(conExtrano, conExtrano.length, 1000));
    }
}
