/*
 * Renderer state goes from 1 to 2 on start, from 2 to 1 on stop, and from 1 to 0 on disable, which
 * drops the stream; reset needs state 0 and counts calls; replaceStream fails after
 * setCurrentStreamFinal.
 */
package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: a player renderer: disabled (0), enabled (1) or started (2), reading one stream. */
public class TrackRenderer {
    public int state;
    public TrackSampleStream stream;
    public boolean streamFinal;
    public boolean ended;
    /** Long.MIN_VALUE once the whole stream has been read. */
    public long readingPositionUs;
    public TrackFormat[] formats;
    public int resets;

    public int getState() {
        return state;
    }

    public TrackSampleStream getStream() {
        return stream;
    }

    public void start() {
        Checks.checkCondition(state == 1);
        state = 2;
    }

    public void stop() {
        Checks.checkCondition(state == 2);
        state = 1;
    }

    public void disable() {
        Checks.checkCondition(state == 1);
        state = 0;
        stream = null;
        streamFinal = false;
    }

    public void reset() {
        Checks.checkCondition(state == 0);
        resets++;
    }

    public void setCurrentStreamFinal() {
        streamFinal = true;
    }

    public boolean isCurrentStreamFinal() {
        return streamFinal;
    }

    public boolean hasReadStreamToEnd() {
        return readingPositionUs == Long.MIN_VALUE;
    }

    public long getReadingPositionUs() {
        return readingPositionUs;
    }

    public boolean isEnded() {
        return ended;
    }

    public void replaceStream(TrackFormat[] formats, TrackSampleStream stream, long startPositionUs,
            long offsetUs, Object periodId) {
        Checks.checkCondition(!streamFinal);
        this.formats = formats;
        this.stream = stream;
        this.readingPositionUs = startPositionUs;
    }
}
