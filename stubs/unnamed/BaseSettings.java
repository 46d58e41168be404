package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: settings that a copy starts from. */
public class BaseSettings {
    public BaseSettings() {}

    public BaseSettings(BaseSettings other) {}
}
