package unnamed;

import androidx.media3.common.util.Util;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: the channel mask for a channel count, from Media3. */
public final class AudioUtil {
    private AudioUtil() {}

    public static int getChannelMask(int channelCount) {
        return Util.getAudioTrackChannelConfig(channelCount);
    }
}
