package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: runs a callback and brings its answer, or a Failure, to the completer. */
public final class DispatchRunnable implements Runnable {
    private final Callback callback;
    private final Signal signal;
    private final Completer completer;

    public DispatchRunnable(Callback callback, Signal signal, Completer completer, int mode) {
        this.callback = callback;
        this.signal = signal;
        this.completer = completer;
    }

    @Override
    public void run() {
        Object result;
        try {
            result = callback.invoke(signal);
        } catch (Exception e) {
            result = new Failure(e);
        }
        completer.complete(result);
    }
}
