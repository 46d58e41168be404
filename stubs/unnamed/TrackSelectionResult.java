package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: the tracks selected for each renderer; a renderer without a configuration is disabled. */
public final class TrackSelectionResult {
    public final Object[] rendererConfigurations;
    /** A BaseFormatSelection[] with one entry per renderer. */
    public final Object selections;

    public TrackSelectionResult(Object[] rendererConfigurations, BaseFormatSelection[] selections) {
        this.rendererConfigurations = rendererConfigurations;
        this.selections = selections;
    }

    public boolean isRendererEnabled(int index) {
        return rendererConfigurations[index] != null;
    }
}
