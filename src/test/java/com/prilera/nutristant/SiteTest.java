/*
 * Drives PostsActivity in Robolectric against the test site from Host, signing in through the
 * JavaScript bridge the page would call. Background requests are queued instead of run, so each
 * test starts an action, runs the request with answer, and then checks the database, the side
 * menu, toasts or the WebView's loaded URL. Setup marks the site's home page as started, which the
 * bridge needs before it acts.
 */
package com.prilera.nutristant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.prilera.nutristant.utils.DatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

// What the app does with the site: sign-in through the page's bridge, the side menu, refresh, back, links
@RunWith(RobolectricTestRunner.class)
public class SiteTest {

    /**
     * Filled by the executor installed in setup: each AsyncTask's work waits here, oldest first,
     * so a test can count the started requests or run them one at a time.
     */
    private final List<Runnable> requests = new ArrayList<>();
    private PostsActivity activity;
    private WebView webView;
    private PostsActivity.WebAppInterface bridge;
    private DrawerLayout drawer;

    @Before
    public void launchActivatedApp() {
        Host.grantPermissions();
        activity = Host.launch(true).get();
        webView = (WebView) activity.findViewById(R.id.postView);
        bridge = (PostsActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("nutristant_app");
        drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, Host.SITE.url, null);
        // Installed last, so only requests started after launch are queued.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
    }

    // Runs the oldest request that the app has started, then what it hands back to the screen
    private void answer() {
        // remove(0) throws when no request was started, so a missing request fails the test at
        // this point.
        requests.remove(0).run();
        ShadowLooper.idleMainLooper();
    }

    private void signIn() {
        // Site user 7 with this email has three posts on the test site, one in each menu group.
        bridge.user_related_data(7, "ann@example.com");
        answer();
    }

    private String guid(String postName) {
        return Host.SITE.url + "post/" + postName;
    }

    private void refresh() {
        activity.findViewById(R.id.refresh).performClick();
    }

    @Test
    public void signInStoresUserAndPostsAndFillsMenu() {
        signIn();
        // The site's user data lands in the login table and can be read back by column name.
        assertEquals("ann", new DatabaseHandler(activity).getUserDetails().get("uname"));
        ExpandableListAdapter menu = ((ExpandableListView) activity.findViewById(R.id.ex_menu)).getExpandableListAdapter();
        String[] groups = {"QQES", "Recipes", "Meal Generator"};
        String[] titles = {"Quick breakfasts", "Lentil soup", "Week plan"};
        for (int i = 0; i < 3; i++) {
            // Null convert views and parents make the adapter inflate fresh rows; the groups come
            // in the order checked here.
            assertEquals(groups[i], ((TextView) menu.getGroupView(i, false, null, null)).getText().toString());
            assertEquals(1, menu.getChildrenCount(i));
            assertEquals(titles[i], ((TextView) menu.getChildView(i, 0, false, null, null)).getText().toString());
        }
    }

