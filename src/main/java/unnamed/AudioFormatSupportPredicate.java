/*
 * Decides whether an audio track format passes a channel-count constraint, using the device's
 * audio capabilities and the selection parameters. A format passes when the constraint is off,
 * when any channel count is allowed, or when its channel count is unknown or at most two. Past
 * that, AC-3, AC-4 and E-AC-3 formats pass when no supported spatializer can be queried. When a
 * supported spatializer is available and enabled, the platform decides through canBeSpatialized on
 * a 16-bit PCM format whose channel mask is derived from the count.
 */
package unnamed;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.Spatializer;
import android.os.Build;

import java.util.Objects;

public final class AudioFormatSupportPredicate implements ItemPredicate {
    public final TrackSelectionContext audioCapabilities;
    public final SelectionParameters playerConfig;

    public AudioFormatSupportPredicate(TrackSelectionContext audioCapabilities, SelectionParameters playerConfig) {
        this.audioCapabilities = audioCapabilities;
        this.playerConfig = playerConfig;
    }

    @Override
    public final boolean apply(Object obj) {
        TrackFormat format = (TrackFormat) obj;
        if (this.playerConfig.constrainChannelCount) {
            if (!Boolean.TRUE.equals(audioCapabilities.allowAnyChannelCount)) {
                int channelCount = format.channelCount;
                String mimeType = format.mimeType;
                // A count of -1 means unknown; mono, stereo and unknown counts are accepted
                // without any capability check.
                if (channelCount == -1 || channelCount <= 2) {
                    return true;
                }
                if (mimeType != null) {
                    switch (mimeType) {
                        case "audio/ac3":
                        case "audio/ac4":
                        case "audio/eac3":
                        case "audio/eac3-joc":
                            // The Spatializer API needs SDK 32, so these encoded formats are
                            // accepted whenever spatialization cannot be queried; otherwise the
                            // break falls through to the spatializer check.
                            if (Build.VERSION.SDK_INT < 32 || audioCapabilities.spatializerHelper == null
                                    || !audioCapabilities.spatializerHelper.supported) {
                                return true;
                            }
                            break;
                    }
                }
                if (Build.VERSION.SDK_INT >= 32 && audioCapabilities.spatializerHelper != null
                        && audioCapabilities.spatializerHelper.supported) {
                    if (((Spatializer) audioCapabilities.spatializerHelper.spatializer).isAvailable()
                            && ((Spatializer) audioCapabilities.spatializerHelper.spatializer).isEnabled()) {
                        SpatializerWrapper spatializerHelper = audioCapabilities.spatializerHelper;
                        AudioAttributesHolder audioAttributes = audioCapabilities.audioAttributes;
                        int channels = format.channelCount;
                        // Some reported counts are remapped before the mask is built: E-AC-3 JOC
                        // with 16 channels becomes 12, IAMF with an unknown count becomes 6, and
                        // AC-4 with 18 or 21 becomes 24.
                        if (Objects.equals(mimeType, "audio/eac3-joc")) {
                            if (channels == 16) {
                                channels = 12;
                            }
                        } else if (Objects.equals(mimeType, "audio/iamf")) {
                            if (channels == -1) {
                                channels = 6;
                            }
                        } else if (Objects.equals(mimeType, "audio/ac4") && (channels == 18 || channels == 21)) {
                            channels = 24;
                        }
                        int channelMask = AudioUtil.getChannelMask(channels);
                        // A zero mask means the count maps to no known layout, so the format is
                        // rejected.
                        if (channelMask == 0) {
                            return false;
                        }
                        AudioFormat.Builder builder = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setChannelMask(channelMask);
                        int sampleRate = format.sampleRate;
                        // The sample rate is set only when known; with -1 the builder keeps its
                        // default.
                        if (sampleRate != -1) {
                            builder.setSampleRate(sampleRate);
                        }
                        return ((Spatializer) spatializerHelper.spatializer).canBeSpatialized(
                                (AudioAttributes) audioAttributes.toPlatform().audioAttributes, builder.build());
                    }
                }
                // Multichannel formats land here when no spatializer is both available and
                // enabled.
                return false;
            }
        }
        return true;
    }
}
