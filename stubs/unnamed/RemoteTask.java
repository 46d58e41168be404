package unnamed;

import android.os.RemoteException;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: a task run against a remote service. */
public interface RemoteTask {
    void run(RemoteService service, int mid) throws RemoteException;
}
