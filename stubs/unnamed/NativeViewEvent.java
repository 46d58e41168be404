package unnamed;

import com.facebook.react.uimanager.events.Event;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: a view event, handed on to React Native's Event with (viewId, surfaceId). */
public abstract class NativeViewEvent extends Event<NativeViewEvent> {
    protected NativeViewEvent(int viewId, int surfaceId) {
        super(surfaceId, viewId);
    }
}