    @Test
    public void signInWithoutPostsSaysSo() {
        // Site user 8 signs in but has no posts.
        bridge.user_related_data(8, "bo@example.com");
        answer();
        assertEquals("You do not have access to any post. Please contact administrator!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userWithRecipesButNoTipsGetsThemOnSignInAndRefresh() {
        bridge.user_related_data(10, "cy@example.com");
        answer();
        // Refreshing keeps one post rather than adding a second copy, even though the posts table
        // itself would accept duplicates.
        assertEquals(1, new DatabaseHandler(activity).getUserPosts().size());
        refresh();
        answer();
        assertEquals(1, new DatabaseHandler(activity).getUserPosts().size());
    }

    @Test
    public void refusedSignInSaysSoAndSignsOut() {
        bridge.user_related_data(7, "eve@example.com");
        answer();
        assertEquals("You are not authorized to use this device. Please contact your administrator",
                ShadowToast.getTextOfLatestToast());
        // Answering the refusal starts exactly one further request, which stays unrun.
        assertEquals(1, requests.size());
    }

    @Test
    public void bridgeGivesStoredSiteUserIdAndCleansUpForTheSitesPagesAlone() {
        // Before sign-in, the bridge reports 0 as the site user id.
        assertEquals("0", bridge.get_c_u_i());
        signIn();
        assertEquals("7", bridge.get_c_u_i());

        // On a page from another host, the bridge answers 0 and ignores both cleanup and sign-in,
        // so nothing gets queued.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://other.example/", null);
        assertEquals("0", bridge.get_c_u_i());
        bridge.cleanup_data();
        bridge.user_related_data(8, "bo@example.com");
        assertTrue(requests.isEmpty());

        // Back on a site post page, the stored id 7 shows again, and cleanup clears both the id
        // and the stored posts.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, guid("week-plan"), null);
        assertEquals("7", bridge.get_c_u_i());
        bridge.cleanup_data();
        assertEquals("0", bridge.get_c_u_i());
        assertTrue(new DatabaseHandler(activity).getUserPosts().isEmpty());
    }

    @Test
    public void sideMenuOpensPosts() {
        signIn();
        ExpandableListView menu = (ExpandableListView) activity.findViewById(R.id.ex_menu);
        // The test expects flat position 1 to open the first group's post.
        menu.performItemClick(null, 1, 0);
        assertEquals(guid("quick-breakfasts"), shadowOf(webView).getLastLoadedUrl());

        drawer.openDrawer(Gravity.START, false);
        // Picking a navigation item loads that post's guid; the drawer counts as closed only after
        // Host.settle finishes its animation.
        activity.onNavigationItemSelected(new RoboMenuItem(201));
        assertEquals(guid("lentil-soup"), shadowOf(webView).getLastLoadedUrl());
        Host.settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void refreshReplacesPostsAndKeepsAPostsPage() {
        signIn();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Going to a post page first makes refresh reload that page. The local posts are deleted
        // so that the count proves refresh fetched them again.
        client.shouldOverrideUrlLoading(webView, guid("week-plan"));
        new DatabaseHandler(activity).deletePosts();
        refresh();
        answer();
        assertEquals(guid("week-plan"), shadowOf(webView).getLastLoadedUrl());
        assertEquals(3, new DatabaseHandler(activity).getUserPosts().size());

        // From a site page that is not a post, refresh loads the site root instead.
        client.shouldOverrideUrlLoading(webView, Host.SITE.url + "about");
        refresh();
        answer();
        assertEquals(Host.SITE.url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshNeedsSignInAndNetwork() {
        refresh();
        assertEquals("You aren't authorized this device. Please contact administrator.", ShadowToast.getTextOfLatestToast());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no network, the network message shows even though no one is signed in, so that
        // check comes first; neither refresh starts a request.
        refresh();
        assertEquals("You are not connected to internet.", ShadowToast.getTextOfLatestToast());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void refreshShowsSitesErrorAndSignsOut() {
        // The site does not know this stored user; refresh shows the site's error text as a toast
        // and starts one further request.
        new DatabaseHandler(activity).addUser("Eve", "eve", "eve@example.com", "eve", "", "2016-01-01", null, "9");
        refresh();
        answer();
        assertEquals("No user of this site has that ID and email on a registered device.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, requests.size());
    }

    @Test
    public void backClosesDrawerReopensItAfterMenuPickThenGoesBack() {
        signIn();
        drawer.openDrawer(Gravity.START, false);
        // Back with the drawer open only closes the drawer.
        activity.onBackPressed();
        Host.settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // After a menu pick, back reopens the drawer instead of leaving the page.
        activity.onNavigationItemSelected(new RoboMenuItem(301));
        activity.onBackPressed();
        Host.settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        drawer.closeDrawer(Gravity.START, false);
        shadowOf(webView).pushEntryToHistory(Host.SITE.url);
        shadowOf(webView).pushEntryToHistory(guid("week-plan"));
        // With two history entries, back calls goBack once; the next back finds no history left
        // and finishes the activity.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksOpenInTheWebViewWithProgressUntilLoaded() {
        signIn();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning true means the WebView does not handle the link itself; the app loads it into
        // the same view.
        assertTrue(client.shouldOverrideUrlLoading(webView, Host.SITE.url + "about"));
        assertEquals(Host.SITE.url + "about", shadowOf(webView).getLastLoadedUrl());

        activity.onNavigationItemSelected(new RoboMenuItem(101));
        // Loading a post shows the progress view until onPageFinished swaps it back for the post
        // view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_progress).getVisibility());
        client.onPageFinished(webView, guid("quick-breakfasts"));
        assertEquals(View.GONE, activity.findViewById(R.id.login_progress).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_post).getVisibility());
    }
}
