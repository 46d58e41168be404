package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: a read timeout. */
public class Timeout {
}
