package unnamed;

/** Array helpers. */
public final class af {
    private af() {
    }

    /** Whether the array holds an element equal to the value. */
    public static boolean b(String[] array, String value) {
        for (String element : array) {
            if (value.equals(element)) {
                return true;
            }
        }
        return false;
    }
}
