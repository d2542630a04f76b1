/*
 * Launches MainActivity through the launch intent that the package manager resolves for this
 * package. It then prints the target name, install label, version line and both checkbox states as
 * text, giving a console view of the first screen.
 */
package com.lanredex.container;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.MainViews;

/**
 * Starts the installer screen as Android's launcher would and prints what it shows. Run by the
 * README's start command; the plain test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() brings the activity to the visible state, so the views hold their first status.
        MainViews views = Robolectric.buildActivity(MainActivity.class, launch).setup().get().views;
        System.out.println(views.targetAppName.getText());
        System.out.println("[" + views.installAppText.getText() + "]");
        System.out.println(views.targetAppAdditionalInfo.getText());
        // Each checkbox prints as [x] or [ ] before its label, for example [ ] Storage access
        // needed.
        System.out.println((views.sdCardPermissionsCheckbox.isChecked() ? "[x] " : "[ ] ") + views.sdPermissionsStatus.getText());
        System.out.println((views.remainingCapacityCheckbox.isChecked() ? "[x] " : "[ ] ") + views.remainingCapacity.getText() + " free");
    }
}
