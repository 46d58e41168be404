package unnamed;

import java.util.concurrent.Executor;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: dispatches a callback on the calling thread. */
public final class DispatchUtil {
    private DispatchUtil() {}

    public static void dispatch(Completer completer, Callback callback, Signal signal, Executor executor) {
        new DispatchRunnable(callback, signal, completer, 0).run();
    }
}
