package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: the formats selected for one renderer. */
public interface FormatSelection {
    int length();

    TrackFormat getFormat(int index);
}
