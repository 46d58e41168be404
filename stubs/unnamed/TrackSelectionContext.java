package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: what the audio track selection knows of the device. */
public final class TrackSelectionContext {
    public Boolean allowAnyChannelCount;
    public SpatializerWrapper spatializerHelper;
    public AudioAttributesHolder audioAttributes;
}
