package unnamed;

/** The order in which pg walks a folder tree. */
public enum qg {
    /** Every file and folder before the folder that holds it; the start folder last. */
    BOTTOM_UP
}
