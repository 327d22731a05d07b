/*
 * Checks how PostsActivity starts in Robolectric: the permission request and its answers, the
 * activation dialog and its checks, and what an activated app shows, loads and logs. Tests that
 * need the activation code file launch through Host with activated set to true, which writes the
 * file before setup; the others see the activation dialog. Permissions are granted up front except
 * where the request itself is under test.
 */
package com.prilera.nutristant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void refusedPermissionsCloseTheScreen() {
        PostsActivity activity = Host.launch(false).get();
        // Nothing is granted here, so launching asks for permissions, seven of them.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(7, asked.length);

        int[] refused = new int[asked.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // With every permission denied, the toast appears, and the screen finishes once 1.5
        // seconds of main-looper time have passed.
        activity.onRequestPermissionsResult(123, asked, refused);
        assertEquals("You havn't granted the permission for application to proceed.", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedPermissionsGoOnToActivation() {
        PostsActivity activity = Host.launch(false).get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // A new int array is all zeros, which is PERMISSION_GRANTED, so every permission counts as
        // granted.
        activity.onRequestPermissionsResult(123, asked, new int[asked.length]);
        assertEquals("Enter the code to activate!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void logFolderIsMadeBeforeActivation() {
        Host.grantPermissions();
        PostsActivity activity = Host.launch(false).get();
        // LOG_PATH is the logs folder under the external files directory, and it exists by the
        // time the activation dialog shows.
        assertTrue(new File(activity.LOG_PATH).isDirectory());
        assertEquals("Enter the code to activate!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void activationRefusesEmptyAndWrongCodes() {
        Host.grantPermissions();
        Host.launch(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        // A blank code and a ten-digit code the app doesn't accept both get the same toast, an
        // emptied field and a dialog that stays open.
        for (String code : new String[]{" ", "0101990000"}) {
            input.setText(code);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("Entry can't be empty and must be 10 digits.", ShadowToast.getTextOfLatestToast());
            assertEquals("", input.getText().toString());
            assertTrue(dialog.isShowing());
        }
    }

    @Test
    public void activatedAppShowsVersionThenMainScreen() throws Exception {
        Host.grantPermissions();
        PostsActivity activity = Host.launch(true).get();
        // The registration number is the first line of nutristant.log, written by createCodeFile
        // in the yyDDDHHmm pattern: 2 year digits, 3 day-of-year digits, 2 hour digits and 2
        // minute digits, which makes 9 characters.
        String registration = activity.getRegistrationNumber(new File(activity.getFilesDir(), "nutristant.log").getPath());
        assertEquals(9, registration.length());
        // The dialog message is that number, a newline, and the text from getVersionNumber.
        assertEquals(registration + "\nVersion 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNotNull(activity.findViewById(R.id.postView));
    }

    @Test
    public void mainScreenLoadsHomeWithBridgeAndOpensMenu() {
        Host.grantPermissions();
        PostsActivity activity = Host.launch(true).get();
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());

        // The floating button only shows a snackbar; idling the looper lets it appear.
        activity.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        TextView snackbar = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Available soon...", snackbar.getText().toString());

        WebView webView = (WebView) activity.findViewById(R.id.postView);
        assertEquals(Host.SITE.url, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("nutristant_app"));
        // Online, the WebView uses the default cache mode.
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The drawer opens by itself after 5 seconds of main-looper time, and Host.settle ends its
        // animation so that isDrawerOpen reports it.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Host.settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void offlineMainScreenLoadsFromCacheFirst() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Host.grantPermissions();
        WebView webView = (WebView) Host.launch(true).get().findViewById(R.id.postView);
        // Offline, the cache is tried before the network, and the site root is still requested.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
        assertEquals(Host.SITE.url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void checkForUpdatesTellsWhetherANewerVersionIsListed() throws Exception {
        Host.grantPermissions();
        PostsActivity activity = Host.launch(true).get();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals("A new version is available.", ShadowToast.getTextOfLatestToast());

        PackageManager packageManager = activity.getPackageManager();
        // Raising the installed versionCode to 2 turns the answer of the same update check into
        // the latest-version message.
        shadowOf(packageManager).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals("You have the latest version.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appIndexingStartsOnStartAndEndsOnStop() {
        Host.grantPermissions();
        ActivityController<PostsActivity> controller = Host.launch(true);
        // Launching logs exactly one AppIndex entry, the start of the view action; stopping adds
        // the matching end entry.
        assertEquals(1, ShadowLog.getLogsForTag("AppIndex").size());
        assertTrue(ShadowLog.getLogsForTag("AppIndex").get(0).msg.startsWith("start ViewAction Posts Page"));
        controller.pause().stop();
        assertTrue(ShadowLog.getLogsForTag("AppIndex").get(1).msg.startsWith("end ViewAction Posts Page"));
    }
}
