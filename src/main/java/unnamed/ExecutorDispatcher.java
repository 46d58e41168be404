/*
 * Callback that forwards a Signal to a delegate according to mode: mode 0 hands everything to
 * DispatchUtil.dispatch with the executor, and any other mode submits a DispatchRunnable to the
 * executor. Both paths return Completion.INSTANCE at once.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class ExecutorDispatcher implements Callback {
    public final int mode;
    public final Completer completer;
    public final Callback delegate;
    public final Executor executor;

    public ExecutorDispatcher(Completer completer, Callback delegate, Executor executor, int mode) {
        this.mode = mode;
        this.completer = completer;
        this.delegate = delegate;
        this.executor = executor;
    }

    @Override
    public final Object invoke(Signal signal) {
        switch (this.mode) {
            case 0: {
                DispatchUtil.dispatch(this.completer, this.delegate, signal, this.executor);
                return Completion.INSTANCE;
            }
            default: {
                // If submitting the task throws, the completer receives a Failure wrapping the
                // exception instead of the exception propagating to the caller.
                try {
                    this.executor.execute(new DispatchRunnable(this.delegate, signal, this.completer, 1));
                } catch (Exception e) {
                    this.completer.complete(new Failure(e));
                }
                return Completion.INSTANCE;
            }
        }
    }
}
