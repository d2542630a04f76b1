package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.lanredex.container.MainActivity;

/** Opens the "install unknown apps" settings of this app; the answer comes back as request 3. */
public final class ManageInstallPermissionCallback implements dh<ze, cg> {
    private final MainActivity activity;

    public ManageInstallPermissionCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public cg c(ze dialog) {
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())), 3);
        return cg.a;
    }
}
