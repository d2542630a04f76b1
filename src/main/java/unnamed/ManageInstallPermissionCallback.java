/*
 * Dialog positive-button handler that points the unknown-sources settings screen at this package
 * through a package: URI. Starting it for a result is what lets MainActivity react when the user
 * comes back.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lanredex.container.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Opens the "install unknown apps" settings of this app; the answer comes back as request 3. */
public final class ManageInstallPermissionCallback implements Function1<MaterialDialog, Unit> {
    private final MainActivity activity;

    public ManageInstallPermissionCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public Unit invoke(MaterialDialog dialog) {
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())), 3);
        // Returns Unit because the Kotlin dialog library takes a Function1 as its callback.
        return Unit.INSTANCE;
    }
}
