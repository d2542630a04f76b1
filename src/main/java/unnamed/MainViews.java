/*
 * Holds the main screen's views as public final fields, so MainActivity, its Runnables and
 * listeners, and the tests reach them without lookups. The constructor stores all eighteen views
 * positionally, each in the field of the same name.
 */
package unnamed;

import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import de.hdodenhof.circleimageview.CircleImageView;

/** The views of activity_main, in the order MainActivity.onCreate passes them. */
public final class MainViews {
    public final ConstraintLayout rootView;
    public final CircleImageView appIcon;
    public final View divider;
    public final WebView helpTextWeb;
    /**
     * Tapping it starts the install; the tests expect it to turn disabled at once and to be
     * enabled again after the installer's result.
     */
    public final LinearLayout installAppLayout;
    /**
     * Label written by the status code and by InstallProgressUpdater; the tests read Install,
     * Update or a line such as Install 100% from it.
     */
    public final TextView installAppText;
    public final Guideline middleGuideline;
    /**
     * The tests expect a number with at most one decimal and a unit from B to EB, such as 12.3 GB.
     */
    public final TextView remainingCapacity;
    public final CheckBox remainingCapacityCheckbox;
    public final ConstraintLayout root;
    /**
     * Checked exactly when storage access is granted, per the tests; touching it asks for the
     * permission only while access is missing.
     */
    public final CheckBox sdCardPermissionsCheckbox;
    public final TextView sdPermissionsStatus;
    public final TextView targetAppAdditionalInfo;
    public final TextView targetAppName;
    public final View topBar;
    public final View topBarBottom;
    public final Guideline topBarGuideline;
    public final ImageView websiteImage;

    /**
     * Several parameters share a type, so passing two of them in swapped order still compiles.
     */
    public MainViews(ConstraintLayout rootView, CircleImageView appIcon, View divider, WebView helpTextWeb,
            LinearLayout installAppLayout, TextView installAppText, Guideline middleGuideline,
            TextView remainingCapacity, CheckBox remainingCapacityCheckbox, ConstraintLayout root,
            CheckBox sdCardPermissionsCheckbox, TextView sdPermissionsStatus, TextView targetAppAdditionalInfo,
            TextView targetAppName, View topBar, View topBarBottom, Guideline topBarGuideline,
            ImageView websiteImage) {
        this.rootView = rootView;
        this.appIcon = appIcon;
        this.divider = divider;
        this.helpTextWeb = helpTextWeb;
        this.installAppLayout = installAppLayout;
        this.installAppText = installAppText;
        this.middleGuideline = middleGuideline;
        this.remainingCapacity = remainingCapacity;
        this.remainingCapacityCheckbox = remainingCapacityCheckbox;
        this.root = root;
        this.sdCardPermissionsCheckbox = sdCardPermissionsCheckbox;
        this.sdPermissionsStatus = sdPermissionsStatus;
        this.targetAppAdditionalInfo = targetAppAdditionalInfo;
        this.targetAppName = targetAppName;
        this.topBar = topBar;
        this.topBarBottom = topBarBottom;
        this.topBarGuideline = topBarGuideline;
        this.websiteImage = websiteImage;
    }
}
