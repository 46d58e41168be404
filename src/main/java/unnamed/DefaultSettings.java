/*
 * Concrete BaseSettings with no additions, built empty or from existing settings.
 */
package unnamed;

public final class DefaultSettings extends BaseSettings {

    public DefaultSettings() {
        super();
    }

    public DefaultSettings(BaseSettings preferences) {
        super(preferences);
    }
}
