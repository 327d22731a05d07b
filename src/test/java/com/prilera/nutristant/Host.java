package com.prilera.nutristant;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;

import nutritionsite.SiteServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

// Does the host's part of a start: the site's stand-in, the settings that point the app at it, the permissions
// that the user grants on the phone, and the launch of PostsActivity
final class Host {

    static final SiteServer SITE = startSite();

    private static SiteServer startSite() {
        try {
            SiteServer site = new SiteServer("stubs/site/site.json");
            System.setProperty("nutristant.site", site.url);
            System.setProperty("autoupdateapk.server", site.url);
            return site;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // Launches PostsActivity on a phone with its own id; an activated app has the code file that the activation writes
    static ActivityController<PostsActivity> launch(boolean activated) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new Random().nextLong()));
        ActivityController<PostsActivity> controller = Robolectric.buildActivity(PostsActivity.class);
        if (activated) {
            controller.get().createCodeFile(RuntimeEnvironment.getApplication().getFilesDir(), new Date());
        }
        return controller.setup();
    }

    // Ends the drawer's animation, as drawing would on the phone
    static void settle(DrawerLayout drawer) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        drawer.computeScroll();
        ShadowLooper.idleMainLooper();
    }
}
