package unnamed;

import com.google.common.base.Preconditions;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: precondition checks, handed on to Guava. */
public final class Checks {
    private Checks() {}

    public static void checkCondition(boolean condition) {
        Preconditions.checkState(condition);
    }
}
