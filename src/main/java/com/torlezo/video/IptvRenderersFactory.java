package com.torlezo.video;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.CodecSelector;
import unnamed.CodecVideoRenderer;
import unnamed.CodecVideoRendererBuilder;
import unnamed.MediaRenderer;
import unnamed.StandardRenderersFactory;
import unnamed.VideoEventListener;

/**
 * Reemplaza el renderer de vídeo por defecto por {@link IptvVideoRenderer}.
 */
public final class IptvRenderersFactory extends StandardRenderersFactory {
    public IptvRenderersFactory(Context context) {
        super(context);
    }

    @Override
    public void buildVideoRenderers(
            Context context,
            int extensionRendererMode,
            CodecSelector mediaCodecSelector,
            boolean enableDecoderFallback,
            Handler eventHandler,
            VideoEventListener eventListener,
            long allowedVideoJoiningTimeMs,
            ArrayList<MediaRenderer> out) {
        // A scratch list lets each renderer be swapped before it reaches out, keeping the original
        // order.
        ArrayList renderers = new ArrayList();
        super.buildVideoRenderers(context, extensionRendererMode, mediaCodecSelector,
                enableDecoderFallback, eventHandler, eventListener,
                allowedVideoJoiningTimeMs, renderers);
        Iterator it = renderers.iterator();
        while (it.hasNext()) {
            MediaRenderer renderer = (MediaRenderer) it.next();
            // The exact class is compared, so subclasses of CodecVideoRenderer are added
            // unchanged.
            if (renderer.getClass() == CodecVideoRenderer.class) {
                // Rebuilt from the same arguments the default renderer received, plus this
                // factory's codec adapter factory.
                CodecVideoRendererBuilder builder = new CodecVideoRendererBuilder(context);
                builder.codecAdapterFactory = getCodecAdapterFactory();
                builder.codecSelector = mediaCodecSelector;
                builder.allowedJoiningTimeMs = allowedVideoJoiningTimeMs;
                builder.enableDecoderFallback = enableDecoderFallback;
                builder.eventHandler = eventHandler;
                builder.eventListener = eventListener;
                // The renderer notifies dropped frames after every 50.
                builder.maxDroppedFramesToNotify = 50;
                renderer = new IptvVideoRenderer(builder);
            }
            out.add(renderer);
        }
    }
}
