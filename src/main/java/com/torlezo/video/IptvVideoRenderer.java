package com.torlezo.video;

import java.util.Locale;

import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;

/**
 * A video renderer that keeps buffers with identical release times only for the decoders matched
 * below.
 */
public final class IptvVideoRenderer extends MediaCodecVideoRenderer {

    /** Decoders cuyos buffers con el mismo tiempo de release no se descartan. */
    public static boolean conservaIguales(String codecName) {
        // Locale.ROOT keeps the lowercasing independent of the device language, such as the
        // Turkish dotless i.
        String name = codecName.toLowerCase(Locale.ROOT);
        return name.startsWith("omx.realtek.video")
                || name.startsWith("omx.amlogic.avc.decoder.awesome");
    }

    /** El codec actual conserva los buffers con tiempos de release iguales. */
    private boolean conservaIguales;

    public IptvVideoRenderer(MediaCodecVideoRenderer.Builder builder) {
        super(builder);
    }

    @Override
    public void onCodecInitialized(
            String name, MediaCodecAdapter.Configuration configuration, long initializedTimestampMs, long initializationDurationMs) {
        super.onCodecInitialized(name, configuration, initializedTimestampMs, initializationDurationMs);
        // Recomputed on every codec initialization, so switching decoders updates the choice.
        conservaIguales = conservaIguales(name);
    }

    @Override
    public boolean shouldSkipBuffersWithIdenticalReleaseTime() {
        // Every decoder not matched by conservaIguales skips such buffers.
        return !conservaIguales;
    }
}
