package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: the player's clock: a renderer's clock, or the standalone one. */
public final class PlaybackClock {
    public Object clockSourceRenderer;
    public Object rendererClock;
    public boolean usingStandaloneClock;
}
