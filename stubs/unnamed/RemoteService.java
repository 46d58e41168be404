package unnamed;

import android.os.RemoteException;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: the remote service's commands, handed in by its binder. */
public interface RemoteService {
    void sendCommand(Object stub, int mid, int arg1, int arg2) throws RemoteException;

    void sendSecondaryCommand(Object stub, int mid, int arg1, int arg2) throws RemoteException;

    void sendDefaultCommand(Object stub, int mid, int arg1, int arg2) throws RemoteException;
}
