/*
 * Wraps the platform decoder query for ExoPlayer. For MPEG-4 visual video, when the FFmpeg
 * extension reports support, it drops Android's own software decoders from the list. Every other
 * query returns the platform list unchanged.
 */
package com.torlezo.video;

import androidx.media3.decoder.ffmpeg.FfmpegLibrary;

import java.util.ArrayList;
import java.util.List;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

/**
 * Para MPEG-4 visual, cuando FFmpeg lo soporta, quita de la lista los
 * decoders de software c2.android y OMX.google.
 */
public final class IptvCodecSelector implements MediaCodecSelector {
    public static final IptvCodecSelector INSTANCE = new IptvCodecSelector();

    private IptvCodecSelector() {}

    @Override
    public List<MediaCodecInfo> getDecoderInfos(
            String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder)
            throws MediaCodecUtil.DecoderQueryException {
        List<MediaCodecInfo> decoders = MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
        // Filtering needs both conditions: the MIME type must be exactly video/mp4v-es and FFmpeg
        // must support it.
        if (!"video/mp4v-es".equals(mimeType) ||
                !FfmpegLibrary.supportsFormat(mimeType)) {
            return decoders;
        }
        // The remaining decoders keep their order. For example, [c2.android.a, OMX.x.b,
        // OMX.google.c] becomes [OMX.x.b]. The result can be empty if every decoder is one of the
        // software ones.
        ArrayList<MediaCodecInfo> filtered = new ArrayList<>(decoders.size());
        for (MediaCodecInfo info : decoders) {
            // Fuera los decoders de software de Android.
            if (info.name.startsWith("c2.android.") ||
                    info.name.startsWith("OMX.google.")) continue;
            filtered.add(info);
        }
        return filtered;
    }
}
