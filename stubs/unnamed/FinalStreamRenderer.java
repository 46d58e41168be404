package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: a renderer that records where its final stream ends. */
public class FinalStreamRenderer extends TrackRenderer {
    public long streamEndPositionUs = Long.MIN_VALUE + 1;
}
