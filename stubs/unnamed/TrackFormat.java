package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: a media format. */
public final class TrackFormat {
    public String mimeType;
    public String sampleMimeType;
    public int channelCount = -1;
    public int sampleRate = -1;

    @Override
    public String toString() {
        return "Format(" + sampleMimeType + ", " + channelCount + ", " + sampleRate + ")";
    }
}
