/*
 * Native view event whose integer type alone selects its name, dispatch mode, coalescing behavior
 * and payload. Types 0 to 27 map to named events and any other type uses "topWillAppear", so some
 * names repeat, e.g. 4 and 26 both give "topDidAppear". Only type 7 is dispatched synchronously;
 * every other type defers to the base event's rule.
 */
package unnamed;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public final class ScreensEvent extends NativeViewEvent {
    public final int eventType;

    public ScreensEvent(int viewId, int surfaceId, int eventType) {
        super(viewId, surfaceId);
        this.eventType = eventType;
    }

    @Override
    public final String getEventName() {
        // Since 8, 18 and the default all give "topWillAppear", eventType rather than the name is
        // what tells these types apart within this class.
        switch (eventType) {
            case 0:
                return "topBlur";
            case 1:
                return "topDrawerClose";
            case 2:
                return "topDrawerOpen";
            case 3:
                return "topFocus";
            case 4:
                return "topDidAppear";
            case 5:
                return "topDidDisappear";
            case 6:
                return "topNativeDismiss";
            case 7:
                return "topSyncFlush";
            case 8:
                return "topWillAppear";
            case 9:
                return "topWillDisappear";
            case 10:
                return "topAttached";
            case 11:
                return "topHeaderBackButtonClicked";
            case 12:
                return "topDetached";
            case 13:
                return "topRefresh";
            case 14:
                return "topRequestClose";
            case 15:
                return "topAppear";
            case 16:
                return "topDisappear";
            case 17:
                return "topDismissed";
            case 18:
                return "topWillAppear";
            case 19:
                return "topWillDisappear";
            case 20:
                return "topSearchBlur";
            case 21:
                return "topClose";
            case 22:
                return "topSearchFocus";
            case 23:
                return "topOpen";
            case 24:
                return "topShow";
            case 25:
                return "topFinishTransitioning";
            case 26:
                return "topDidAppear";
            case 27:
                return "topDidDisappear";
            default:
                return "topWillAppear";
        }
    }

    @Override
    public boolean experimental_isSynchronous() {
        switch (eventType) {
            case 7:
                return true;
            default:
                return super.experimental_isSynchronous();
        }
    }

    @Override
    public boolean canCoalesce() {
        // Types 0 and 3 to 9 report that they cannot coalesce; every other type defers to the base
        // rule.
        switch (eventType) {
            case 0:case 3:case 4:case 5:case 6:case 7:case 8:case 9:
                return false;
            default:
                return super.canCoalesce();
        }
    }

    @Override
    public short getCoalescingKey() {
        // Listed types all return key 0, e.g. types 10 and 11 both give 0, while unlisted ones
        // such as 13 and 14 use the base key.
        switch (eventType) {
            case 10:case 11:case 12:case 15:case 16:case 17:case 18:case 19:case 20:case 21:case 22:case 23:case 25:case 26:case 27:case 28:
                return 0;
            default:
                return super.getCoalescingKey();
        }
    }

    @Override
    public final WritableMap getEventData() {
        // Types 0 and 3 each build a map holding the view tag under "target", type 17 reports a
        // dismissCount of 1, and all other types fall through to an empty map.
        switch (eventType) {
            case 0:
                WritableMap b0 = Arguments.createMap();
                b0.putInt("target", getViewTag());
                return b0;
            case 3:
                WritableMap b3 = Arguments.createMap();
                b3.putInt("target", getViewTag());
                return b3;
            case 17:
                WritableMap b17 = Arguments.createMap();
                b17.putInt("dismissCount", 1);
                return b17;
        }
        return Arguments.createMap();
    }
}
