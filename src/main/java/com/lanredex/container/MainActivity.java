/*
 * Runs an install screen for one target app whose APK, size and version come from resources and
 * assets. refreshStatus works out whether this is an install or an update, whether storage
 * permission is needed, and whether free space suffices. startInstall checks those results plus
 * the install-sources permission before handing the work to InstallTask on a background thread.
 * copyApk writes the chosen APK to a temp folder and opens the system installer, and extractAssets
 * copies files listed in a JSON index. Request code 1 is the storage permission, 2 is the
 * installer, and 3 is another result that resumes the install. The static flags carry the user's
 * choice of the mod APK across a relaunch.
 */
package com.lanredex.container;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rocket.jackal.squad.m1.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import unnamed.FileEntry;
import unnamed.InstallProgressUpdater;
import unnamed.InstallTask;
import unnamed.MainViews;
import unnamed.ManageInstallPermissionCallback;
import unnamed.WebsiteClickListener;

public final class MainActivity extends Activity {
    /**
     * Mode 0 labels the button as install; the literal 1 used elsewhere means update.
     */
    public static final int MODE_INSTALL = 0;
    /**
     * startInstall sets this to 1 so that a storage-permission grant arriving later can resume the
     * install. The permanent-denial branch resets it to 0.
     */
    public int pendingAction;
    public MainViews views;
    /**
     * Written only by refreshStatus; startInstall throws for any value other than 0 or 1.
     */
    public int mode;
    /**
     * Static so it can be set from dialog listeners and restored from the relaunch intent. copyApk
     * reads it to pick install_mod.apk over install.apk.
     */
    public static boolean selectedMod = false;
    public static boolean modPromptShown = false;

    public MainActivity() {
        // Static fields outlive an instance within the process, so each new activity clears them;
        // the prompt shows again and the standard APK is chosen unless onCreate reads a true
        // extra.
        selectedMod = false;
        modPromptShown = false;
    }

    /**
     * Matches by substring, not equality: a list holding "install_mod.apk.bak" also matches the
     * word "install_mod.apk".
     */
    public static boolean ExistsInArray(String[] list, String word){
        for(String item : list) {
            if(item.contains(word)) {
                return true;
            }
        }
        return false;
    }

