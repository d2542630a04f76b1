package unnamed;

/** A compatibility value that onRequestPermissionsResult reads and does not use. */
public final class p6 {
    public static int b;

    private p6() {
    }
}
