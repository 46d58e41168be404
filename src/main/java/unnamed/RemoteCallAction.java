package unnamed;

import android.os.RemoteException;

public final class RemoteCallAction implements RemoteTask {

    public final int callType;
    public final RemoteClient request;
    public final int arg1;
    public final int arg2;
    /**
     * callType comes last here, although it is the first field.
     */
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
        int t = callType;
        int a2 = arg2;
        int a1 = arg1;
        RemoteClient r = request;
        switch (t) {
            case 0:
                service.sendCommand(r.stub, mid, a1, a2);
                break;
            case 1:
                service.sendSecondaryCommand(r.stub, mid, a1, a2);
                break;
            default:
                service.sendDefaultCommand(r.stub, mid, a1, a2);
                break;
        }
    }
}
