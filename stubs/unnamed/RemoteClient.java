package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: the client whose stub a remote service answers. */
public final class RemoteClient {
    public final Object stub;

    public RemoteClient(Object stub) {
        this.stub = stub;
    }
}
