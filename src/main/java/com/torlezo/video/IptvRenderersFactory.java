/*
 * Lets the default factory build its video renderers, then rebuilds the plain MediaCodec video
 * renderer as an IptvVideoRenderer. The rebuild uses the same codec adapter factory, selector,
 * joining time, fallback, event handler, listener and dropped-frame threshold. Every other
 * renderer is passed through in its original order.
 */
package com.torlezo.video;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

/**
 * Reemplaza el renderer de vídeo por defecto por {@link IptvVideoRenderer}.
 */
public final class IptvRenderersFactory extends DefaultRenderersFactory {
    public IptvRenderersFactory(Context context) {
        super(context);
    }

    @Override
    public void buildVideoRenderers(
            Context context,
            int extensionRendererMode,
            MediaCodecSelector mediaCodecSelector,
            boolean enableDecoderFallback,
            Handler eventHandler,
            VideoRendererEventListener eventListener,
            long allowedVideoJoiningTimeMs,
            ArrayList<Renderer> out) {
        // The parent fills a scratch list so that renderers can be swapped before they reach the
        // caller's list.
        ArrayList<Renderer> renderers = new ArrayList<>();
        super.buildVideoRenderers(context, extensionRendererMode, mediaCodecSelector,
                enableDecoderFallback, eventHandler, eventListener,
                allowedVideoJoiningTimeMs, renderers);
        for (Renderer renderer : renderers) {
            // The exact class is compared, so subclasses of MediaCodecVideoRenderer are added
            // unchanged.
            if (renderer.getClass() == MediaCodecVideoRenderer.class) {
                // The builder repeats the arguments the parent received. Leaving one out would
                // give the replacement a builder default instead of the caller's value.
                MediaCodecVideoRenderer.Builder builder = new MediaCodecVideoRenderer.Builder(context);
                builder.setCodecAdapterFactory(getCodecAdapterFactory());
                builder.setMediaCodecSelector(mediaCodecSelector);
                builder.setAllowedJoiningTimeMs(allowedVideoJoiningTimeMs);
                builder.setEnableDecoderFallback(enableDecoderFallback);
                builder.setEventHandler(eventHandler);
                builder.setEventListener(eventListener);
                builder.setMaxDroppedFramesToNotify(MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY);
                renderer = new IptvVideoRenderer(builder);
            }
            out.add(renderer);
        }
    }
}
