package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: the track selection parameters. */
public final class SelectionParameters {
    public boolean constrainChannelCount;
}
