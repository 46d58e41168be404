package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: a decoder's description. */
public class CodecInfo {
}
