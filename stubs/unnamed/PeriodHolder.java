package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: a media period in the player's queue. */
public final class PeriodHolder {
    public final TrackSampleStream[] sampleStreams;
    public final Info info;
    public PeriodHolder next;
    public boolean prepared;
    public long rendererOffset;

    public PeriodHolder(TrackSampleStream[] sampleStreams, Info info) {
        this.sampleStreams = sampleStreams;
        this.info = info;
    }

    public long getStartPositionRendererTime() {
        return info.startPositionUs + rendererOffset;
    }

    public static final class Info {
        public final Object id;
        public final long startPositionUs;
        public boolean allowsEarlyTransition;

        public Info(Object id, long startPositionUs) {
            this.id = id;
            this.startPositionUs = startPositionUs;
        }
    }
}
