/*
 * Robolectric tests that drive MainActivity through its screen, dialogs and activity results. The
 * shadow package manager sets whether the target app is installed and whether installs may be
 * requested. Each test opens a fresh activity, and helpers grant permissions, press dialog buttons
 * and idle the main looper so posted work runs. Because the install runs on a background thread,
 * awaitInstaller polls until the installer request (code 2) appears. Tests then compare the copied
 * files and the APK behind the content URI byte for byte with the bundled assets.
 */
package com.lanredex.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Must equal target_app_package_name in the test resources, since the copied paths and the
     * launch intent are built from it.
     */
    private static final String TARGET = "com.example.sampleapp";
    /**
     * The only runtime permission these tests grant; the activity asks for it with request code 1.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Application app;
    private ShadowPackageManager packages;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // FileProvider keeps the roots it read in a static cache, while Robolectric gives each test
        // a new cache folder: the cache is emptied so each test's roots are read anew.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        packages = shadowOf(app.getPackageManager());
    }

    private MainActivity open() {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the views hold their first status on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void allowInstall() {
        // Both conditions for the install to start on a tap; without either, the tap leads to a
        // dialog or a permission request instead.
        shadowOf(app).grantPermissions(STORAGE);
        packages.setCanRequestPackageInstalls(true);
    }

    /**
     * Marks the target as installed with this version code: with 11 the screen shows Update, with
     * 12 it shows Install.
     */
    private void installTarget(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = TARGET;
        info.versionCode = versionCode;
        packages.installPackage(info);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the click posted to the main thread before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MaterialDialog latestMaterialDialog() {
        // MaterialDialog extends Dialog rather than AlertDialog, so it is found through
        // ShadowDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(MaterialDialog dialog) {
        TextView message = dialog.findViewById(com.afollestad.materialdialogs.R.id.md_text_message);
        return message.getText().toString();
    }

    private static void press(MaterialDialog dialog, WhichButton button) {
        DialogActionExtKt.getActionButton(dialog, button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the background install to hand its APK to the installer. */
    private static IntentForResult awaitInstaller(Activity activity) throws InterruptedException {
        // Up to 1,000 rounds of 10 ms give the background install about ten seconds before the
        // test fails.
        for (int i = 0; i < 1000; i++) {
            // Idling runs whatever the worker posted to the main thread, such as progress updates.
            shadowOf(Looper.getMainLooper()).idle();
            IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            // getNextStartedActivityForResult removes each entry it returns, so starts with other
            // codes are dropped.
            if (started != null && started.requestCode == 2) {
                // A final idle flushes updates posted just before the installer, so the label
                // shows its last percent.
                shadowOf(Looper.getMainLooper()).idle();
                return started;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no installer started");
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream input = app.getAssets().open(name)) {
            return input.readAllBytes();
        }
    }

    private byte[] content(Uri uri) throws IOException {
        // Reading through the content resolver checks that this app's FileProvider serves the APK
        // behind the installer's URI.
        try (InputStream input = app.getContentResolver().openInputStream(uri)) {
            return input.readAllBytes();
        }
    }

    @Test
    public void screenShowsTargetStatus() {
        // Without storage access and with no target installed, the screen shows the name, version
        // and size from resources and the Install label.
        MainActivity activity = open();
        assertEquals("Sample App", activity.views.targetAppName.getText().toString());
        assertEquals("Install", activity.views.installAppText.getText().toString());
        assertEquals("Version 1.2.0, 50.0 MB", activity.views.targetAppAdditionalInfo.getText().toString());
        assertFalse(activity.views.sdCardPermissionsCheckbox.isChecked());
        assertEquals("Storage access needed", activity.views.sdPermissionsStatus.getText().toString());
        assertTrue(activity.views.remainingCapacity.getText().toString().matches("\\d+(\\.\\d)? (B|kB|MB|GB|TB|PB|EB)"));
        assertTrue(activity.views.remainingCapacityCheckbox.isChecked());
        assertTrue(activity.views.appIcon.getDrawable() instanceof BitmapDrawable);

        shadowOf(app).grantPermissions(STORAGE);
        // The checkbox follows the permission only after refreshStatus reads it again.
        activity.refreshStatus();
        assertTrue(activity.views.sdCardPermissionsCheckbox.isChecked());
        assertEquals("Storage access granted", activity.views.sdPermissionsStatus.getText().toString());
    }

    @Test
    public void olderInstalledTargetIsUpdatedAndSameVersionInstalled() {
        // 11 is older than the bundled version, so the mode is 1 and the label reads Update.
        installTarget(11);
        MainActivity activity = open();
        assertEquals("Update", activity.views.installAppText.getText().toString());
        assertEquals(1, activity.mode);

        installTarget(12);
        activity.refreshStatus();
        assertEquals("Install", activity.views.installAppText.getText().toString());
        assertEquals(MainActivity.MODE_INSTALL, activity.mode);
    }

    @Test
    public void installCopiesDataAndObbThenHandsApkToInstaller() throws Exception {
        allowInstall();
        MainActivity activity = open();
        activity.views.installAppLayout.performClick();
        // The layout is disabled at once, before the worker finishes, so a second tap cannot start
        // a second install.
        assertFalse(activity.views.installAppLayout.isEnabled());
        IntentForResult installer = awaitInstaller(activity);

        // Files land under Android/data and Android/obb of the target package and keep their paths
        // inside the asset folders, as files/level1.bin shows.
        File android = new File(Environment.getExternalStorageDirectory(), "Android");
        assertArrayEquals(asset("external_data/settings.bin"),
                Files.readAllBytes(new File(android, "data/" + TARGET + "/settings.bin").toPath()));
        assertArrayEquals(asset("external_data/files/level1.bin"),
                Files.readAllBytes(new File(android, "data/" + TARGET + "/files/level1.bin").toPath()));
        assertArrayEquals(asset("obb/main.12.com.example.sampleapp.obb"),
                Files.readAllBytes(new File(android, "obb/" + TARGET + "/main.12.com.example.sampleapp.obb").toPath()));

        assertEquals(2, installer.requestCode);
        assertEquals("android.intent.action.INSTALL_PACKAGE", installer.intent.getAction());
        assertEquals("content", installer.intent.getData().getScheme());
        assertEquals(app.getPackageName() + ".fileprovider", installer.intent.getData().getAuthority());
        // The read-grant flag lets the installer open a content URI owned by this app.
        assertTrue((installer.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(asset("install.apk"), content(installer.intent.getData()));
        assertEquals("Install 100%", activity.views.installAppText.getText().toString());

        // A cancelled install enables the button again so the user can retry.
        shadowOf(activity).callOnActivityResult(2, Activity.RESULT_CANCELED, null);
        assertTrue(activity.views.installAppLayout.isEnabled());
    }

    /** Asset streams that hand back at most 1,000 bytes a read, as an InputStream may. */
    @Implements(AssetManager.class)
    public static class ShortReadAssets extends ShadowArscAssetManager14 {
        @Implementation
        protected static int nativeAssetRead(long asset, byte[] buffer, int offset, int length) throws IOException {
            // Capping the length makes each native read return at most 1,000 bytes, so the copy
            // loop has to cope with many short reads.
            return ShadowArscAssetManager10.nativeAssetRead(asset, buffer, offset, Math.min(length, 1000));
        }
    }

    @Test
    @Config(shadows = ShortReadAssets.class)
    public void extractAssetsReportsEachWholePercentOnceFromZeroTo100() throws Exception {
        MainActivity activity = open();
        List<Integer> reports = new ArrayList<>();
        // Extracting into a temp folder keeps this test off external storage.
        File out = Files.createTempDirectory("extract").toFile();
        // The expected list has one entry per chunk named below, not one per short read, and
        // percents round down: 5,000 of 17,000 is 29.4, giving 29, and 13,192 is 77.6, giving 77.
        activity.extractAssets("external_data", "json_info/external_data.json", out, percent -> {
            reports.add(percent);
            return kotlin.Unit.INSTANCE;
        });
        // 5,000 then 8,192 and 3,808 of 17,000 bytes.
        assertEquals(List.of(0, 29, 77, 100), reports);
        assertArrayEquals(asset("external_data/files/level1.bin"),
                Files.readAllBytes(new File(out, "files/level1.bin").toPath()));
    }

    @Test
    public void installerResultDeletesTempFolderAndLaunchesTargetOnSuccessOnly() throws Exception {
        // Registers a launcher activity for the target so a successful install has something to
        // start.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(TARGET);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = TARGET;
        resolve.activityInfo.name = TARGET + ".Main";
        packages.addResolveInfoForIntent(launcher, resolve);
        MainActivity activity = open();

        // A nested file shows that the temp folder is deleted with its contents, not only when
        // empty.
        File apk = new File(activity.getTempFolder(), "nested/app.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[] {1});
        // A cancelled result still deletes the temp folder, but it neither starts the target nor
        // finishes this screen.
        shadowOf(activity).callOnActivityResult(2, Activity.RESULT_CANCELED, null);
        assertFalse(activity.getTempFolder().exists());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The folder is rebuilt because the first result deleted it.
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[] {1});
        // RESULT_OK starts the target's launcher activity and finishes this screen.
        shadowOf(activity).callOnActivityResult(2, Activity.RESULT_OK, null);
        assertFalse(activity.getTempFolder().exists());
        assertEquals(TARGET, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tooLittleSpaceShowsDialogAndStartsNothing() {
        allowInstall();
        MainActivity activity = open();
        // The install tap goes by this checkbox, so unchecking it takes the low-space path
        // whatever the disk holds.
        activity.views.remainingCapacityCheckbox.setChecked(false);
        activity.views.installAppLayout.performClick();
        MaterialDialog dialog = latestMaterialDialog();
        assertEquals("Free up space on the device, then try again.", message(dialog));
        // The dialog cannot be cancelled, and the button stays enabled because nothing was
        // started.
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(activity.views.installAppLayout.isEnabled());
    }

    @Test
    public void installNotAllowedDialogOpensUnknownAppSettings() {
        // Storage is granted but install permission is not, so the tap stops at the dialog that
        // asks for it.
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity activity = open();
        activity.views.installAppLayout.performClick();
        MaterialDialog dialog = latestMaterialDialog();
        assertEquals("Allow this app to install apps, then tap Install again.", message(dialog));
        press(dialog, WhichButton.POSITIVE);
        // Code 3 lets the activity tell this settings return apart from the installer's code 2.
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
    }

    @Test
    public void restartedScreenResumesInstallWithModChoice() throws Exception {
        allowInstall();
        // These extras mark a screen restarted mid-install: install_app resumes the install
        // without a tap, and selected_mod picks the modded APK.
        Intent restart = new Intent(app, MainActivity.class).putExtra("install_app", true).putExtra("selected_mod", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertArrayEquals(asset("install_mod.apk"), content(awaitInstaller(activity).intent.getData()));
    }

    @Test
    public void modPromptCannotBeCancelledAndChoosesTheApk() throws Exception {
        allowInstall();
        MainActivity activity = open();
        // The first dialog on open is the mod prompt: its positive button picks install_mod.apk
        // and its negative button picks install.apk.
        AlertDialog prompt = latestDialog();
        assertEquals("Install the modded version?", shadowOf(prompt).getMessage().toString());
        assertFalse(shadowOf(prompt).isCancelable());
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        activity.views.installAppLayout.performClick();
        assertArrayEquals(asset("install_mod.apk"), content(awaitInstaller(activity).intent.getData()));

        // A fresh activity shows the prompt again, so the other answer can be tried.
        activity = open();
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        activity.views.installAppLayout.performClick();
        assertArrayEquals(asset("install.apk"), content(awaitInstaller(activity).intent.getData()));
    }

    @Test
    public void permissionCheckboxRequestsOnlyWithoutAccess() {
        MainActivity activity = open();
        // Only ACTION_DOWN is sent, so the request must come on touch down rather than on a full
        // click.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        activity.views.sdCardPermissionsCheckbox.dispatchTouchEvent(down);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(STORAGE);
        activity = open();
        activity.views.sdCardPermissionsCheckbox.dispatchTouchEvent(down);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void storageAccessIsNeededBecauseJsonInfoListsMarkers() {
        MainActivity activity = open();
        assertTrue(activity.hasExternalDataMarker());
        assertTrue(activity.hasObbMarker());
        // With both markers listed, the answer follows the storage permission and turns true once
        // it is granted.
        assertFalse(activity.hasStorageAccess());
        shadowOf(app).grantPermissions(STORAGE);
        assertTrue(activity.hasStorageAccess());
    }

    @Test
    public void denialWithRationaleAsksAgain() {
        MainActivity activity = open();
        // With a rationale to show, a denial counts as temporary, and the dialog's positive button
        // asks again with code 1.
        packages.setShouldShowRequestPermissionRationale(STORAGE, true);
        activity.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        MaterialDialog dialog = latestMaterialDialog();
        assertEquals("The game data can't be copied without storage access. Allow it?", message(dialog));
        press(dialog, WhichButton.POSITIVE);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void denialForGoodOpensAppSettingsAndDropsPendingInstall() {
        packages.setCanRequestPackageInstalls(true);
        MainActivity activity = open();
        // Without storage access, the tap waits on a permission request instead of starting.
        activity.views.installAppLayout.performClick();
        // No rationale is set, so the denial counts as final and the dialog leads to this app's
        // details screen.
        activity.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        MaterialDialog dialog = latestMaterialDialog();
        assertEquals("Storage access was turned off. Allow it in this app's settings.", message(dialog));
        press(dialog, WhichButton.POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        shadowOf(app).grantPermissions(STORAGE);
        // A later grant does not revive the dropped install: the button is enabled and idle.
        activity.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.views.installAppLayout.isEnabled());
    }

    @Test
    public void grantAfterInstallTapStartsTheInstall() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        MainActivity activity = open();
        activity.views.installAppLayout.performClick();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        // Granting after the tap resumes the pending install, so the installer appears without a
        // second tap.
        activity.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.views.sdCardPermissionsCheckbox.isChecked());
        assertEquals(2, awaitInstaller(activity).requestCode);
    }

    @Test
    public void websiteImageOpensTheWebsite() {
        MainActivity activity = open();
        assertTrue(activity.views.websiteImage.getDrawable() instanceof BitmapDrawable);
        activity.views.websiteImage.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The address comes from website_url in the test resources.
        assertEquals("https://example.com/", browser.getDataString());
    }
}
