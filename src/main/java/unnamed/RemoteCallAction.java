/*
 * Queued remote task that, when run against a service with a message ID, forwards the client's
 * stub and two integer arguments to one of three service commands.
 */
package unnamed;

import android.os.RemoteException;

public final class RemoteCallAction implements RemoteTask {

    public final int callType;
    public final RemoteClient request;
    public final int arg1;
    public final int arg2;
    public RemoteCallAction(
            RemoteClient request,
            int arg1,
            int arg2,
            int callType
    ) {
        this.callType = callType;
        this.request = request;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public void run(RemoteService service, int mid) throws RemoteException {
        // callType 0 and 1 pick their own commands; any other value, e.g. 2 or -1, falls to the
        // default command.
        switch (callType) {
            case 0:
                service.sendCommand(request.stub, mid, arg1, arg2);
                break;
            case 1:
                service.sendSecondaryCommand(request.stub, mid, arg1, arg2);
                break;
            default:
                service.sendDefaultCommand(request.stub, mid, arg1, arg2);
                break;
        }
    }
}
