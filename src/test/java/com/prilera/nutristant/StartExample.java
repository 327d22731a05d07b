package com.prilera.nutristant;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// The start: runs the app as a phone would, with the site's stand-in, and prints what the screen shows
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Host.grantPermissions();
        Host.launch(false);
        System.out.println("Nutristant shows: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