    private void showModPrompt() {
        // The flag makes the prompt appear at most once per instance, even if this is called
        // again.
        if(!modPromptShown) {
            modPromptShown = true;
            AssetManager assetManager = getAssets();
            try {
                // list("") gives the asset root names; the dialog only appears when a mod APK is
                // bundled there.
                if(ExistsInArray(assetManager.list(""), "install_mod.apk")) {
                    // The dialog is not cancelable, so the user must answer. Yes sets selectedMod;
                    // No leaves it false. A failure while listing assets is printed and no dialog
                    // is shown.
                    new AlertDialog.Builder(this).setMessage(getString(R.string.mod_prompt))
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    selectedMod = true;
                                }
                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    
    public final boolean hasStorageAccess() {
        // && binds tighter than ||, so permission matters only when at least one marker asset
        // exists. Example: obb.json present and permission denied gives false; neither marker
        // present gives true whatever the permission.
        return !hasExternalDataMarker() && !hasObbMarker() || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public final void startInstall() {
        // This is set before any check so that the permission path can come back here through
        // onRequestPermissionsResult.
        pendingAction = 1;
        String title;
        if (mode == MODE_INSTALL) {
            title = getString(R.string.install_app);
        } else if (mode == 1) {
            title = getString(R.string.update_app);
        } else {
            throw new IllegalArgumentException("Unknown mode: " + mode);
        }
        // The callback may be invoked off the UI thread, so each progress value is posted through
        // runOnUiThread together with the title chosen above.
        Function1<Integer, Unit> progressCallback = progress -> {
            runOnUiThread(new InstallProgressUpdater(this, title, progress));
            return Unit.INSTANCE;
        };
        if (!hasStorageAccess()) {
            requestStoragePermission();
        } else {
            MaterialDialog dialog;
            // The checkbox holds refreshStatus's free-space verdict. When it is unchecked, only a
            // warning dialog is shown and nothing is installed.
            if (!views.remainingCapacityCheckbox.isChecked()) {
                dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                dialog.title(R.string.need_space_on_device_title, null);
                dialog.message(R.string.need_space_on_device_message, null, null);
                dialog.positiveButton(R.string.need_space_on_device_positive_button, null, null);
            } else {
                // Below Android O there is no per-app install-sources permission to check. From O
                // on, canRequestPackageInstalls must be true before the task starts.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls()) {
                    // The button stays disabled while the task runs, which blocks a second tap.
                    // onActivityResult re-enables it when the installer returns.
                    views.installAppLayout.setEnabled(false);
                    Executors.newSingleThreadExecutor().execute(new InstallTask(this, progressCallback));
                    return;
                }
                // Without install permission, the dialog's positive button hands control to
                // ManageInstallPermissionCallback instead of starting the task.
                dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                dialog.title(R.string.manage_package_installation_title, null);
                dialog.message(R.string.manage_package_installation_message, null, null);
                dialog.negativeButton(R.string.manage_package_installation_negative_button, null, null);
                dialog.positiveButton(R.string.manage_package_installation_positive_button, null,
                        new ManageInstallPermissionCallback(this));
            }
            // Both dialogs are modal, so the user must press a button to leave them.
            dialog.cancelable(false);
            dialog.show();
        }
    }

    public final void requestStoragePermission() {
        // Request code 1 is the only one onRequestPermissionsResult acts on. Below M, runtime
        // requests do not exist and only an error is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
        else Log.e("Container", "calling `requestPermissions` from lower api");
    }

    public final void refreshStatus() {
        String targetAppPackageName = getString(R.string.target_app_package_name);

        try {
            PackageInfo installedPackageInfo = getPackageManager().getPackageInfo(targetAppPackageName, 0);
            String targetAppVersionCode = getString(R.string.target_app_version_code);
            // An installed versionCode at or above the resource value counts as install mode, and
            // a lower one as update. Example: resource "120" and installed 118 give update, mode
            // 1. A missing package falls to the catch and also gives install mode. A non-numeric
            // resource throws NumberFormatException.
            if (Integer.parseInt(targetAppVersionCode) <= installedPackageInfo.versionCode) {
                views.installAppText.setText(getString(R.string.install_app));
                mode = MODE_INSTALL;
            } else {
                views.installAppText.setText(getString(R.string.update_app));
                mode = 1;
            }
        } catch (PackageManager.NameNotFoundException e) {
            views.installAppText.setText(getString(R.string.install_app));
            mode = MODE_INSTALL;
        }
        if (hasStorageAccess()) {
            views.sdCardPermissionsCheckbox.setChecked(true);
            views.sdPermissionsStatus.setText(getString(R.string.permission_granted));
        } else {
            views.sdCardPermissionsCheckbox.setChecked(false);
            views.sdPermissionsStatus.setText(getString(R.string.permission_not_granted));
        }
        String targetSize = getString(R.string.target_size);
        // target_size is in bytes and is shown in MiB. Example: 52428800 / 1048576 = 50.0.
        long targetSizeLong = Long.parseLong(targetSize);
        File externalFilesDir = getExternalFilesDir(null);
        // Without an external files directory the usable space counts as 0, so the capacity
        // checkbox ends up unchecked for any positive target size.
        long usableSpace = externalFilesDir == null ? 0 : externalFilesDir.getUsableSpace();
        views.targetAppAdditionalInfo.setText(getString(R.string.target_app_additional_info, getString(R.string.target_app_version_name),
            ((double) targetSizeLong / (1024 * 1024)) ));
        String sign = usableSpace < 0 ? "-" : "";
        // Math.abs(Long.MIN_VALUE) stays negative, so that one value is mapped to MAX_VALUE to
        // keep the magnitude comparisons below valid.
        long value = usableSpace == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(usableSpace);
        // Decimal units, stepping by 1000 with integer division before formatting. Each threshold
        // is 999_950 so one-decimal rounding never shows 1000.0 of a smaller unit. Example:
        // 999_949 gives "999.9 kB", while 999_950 gives 999/1e3, shown as "1.0 MB". Example:
        // 3_456_789_012 / 1e6 = 3456, and 3456/1e3 gives "3.5 GB". Values under 1000 print the raw
        // count with " B".
        views.remainingCapacity.setText(
            value < 1000L ? usableSpace + " B" : value < 999_950L ?
                String.format("%s%.1f kB", sign, (double) value / 1.0E3) : value / 1000L < 999_950L ?
                String.format("%s%.1f MB", sign, (double) (value / 1000L) / 1.0E3) : value / 1000L / 1000L < 999_950L ?
                    String.format("%s%.1f GB", sign, (double) (value / 1000L / 1000L) / 1.0E3) : value / 1000L / 1000L / 1000L < 999_950L ?
                        String.format("%s%.1f TB", sign, (double) (value / 1000L / 1000L / 1000L) / 1.0E3) : value / 1000L / 1000L / 1000L / 1000L < 999_950L ?
                            String.format("%s%.1f PB", sign, (double) (value / 1000L / 1000L / 1000L / 1000L) / 1.0E3) : String.format("%s%.1f EB", sign, (double) (value / 1000L / 1000L / 1000L / 1000L) / 1.0E6)
        );
        // startInstall reads this checkbox; it is checked when the target size fits, ties
        // included.
        views.remainingCapacityCheckbox.setChecked(targetSizeLong <= usableSpace);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 is the installer started by copyApk. The temp APK is deleted whatever the result.
        if (requestCode == 2) {
            File tempFolder = getTempFolder();
            // A bottom-up walk yields children before their directory and the folder itself last,
            // so each directory is empty when its delete runs.
            if (tempFolder.exists()) {
                // Delete the folder contents bottom-up, then the folder itself
                Iterator<File> iterator = FilesKt.walk(tempFolder, FileWalkDirection.BOTTOM_UP).iterator();
                while (iterator.hasNext()) {
                    File file = iterator.next();
                    file.delete();
                }
            }
            // A cancelled or failed install leaves the button ready for another try.
            views.installAppLayout.setEnabled(true);
            // Only a successful install launches the target app and closes this screen.
            if (resultCode == RESULT_OK) {
                PackageManager packageManager = getPackageManager();
                String targetAppPackageName = getString(R.string.target_app_package_name);
                Intent packageIntent = packageManager.getLaunchIntentForPackage(targetAppPackageName);
                if (packageIntent != null) {
                    try {
                        startActivity(packageIntent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                // The screen closes after a successful install even when the target has no launch
                // intent or its activity cannot be found.
                finish();
            }
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                // On Android S and later the activity is relaunched in a fresh task and the
                // process exits. The new instance reads install_app and selected_mod in onCreate
                // and starts the install by clicking the button.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Context applicationContext = getApplicationContext();
                    Intent intent = new Intent(applicationContext, MainActivity.class);
                    intent.putExtra("install_app", true);
                    intent.putExtra("selected_mod", selectedMod);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    applicationContext.startActivity(intent);
                    // Exiting the process drops the static flags, which is why selectedMod travels
                    // in the intent.
                    System.exit(0);
                } else {
                    startInstall();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        View root = getLayoutInflater().inflate(R.layout.activity_main, null, false);
        CircleImageView appIcon = root.findViewById(R.id.app_icon);
        if (appIcon == null) throw missingView(root, R.id.app_icon);
        View divider = root.findViewById(R.id.divider);
        if (divider == null) throw missingView(root, R.id.divider);
        WebView helpTextWeb = root.findViewById(R.id.help_text_web);
        if (helpTextWeb == null) throw missingView(root, R.id.help_text_web);
        LinearLayout installAppLayout = root.findViewById(R.id.install_app_layout);
        if (installAppLayout == null) throw missingView(root, R.id.install_app_layout);
        TextView installAppText = root.findViewById(R.id.install_app_text);
        if (installAppText == null) throw missingView(root, R.id.install_app_text);
        Guideline middleGuideline = root.findViewById(R.id.middle_guideline);
        if (middleGuideline == null) throw missingView(root, R.id.middle_guideline);
        TextView remainingCapacity = root.findViewById(R.id.remaining_capacity);
        if (remainingCapacity == null) throw missingView(root, R.id.remaining_capacity);
        CheckBox remainingCapacityCheckbox = root.findViewById(R.id.remaining_capacity_checkbox);
        if (remainingCapacityCheckbox == null) throw missingView(root, R.id.remaining_capacity_checkbox);
        // The root is cast and passed twice to MainViews, once as the root and once as the root
        // layout.
        ConstraintLayout rootLayout = (ConstraintLayout) root;
        CheckBox sdCardPermissionsCheckbox = root.findViewById(R.id.sd_card_permissions_checkbox);
        if (sdCardPermissionsCheckbox == null) throw missingView(root, R.id.sd_card_permissions_checkbox);
        TextView sdPermissionsStatus = root.findViewById(R.id.sd_permissions_status);
        if (sdPermissionsStatus == null) throw missingView(root, R.id.sd_permissions_status);
        TextView targetAppAdditionalInfo = root.findViewById(R.id.target_app_additional_info);
        if (targetAppAdditionalInfo == null) throw missingView(root, R.id.target_app_additional_info);
        TextView targetAppName = root.findViewById(R.id.target_app_name);
        if (targetAppName == null) throw missingView(root, R.id.target_app_name);
        View topBar = root.findViewById(R.id.top_bar);
        if (topBar == null) throw missingView(root, R.id.top_bar);
        View topBarBottom = root.findViewById(R.id.top_bar_bottom);
        if (topBarBottom == null) throw missingView(root, R.id.top_bar_bottom);
        Guideline topBarGuideline = root.findViewById(R.id.top_bar_guideline);
        if (topBarGuideline == null) throw missingView(root, R.id.top_bar_guideline);
        ImageView websiteImage = root.findViewById(R.id.website_image);
        if (websiteImage == null) throw missingView(root, R.id.website_image);
        views = new MainViews(rootLayout, appIcon, divider, helpTextWeb, installAppLayout, installAppText,
                middleGuideline, remainingCapacity, remainingCapacityCheckbox, rootLayout, sdCardPermissionsCheckbox,
                sdPermissionsStatus, targetAppAdditionalInfo, targetAppName, topBar, topBarBottom, topBarGuideline,
                websiteImage);

        setContentView(rootLayout);
        // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR exists from API 26, hence the guard. It is OR-ed in
        // to keep the flags already set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        
        views.targetAppName.setText(getString(R.string.target_app_name));
        views.installAppLayout.setOnClickListener(view -> startInstall());
        
        views.websiteImage.setOnClickListener(new WebsiteClickListener(this));
        // Both icons are optional: a missing asset keeps the layout's drawable, while any other
        // read error is rethrown unchecked.
        try (InputStream icon = getAssets().open("app_icon.png")) {
            views.appIcon.setImageDrawable(Drawable.createFromStream(icon, null));
        } catch (FileNotFoundException ignored) {

        } catch (IOException e) {
            throw rethrow(e);
        }
        try (InputStream icon = getAssets().open("website_icon.png")) {
            views.websiteImage.setImageDrawable(Drawable.createFromStream(icon, null));
        } catch (FileNotFoundException ignored) {

        } catch (IOException e) {
            throw rethrow(e);
        }
        // The listener consumes ACTION_DOWN, so the checkbox's own touch handling never sees the
        // press. Its checked state comes only from refreshStatus, and the touch only requests
        // permission when it is missing.
        views.sdCardPermissionsCheckbox.setOnTouchListener(new TouchListener(() -> {
            if (!hasStorageAccess()) requestStoragePermission();
            return Unit.INSTANCE;
        }));

        views.helpTextWeb.loadData(getString(R.string.help_text), "text/html", "utf-8");

        // Status is refreshed before the possible performClick, so mode and the capacity checkbox
        // are set by the time startInstall reads them.
        refreshStatus();
        Intent installAppAfterRestart = getIntent();
        // A normal launch has no extras, so selectedMod stays false and the mod prompt decides it
        // instead.
        selectedMod = installAppAfterRestart.getBooleanExtra("selected_mod", false);
        // An auto-install after a relaunch skips the mod prompt, because the choice was already
        // carried in the intent.
        if(installAppAfterRestart.getBooleanExtra("install_app", false)) {
            views.installAppLayout.performClick();
        } else {
            showModPrompt();
        }
    }

    /**
     * Returns the exception rather than throwing it, so each call site in onCreate writes throw
     * and the compiler sees the branch end.
     */
    private static NullPointerException missingView(View root, int id) {
        String resourceName = root.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 1, the storage request from requestStoragePermission, is handled here.
        if (requestCode != 1) {
            return;
        }
        // Refreshing first updates the permission checkbox whichever way the user answered.
        refreshStatus();
        if (!hasStorageAccess()) {
            boolean shouldShowRequestPermissionRationale = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // A true rationale means the user can still be asked again, and the dialog's callback
            // gets argument 0. Otherwise the system will typically no longer show the prompt, a
            // different message is used with argument 1, and the pending install is dropped.
            if (shouldShowRequestPermissionRationale) {
                MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                dialog.title(R.string.permission_disabled_title, null);
                dialog.message(R.string.permission_not_granted_message, null, null);
                dialog.negativeButton(R.string.permission_disabled_negative_button, null, null);
                dialog.positiveButton(R.string.permission_disabled_positive_button, null,
                        new PermissionDialogCallback(0, this));
                dialog.show();
            } else {
                MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                dialog.title(R.string.permission_disabled_title, null);
                dialog.message(R.string.permission_disabled_message, null, null);
                dialog.negativeButton(R.string.permission_disabled_negative_button, null, null);
                dialog.positiveButton(R.string.permission_disabled_positive_button, null,
                        new PermissionDialogCallback(1, this));
                dialog.show();
                pendingAction = 0;
            }
            return;
        }
        // Once permission is granted, an install that was waiting on it restarts from the
        // beginning of startInstall.
        if (pendingAction == 1) {
            startInstall();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, for example from settings or the installer, so
        // permission and free-space state stay current.
        refreshStatus();
    }

    /**
     * The source asset is install.apk, or install_mod.apk when selectedMod is true. The file goes
     * into a uniquely named temp file in getTempFolder, whose contents onActivityResult later
     * deletes. IO errors leave unchecked through rethrow.
     */
    public final void copyApk(Function1<? super Integer, Unit> reportPercentProgress) {
        try {
            File tempFolder = getTempFolder();
            tempFolder.mkdirs();

            File file = File.createTempFile("app", ".apk", tempFolder);

            String name = !selectedMod ? "install.apk" : "install_mod.apk";
            long length;
            // openFd gives the asset length for the percentage; it works only for assets stored
            // uncompressed in the package.
            try (AssetFileDescriptor descriptor = getAssets().openFd(name)) {
                length = descriptor.getLength();
            }

            try (InputStream input = getAssets().open(name); OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytesCopied = 0L;
                int lastPercent = 0;
                int read = input.read(buffer);
                while (read > 0) {
                    bytesCopied += read;
                    output.write(buffer, 0, read);
                    // Whole percent from integer division. Example: with length 1_000_000, the
                    // first 8192 bytes give 0, which matches lastPercent and is not reported, and
                    // 16384 bytes give 1.
                    int percent = (int) (100 * bytesCopied / length);
                    // Report only when the whole percentage changes
                    if (percent != lastPercent) {
                        reportPercentProgress.invoke(percent);
                        lastPercent = percent;
                    }
                    read = input.read(buffer);
                }
            }
            // INSTALL_PACKAGE with RETURN_RESULT makes the installer return a result code to
            // onActivityResult under request code 2.
            Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
            Uri data = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file)
                    : Uri.fromFile(file);

            intent.setData(data);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra("android.intent.extra.RETURN_RESULT", true);
            startActivityForResult(intent, 2);
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    /**
     * The index is a JSON array of objects with "name" and "size"; a missing name stays "" and a
     * missing size stays 0. Each entry is copied from assetsFolder/name to the same relative path
     * under extractionPath, creating parent folders as needed. Progress is a running percentage
     * over the sum of all sizes.
     */
    public final void extractAssets(String assetsFolder, String infoAssetsFile, File extractionPath, Function1<? super Integer, Unit> reportPercentProgress) {
        try {
            ArrayList<FileEntry> entries;
            try (InputStream indexInput = getAssets().open(infoAssetsFile)) {
                entries = new ArrayList<>();
                JsonReader jsonReader = new JsonReader(new InputStreamReader(indexInput, Charsets.UTF_8));
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    long size = 0L;
                    jsonReader.beginObject();
                    String name = "";
                    while (jsonReader.hasNext()) {
                        String key = jsonReader.nextName();
                        if ("name".equals(key)) {
                            name = jsonReader.nextString();
                            continue;
                        }
                        if ("size".equals(key)) {
                            size = jsonReader.nextLong();
                        }
                    }
                    entries.add(new FileEntry(name, size));
                    jsonReader.endObject();
                }
                jsonReader.endArray();
            }
            long totalSize = 0L;
            for (FileEntry entry : entries) {
                totalSize += entry.size;
            }
            long lastPercent = -1L;
            long copiedBytes = 0L;
            // copiedBytes is still 0, so this reports 0% once. An index whose sizes sum to zero
            // makes this division throw ArithmeticException.
            long startPercent = 100 * copiedBytes / totalSize;
            if (startPercent > -1L) {
                reportPercentProgress.invoke((int) startPercent);
                lastPercent = startPercent;
            }
            byte[] buffer = new byte[8192];
            long chunkSize = 8192;
            // One input stream is shared across entries. It is opened lazily for the first entry
            // and replaced only when a read hits end of stream, at which point the current entry's
            // asset is opened.
            InputStream input = null;
            try {
                for (FileEntry fileEntry : entries) {
                    String name = fileEntry.name;
                    File outputFile = new File(extractionPath, name);
                    File parentFile = outputFile.getParentFile();
                    if (parentFile != null) {
                        parentFile.mkdirs();
                    }
                    try (OutputStream output = new FileOutputStream(outputFile)) {
                        long remainingBytes = fileEntry.size;
                        while (remainingBytes > 0) {
                            // Chunks are at most chunkSize and never past the entry's declared
                            // size. Example: a 20000-byte entry is copied as 8192, 8192 and 3616.
                            long bytesToReadLong = chunkSize;
                            if (bytesToReadLong > remainingBytes) bytesToReadLong = remainingBytes;
                            int bytesToRead = (int) bytesToReadLong;
                            // chunkSize equals buffer.length, so a chunk never exceeds the buffer.
                            if (bytesToRead > buffer.length) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            int n = bytesToRead;
                            int read = 0;
                            // Reads repeat until the chunk is full, since a single read may return
                            // fewer bytes than asked for.
                            while (n > 0) {
                                if (input == null) {
                                    input = getAssets().open(assetsFolder + "/" + name);
                                }
                                int count = input.read(buffer, read, n);
                                // The end of the previous entry's stream opens this entry's asset
                                if (count < 0) {
                                    input.close();
                                    input = getAssets().open(assetsFolder + "/" + name);
                                }
                                if (count > 0) {
                                    read += count;
                                    n -= count;
                                }
                            }
                            // The whole chunk is written only after it is fully read, so each file
                            // gets exactly its declared size.
                            output.write(buffer, 0, bytesToRead);
                            copiedBytes += bytesToRead;
                            long percent = 100 * copiedBytes / totalSize;
                            // Only a higher percent is reported, so the callback sees each whole
                            // percent at most once and in rising order.
                            if (percent > lastPercent) {
                                reportPercentProgress.invoke((int) percent);
                                lastPercent = percent;
                            }
                            remainingBytes -= bytesToRead;
                        }
                    }
                }
            } finally {
                // Closes whichever stream is still open after the last entry or after an
                // exception.
                if (input != null) {
                    input.close();
                }
            }
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    /**
     * From N on, the APK sits in the private cache and reaches the installer through FileProvider.
     * Below N it is handed over as a plain file URI, so it goes under the external cache directory
     * instead.
     */
    public final File getTempFolder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new File(getCacheDir(), "target_app");
        }
        File externalCacheDir = getExternalCacheDir();
        // Throws if no external cache directory is available.
        Intrinsics.checkNotNull(externalCacheDir);
        return new File(externalCacheDir, ".temp");
    }

    public final boolean hasExternalDataMarker() {
        try {
            String[] list = getAssets().list("json_info");
            // A null listing counts as empty, so a missing json_info folder means no marker and no
            // storage permission needed on its account.
            return ArraysKt.contains(list == null ? new String[0] : list, "external_data.json");
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    public final boolean hasObbMarker() {
        try {
            String[] list = getAssets().list("json_info");
            // Same lookup as hasExternalDataMarker, for obb.json; either marker makes
            // hasStorageAccess require the write permission.
            return ArraysKt.contains(list == null ? new String[0] : list, "obb.json");
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked IOException escape methods that do not declare it. The
        // method never returns normally, and its RuntimeException return type only lets callers
        // write throw rethrow(e).
        throw (T) thrown;
    }

    public static final class TouchListener implements View.OnTouchListener {

        public final Function0<Unit> onTouchDown;

        public TouchListener(@NonNull Function0<Unit> onTouchDown) {
            this.onTouchDown = onTouchDown;
        }

        @SuppressLint({ "ClickableViewAccessibility" })
        @Override
        public boolean onTouch(@NonNull View v, @NonNull MotionEvent event) {
            // The callback runs on the press itself. Returning true consumes that event, and every
            // other action falls through with false.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                onTouchDown.invoke();
                return true;
            }
            return false;
        }
    }
}
