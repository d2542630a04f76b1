/*
 * Copies the install payload in a fixed order on a worker thread: external data first, then OBB,
 * then the APK. The data and OBB folders sit under Android, named by the target package read from
 * resources. Every step gets the same progress callback and reports its own run of percents on it.
 */
package unnamed;

import android.os.Environment;

import com.lanredex.container.MainActivity;
import com.rocket.jackal.squad.m1.R;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The install, run on a background thread: the external data and OBB files that json_info lists go
 * to the target app's folders, then the APK goes to the system installer. Each step reports whole
 * percents to progress.
 */
public final class InstallTask implements Runnable {
    private final MainActivity activity;
    private final Function1<Integer, Unit> progress;

    public InstallTask(MainActivity activity, Function1<Integer, Unit> progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void run() {
        String targetPackage = activity.getString(R.string.target_app_package_name);
        File android = new File(Environment.getExternalStorageDirectory(), "Android");
        // Each copy step runs only when MainActivity reports its marker; the APK step runs every
        // time.
        if (activity.hasExternalDataMarker()) {
            activity.extractAssets("external_data", "json_info/external_data.json",
                    new File(android, "data/" + targetPackage), progress);
        }
        if (activity.hasObbMarker()) {
            activity.extractAssets("obb", "json_info/obb.json", new File(android, "obb/" + targetPackage), progress);
        }
        activity.copyApk(progress);
    }
}
