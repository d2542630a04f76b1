package unnamed;

/** Null checks. */
public final class vh {
    private vh() {
    }

    public static void c(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
