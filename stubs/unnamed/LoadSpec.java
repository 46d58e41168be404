package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: what a load asked for. */
public class LoadSpec {
}
