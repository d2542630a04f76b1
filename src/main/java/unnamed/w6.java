package unnamed;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/** Content URIs for files, through the FileProvider of one authority. */
public final class w6 {
    private final Context context;
    private final String authority;

    private w6(Context context, String authority) {
        this.context = context;
        this.authority = authority;
    }

    public static w6 a(Context context, String authority) {
        return new w6(context, authority);
    }

    /** The content URI under which the provider serves the file. */
    public Uri b(File file) {
        return FileProvider.getUriForFile(context, authority, file);
    }
}
