package unnamed;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** Permission checks. */
public final class v6 {
    private v6() {
    }

    /** PackageManager.PERMISSION_GRANTED when the context holds the permission, else PERMISSION_DENIED. */
    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
