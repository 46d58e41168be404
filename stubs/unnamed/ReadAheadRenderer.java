package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: a renderer that may read ahead into the next period. */
public class ReadAheadRenderer extends TrackRenderer {
}
