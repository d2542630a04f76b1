package unnamed;

/** A callback that takes one argument. */
public interface dh<P, R> {
    R c(P p);
}
