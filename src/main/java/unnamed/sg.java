package unnamed;

/** A callback that takes no argument. */
public interface sg<R> {
    R a();
}
