package unnamed;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: a generated view manager interface, handed on to React Native's. */
public interface GeneratedViewManagerInterface extends ViewManagerWithGeneratedInterface {
}
