/*
 * Runs as the positive-button handler of a material dialog. The action code fixed at construction
 * decides between calling back into MainActivity to repeat the storage request and opening the
 * system details screen for this package.
 */
package com.lanredex.container;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** The storage permission dialog's positive button: 0 asks for the permission again, 1 opens this app's settings. */
public final class PermissionDialogCallback implements Function1<MaterialDialog, Unit> {
    private final int action;
    private final MainActivity activity;

    public PermissionDialogCallback(int action, MainActivity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public Unit invoke(MaterialDialog dialog) {
        // Any code other than 0, not only 1, falls through to the settings screen.
        if (action == 0) {
            activity.requestStoragePermission();
        } else {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        }
        return Unit.INSTANCE;
    }
}
