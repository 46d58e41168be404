package unnamed;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: a predicate over one item. */
public interface ItemPredicate {
    boolean apply(Object obj);
}
