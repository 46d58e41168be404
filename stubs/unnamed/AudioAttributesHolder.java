package unnamed;

import android.media.AudioAttributes;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: audio attributes that build the platform's AudioAttributes. */
public final class AudioAttributesHolder {
    public int usage = AudioAttributes.USAGE_MEDIA;
    public int contentType = AudioAttributes.CONTENT_TYPE_UNKNOWN;

    public Platform toPlatform() {
        return new Platform(new AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build());
    }

    public static final class Platform {
        public final Object audioAttributes;

        Platform(AudioAttributes audioAttributes) {
            this.audioAttributes = audioAttributes;
        }
    }
}
