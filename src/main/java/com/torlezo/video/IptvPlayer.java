/*
 * Wraps one ExoPlayer built with the app's renderers, codec selector and extractors, and listens
 * to it. abrir sets the item and starts it. On a playback error the same item is prepared again,
 * unless its path marks it as VOD or cierres refuses.
 */
package com.torlezo.video;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

/**
 * El reproductor: renderers y extractores propios, y un directo que falla se vuelve a abrir mientras
 * {@link CierresDelDirecto} lo permita. Una película o serie (VOD) no se reabre.
 */
public final class IptvPlayer implements Player.Listener {
    private final ExoPlayer player;
    private final CierresDelDirecto cierres = new CierresDelDirecto();
    /**
     * Last item given to abrir; onPlayerError prepares it again.
     */
    private MediaItem actual;

    public IptvPlayer(Context context) {
        player = new ExoPlayer.Builder(context,
                new IptvRenderersFactory(context).setMediaCodecSelector(IptvCodecSelector.INSTANCE)
                        .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON),
                new DefaultMediaSourceFactory(context, new IptvExtractorsFactory())).build();
        player.addListener(this);
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public void abrir(Uri uri) {
        actual = MediaItem.fromUri(uri);
        // Gives cierres the same signal as a rendered first frame, each time a new item is opened.
        cierres.cuadroPintado();
        player.setMediaItem(actual);
        player.prepare();
        player.play();
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Uri uri = actual.localConfiguration.uri;
        if (CierresDelDirecto.esVod(uri.getPathSegments())
                || !cierres.reabrir(SystemClock.elapsedRealtime())) {
            return;
        }
        // play() is not repeated: ExoPlayer keeps playWhenReady across the error, so prepare
        // resumes playback.
        player.setMediaItem(actual);
        player.prepare();
    }

    @Override
    public void onRenderedFirstFrame() {
        cierres.cuadroPintado();
    }
}
