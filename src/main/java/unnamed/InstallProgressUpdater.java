/*
 * Writes one progress line to the install label, joining the title and the boxed percent with a
 * space.
 */
package unnamed;

import com.lanredex.container.MainActivity;

/** Shows the install's title and percent on the install label; runs on the UI thread. */
public final class InstallProgressUpdater implements Runnable {
    private final MainActivity activity;
    private final String title;
    private final Integer percent;

    public InstallProgressUpdater(MainActivity activity, String title, Integer percent) {
        this.activity = activity;
        this.title = title;
        this.percent = percent;
    }

    @Override
    public void run() {
        // A null percent prints as the word null, since string concatenation converts it that way.
        activity.views.installAppText.setText(title + " " + percent + "%");
    }
}
