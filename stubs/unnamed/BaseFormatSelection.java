package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: a fixed list of selected formats. */
public class BaseFormatSelection implements FormatSelection {
    private final TrackFormat[] formats;

    public BaseFormatSelection(TrackFormat... formats) {
        this.formats = formats;
    }

    @Override
    public int length() {
        return formats.length;
    }

    @Override
    public TrackFormat getFormat(int index) {
        return formats[index];
    }
}
