package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: the platform spatializer, when the device has one. */
public final class SpatializerWrapper {
    public final boolean supported;
    /** An android.media.Spatializer. */
    public final Object spatializer;

    public SpatializerWrapper(Object spatializer) {
        this.spatializer = spatializer;
        this.supported = spatializer != null;
    }
}
