package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Charsets. */
public final class li {
    public static final Charset a = StandardCharsets.UTF_8;

    private li() {
    }
}
