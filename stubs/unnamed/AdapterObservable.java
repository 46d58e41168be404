package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: the observers of an adapter. */
public class AdapterObservable extends android.database.Observable<Object> {
}
