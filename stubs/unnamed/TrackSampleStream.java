package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: a stream of samples for one renderer. */
public class TrackSampleStream {
}
