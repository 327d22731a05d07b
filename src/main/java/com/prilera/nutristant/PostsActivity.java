/*
 * Drives the app's main screen. On first launch it obtains the runtime permissions, makes the log
 * directory and asks for a date-based activation code, then shows a registration and version
 * dialog and builds the toolbar, a side drawer of stored posts grouped by category, and a WebView
 * showing the site. Posts live in a local database through DatabaseHandler. The login and refresh
 * tasks fetch them from the server through UserFunctions, rewrite the database and rebuild the
 * drawer with loadSideMenu. Pages in the WebView call back through a JavaScript bridge that acts
 * only while the current page's host matches the site root. isMenuClicked and pageUrl are shared
 * by the navigation handlers, the WebView client and the bridge.
 */
package com.prilera.nutristant;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.prilera.nutristant.entity.Group;
import com.prilera.nutristant.entity.UserPost;
import com.prilera.nutristant.utils.DatabaseHandler;
import com.prilera.nutristant.utils.UserFunctions;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity flow is onCreate, then permissions, then createDirectory, then codeValidation, then
 * showVersionInformation, then startApplication; no layout is set until the last step, so every
 * view field stays null before it.
 */
public class PostsActivity extends MainActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Site root, read from the nutristant.site system property with a fallback; the JavaScript
     * bridge compares page hosts against the current value of this field.
     */
    public static String POST_ROOT_URL = System.getProperty("nutristant.site", "http://nutrition-site.example/");
    public static String userName;
    private static String KEY_SUCCESS = "success";
    /**
     * Copied once at class initialisation, so a later reassignment of POST_ROOT_URL changes the
     * bridge's host check but not the page that is loaded as home.
     */
    private static String HOME_URL = POST_ROOT_URL;
    private static final int PERMISSION_REQUEST_CODE = 123;
    private WebView webView;
    /**
     * Volatile because it is written on the UI thread in onPageStarted and read by the JavaScript
     * bridge methods, which the WebView calls on its own thread.
     */
    private volatile String pageUrl = "";
    private ArrayList<UserPost> userPosts;
    private ExpandableListView ex_menu;
    private WebAppInterface webAppInterface;
    protected String version = "";
    /**
     * The enum names are stored with each post and matched by toString in loadSideMenu; HACKS
     * posts are shown under the "QQES" group.
     */
    public enum Category {MEAL_GENERATOR,RECIPE,HACKS}

    /**
     * Rebuilt on every loadSideMenu call; the child click listener indexes into this list, so it
     * must stay the same list the adapter was given.
     */
    private ArrayList<Group> groups = new ArrayList<Group>();
    //Check if user clicked on menu
    private boolean isMenuClicked = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any permission check; the version string is shown again in
        // showVersionInformation.
        version =  getVersionNumber();
        // Lets network and disk work run on the main thread, as the database and file calls in
        // this activity do.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // The setup chain starts here only when all seven permissions are already granted;
        // otherwise it resumes in onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(PostsActivity.this,Manifest.permission.READ_PHONE_STATE)
                ==PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(PostsActivity.this,Manifest.permission.INTERNET)
                ==PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(PostsActivity.this,Manifest.permission.ACCESS_NETWORK_STATE)
                ==PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(PostsActivity.this,Manifest.permission.ACCESS_WIFI_STATE)
                ==PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(PostsActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                ==PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(PostsActivity.this,Manifest.permission.ACCESS_FINE_LOCATION)
                ==PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(PostsActivity.this,Manifest.permission.READ_EXTERNAL_STORAGE)
                ==PackageManager.PERMISSION_GRANTED){
            createDirectory();
        }else{
            ActivityCompat.requestPermissions(PostsActivity.this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            }, PERMISSION_REQUEST_CODE);
        }

        // Built here so that the client exists before onStart, which the framework always calls
        // after onCreate, connects it.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    // Makes sure the log directory exists; exits the app if it can't be created
    protected void createDirectory(){
        // LOG_PATH comes from the parent activity; on success the flow moves on to the activation
        // check.
        File root = new File(LOG_PATH);

        boolean done = root.exists();
        if(!done){
            done = root.mkdirs();
            System.out.println(done);
        }

        if(done){
            codeValidation();
        }else{
            finish();
            System.exit(1);
        }
    }

    private void codeValidation(){
        // The nutristant.log file in internal storage marks the app as activated; if it exists,
        // the code prompt is skipped entirely.
        File file = getFilesDir();
        File rootf=new File(file,"nutristant.log");

        if(!rootf.exists()){
            final EditText input = new EditText(this);
            // The entry is masked as a password, while the format expected later is digits.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            final AlertDialog.Builder sayWindows = new  AlertDialog.Builder(this);
            sayWindows.setPositiveButton("ok", null);
            sayWindows .setNegativeButton("cancel", null);
            sayWindows.setTitle("Enter the code to activate!");
            sayWindows.setView(input);
            // The button listeners are attached in onShow through getButton, not in the builder;
            // this keeps the dialog open after an invalid entry instead of letting the default
            // click handler dismiss it.
            final AlertDialog mAlertDialog=sayWindows.create();
            mAlertDialog.setOnShowListener(new  DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Cancelling the activation ends the whole process, not just this activity.
                    Button n = mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    n.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                            System.exit(1);
                        }
                    });

                    Button b = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            String m_Text = input.getText().toString();
                            // Blank or whitespace-only input is rejected before any parsing and
                            // the field is cleared.
                            if(m_Text==null ||m_Text.trim().length()==0){
                                input.setText("");
                                Toast.makeText(PostsActivity.this,
                                        "Entry can't be empty and must be 10 digits." ,
                                        Toast.LENGTH_LONG).show();
                            }else{

                                // The code is read as month, day, two-digit year, hour and minute,
                                // but only the date part is compared, so any hour and minute are
                                // accepted when the first six digits match today's date in the
                                // device's time zone.
                                SimpleDateFormat sd=new SimpleDateFormat("MMddyyHHmm");
                                SimpleDateFormat sd2=new SimpleDateFormat("MMddyy");
                                try {
                                    Date inputDate =sd.parse(m_Text);
                                    Date registrationDate=new Date();
                                    // Both dates go through the same MMddyy formatter, so the
                                    // comparison is a string equality of day precision; a code
                                    // from yesterday fails and clears the input.
                                    if(sd2.format(inputDate).equals(sd2.format(registrationDate))){
                                        File filef = getFilesDir();
                                        // createCodeFile, from the parent activity, writes the
                                        // marker file; its result decides whether the dialog
                                        // closes or stays open with an error.
                                        boolean isCreated=createCodeFile(filef,inputDate);
                                        if(isCreated){
                                            mAlertDialog.dismiss();
                                            showVersionInformation();
                                        }else{
                                            Toast
                                                    .makeText(
                                                            PostsActivity.this,
                                                            "There is a problem in validating, please contact administrator!",
                                                            Toast.LENGTH_LONG)
                                                    .show();
                                            input.setText("");
                                        }

                                    }else{
                                        input.setText("");
                                        Toast
                                                .makeText(
                                                        PostsActivity.this,
                                                        "Entry can't be empty and must be 10 digits." ,
                                                        Toast.LENGTH_LONG)
                                                .show();



                                    }
                                } catch (ParseException e) {
                                    input.setText("");
                                    Toast
                                            .makeText(
                                                    PostsActivity.this,
                                                    "Entry can't be empty and must be 10 digits." ,
                                                    Toast.LENGTH_LONG)
                                            .show();
                                    e.printStackTrace();
                                }

                            }
                        }
                    });

                }
            });
            // Showing the dialog is the end of this path; startApplication runs later, from the OK
            // handler, by way of showVersionInformation.
            mAlertDialog.show();

        }else{
            showVersionInformation();

        }
    }

    private void showVersionInformation(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Falls back to the fixed "Nutristant" line when the registration number can't be read
        // from the marker file.
        String uid ="Nutristant\n";
        File file = getFilesDir();
        File rootf=new File(file,"nutristant.log");

        String julianDate;
        try {
            // getRegistrationNumber, from the parent activity, reads the value kept in the marker
            // file; it is shown on the first line of the message.
            julianDate = getRegistrationNumber(rootf.getAbsolutePath());
            uid=julianDate+"\n";
        } catch (IOException e) {
            e.printStackTrace();
        }

        String message=uid+getVersionNumber();

        builder.setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message)
                .setPositiveButton("Ok" , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        Dialog dialog=builder.create();
        dialog.show();
        // Runs right after show() rather than from the OK button, so the main screen is built
        // behind the dialog, and OK only closes it.
        startApplication();
    }

    @Override
    public void onBackPressed() {
        // Back is resolved in priority order: close an open drawer, reopen the drawer after a post
        // opened from the menu, step back in web history, and finally leave the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        }else if(isMenuClicked){
            drawer.openDrawer(Gravity.START);
            isMenuClicked=false;
        }else  if (webView.canGoBack()) {

            // Looks at the history entry one before the current index, the page goBack will show,
            // to decide whether that page is a stored post.
            WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();

            String historyUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1)
                    .getUrl();

            // If the previous page is a stored post, the flag is set, so the next back press
            // reopens the drawer instead of going further back.
            DatabaseHandler db = new DatabaseHandler(getApplicationContext());
            UserPost post = db.getUserPost(historyUrl);

            if (post != null) {
                isMenuClicked = true;
            } else {
                isMenuClicked = false;
            }

            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.posts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean handled = false;
        // Any menu item besides settings is treated as a possible post id and matched against the
        // posts loaded into the drawer.
        int id = item.getItemId();
        switch (item.getItemId())

        {
            case R.id.action_settings:
                // aua is a field of the parent activity; this item is used to start a manual
                // update check, not to show settings.
                aua.checkUpdatesManually();
                handled = true;
                break;
            default:
                // userPosts is filled only by loadSideMenu, so this loop needs startApplication to
                // have run; the first post whose id matches is opened and the search stops.
                for (UserPost userPost : userPosts) {
                    if (userPost.getPost_id() == id) {
                        openUserPost(userPost);
                        handled = true;
                        break;
                    }
                }

                // Falls back to the parent handler only when no post matched.
                handled = handled || super.onOptionsItemSelected(item);
        }
            return handled;
    }
    private void openUserPost(UserPost userPost) {
        // Marks the page as opened from the menu so that back reopens the drawer; the progress
        // indicator shown here is hidden again in onPageFinished.
        isMenuClicked = true;
        showProgress(true);
        // When offline, the cache mode is switched to cache-first and stays that way for later
        // loads too; only loadWebView sets LOAD_DEFAULT again.
        if(!isNetworkAvailable()){
                    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                }
        webView.loadUrl(userPost.getGuid());
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Unlike onOptionsItemSelected this loop doesn't stop at a match, so every post sharing
        // the id is loaded in turn and the last one wins.
        for (UserPost userPost : userPosts) {
            if (userPost.getPost_id() == id) {
                openUserPost(userPost);
            }
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer is closed whether or not any post matched, and the item is always reported as
        // handled.
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // Only the first two results decide; in the request order used in onCreate those
                // are the two external storage permissions, so the other five may be denied and
                // setup still continues.
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    createDirectory();
                }else{
                    Toast.makeText(PostsActivity.this,
                            "You havn't granted the permission for application to proceed." ,
                            Toast.LENGTH_LONG).show();
                    // The delay gives the toast time to appear before the activity finishes.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            finish();
                        }
                    }, 1500);
                }
                break;
        }
    }
    private void startApplication(){

        // Run first so the user name is set before the screen is built; the result is not used
        // here.
        checkIsLoggedIn();
        // The layout is set only now, after activation, so every findViewById in this activity
        // depends on this call having run.
        setContentView(R.layout.activity_posts);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Available soon...", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        // Refresh re-syncs the post list from the server for the stored user and then reloads the
        // current page if it still belongs to an accessible post.
        FloatingActionButton refesh = (FloatingActionButton) findViewById(R.id.refresh);
        refesh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    if (webView != null) {
                        String url = webView.getUrl();
                        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
                        HashMap<String, String> user = db.getUserDetails();
                        // A stored user name is required, but the request itself is keyed by the
                        // stored email address.
                        if (user != null && user.get("uname") != null) {
                            PostsTask mAuthTask = new PostsTask(user.get("email"), url);
                            mAuthTask.execute((Void) null);
                        } else {
                            Toast.makeText(getApplicationContext(), "You aren't authorized this device. Please contact administrator.", Toast.LENGTH_LONG).show();
                        }

                    }

                } else {
                    Toast.makeText(getApplicationContext(), "You are not connected to internet.", Toast.LENGTH_LONG).show();

                }
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // Must be assigned before loadSideMenu, which sets the adapter on it.
        ex_menu = (ExpandableListView) findViewById(R.id.ex_menu);

        loadSideMenu();
        // These two views are assigned before the WebView starts its first load, whose callbacks
        // toggle the progress display through showProgress.
        mAppView = findViewById(R.id.main_post);
        mProgressView = findViewById(R.id.login_progress);
        loadWebView();

        // Listeners are attached last, after loadSideMenu has filled groups.
        loadExpandableMenuEvents();

    }

    private void loadExpandableMenuEvents(){
        //Listview Group click listener
        ex_menu.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Returning false leaves group expand and collapse to the list's default
                // behaviour.
                return false;
            }
        });
        // Listview Group expanded listener
        ex_menu.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
            }
        });

        // Listview Group collasped listener
        ex_menu.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {

            }
        });

        // Listview on child click listener
        ex_menu.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // The group and child positions index straight into groups and each group's item
                // list, which is the data the adapter was built from.
                Group group = groups.get(groupPosition);
                UserPost userPost=group.getItems().get(childPosition);
                openUserPost(userPost);
                // Returning false leaves the click unconsumed after the post has been opened.
                return false;
            }
        });
    }

    public void loadSideMenu() {

        // Rereads every stored post from the database, so the menu always reflects the last login
        // or refresh sync.
        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
        userPosts = db.getUserPosts();

        groups = new ArrayList<Group>();


        //Create and load QQES Group
        Group g_qqes = new Group();
        g_qqes.setName("QQES");
        ArrayList<UserPost> a_qqes = new ArrayList<UserPost>();
        g_qqes.setItems(a_qqes);

        //Create and load Recipe Group
        Group g_recipe = new Group();
        g_recipe.setName("Recipes");
        ArrayList<UserPost> a_recipe = new ArrayList<UserPost>();
        g_recipe.setItems(a_recipe);

        //Create and load Meal Generator Group
        Group g_meal = new Group();
        g_meal.setName("Meal Generator");
        ArrayList<UserPost> a_meal = new ArrayList<UserPost>();
        g_meal.setItems(a_meal);


        // Fixed group order: index 0 is QQES, 1 is Recipes and 2 is Meal Generator; expandGroup(0)
        // and the child click lookup depend on this order.
        groups.add(g_qqes);
        groups.add(g_recipe);
        groups.add(g_meal);

        // Each post goes to at most one group by its stored category string; a post whose category
        // matches none of the three enum names is left out of the menu but still matched by id in
        // the options and navigation handlers.
        for (UserPost userPost : userPosts) {
            if (Category.HACKS.toString().equals(userPost.getPostCategory())) {
                a_qqes.add(userPost);
            } else if (Category.RECIPE.toString().equals(userPost.getPostCategory())) {
                a_recipe.add(userPost);
            } else if (Category.MEAL_GENERATOR.toString().equals(userPost.getPostCategory())) {
                a_meal.add(userPost);
            }
        }
        // Creating ExpandListAdapter object
        ExpandListAdapter ex_adp_qqes = new ExpandListAdapter(PostsActivity.this, groups);

        // Open the side menu after a short delay
        Handler handler = new Handler();
        // Each call schedules its own open, so a sync that reloads the menu opens the drawer again
        // five seconds later.
        handler.postDelayed(new Runnable() {
            public void run() {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.openDrawer(Gravity.START);
            }
        }, 5000);


        ex_menu.setAdapter(ex_adp_qqes);
        // Only the first group, QQES, starts expanded.
        ex_menu.expandGroup(0);
    }

    public boolean checkIsLoggedIn() {

        HashMap<String, String> user = new HashMap<String, String>();
        boolean isLoggedIn = false;
        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
        user = db.getUserDetails();
        // A user counts as logged in only when the stored details have a "uname" entry; the name
        // is then published in the parent's static field for other screens.
        if (user != null && user.get("uname") != null) {
            isLoggedIn = true;
            MainActivity.userName = user.get("uname");
        }
        return isLoggedIn;
    }

    private void loadWebView() {

        // Cookies are accepted so the site session survives between page loads in this WebView.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        webView = (WebView) findViewById(R.id.postView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setFocusable(false);
        webView.setFocusableInTouchMode(true);

        // Remote debugging of web content is turned on only for debuggable builds, and only on
        // KitKat or later, where the call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        webAppInterface = new WebAppInterface(this);
        // Pages call the bridge methods as window.nutristant_app; each method checks the page host
        // before acting.
        webView.addJavascriptInterface(webAppInterface, "nutristant_app");
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(new MyWebViewClient());
        // Routes page console output to the Android log under the "Nutristant" tag; returning true
        // marks the message as handled.
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("Nutristant", cm.message() + " : From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId());
                return true;
            }
        });

        // The app cache is kept in the app's cache directory and capped at 5 × 1024 × 1024 =
        // 5,242,880 bytes.
        webView.getSettings().setAppCacheMaxSize( 5 * 1024 * 1024 ); // 5MB
        webView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        webView.getSettings().setAllowFileAccess( true );
        webView.getSettings().setAppCacheEnabled( true );
        webView.getSettings().setJavaScriptEnabled( true );
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT );

        // Offline, cached copies are used first so that pages already visited can still open.
        if(!isNetworkAvailable()){
                    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                }
        webView.loadUrl(HOME_URL);
    }

    //Check for network
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A missing active network and a present but unconnected one both count as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private GoogleApiClient client;

    /**
     * Builds the same view action for both onStart and onStop, so the start and end calls describe
     * the same item.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Posts Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connects the client built in onCreate before reporting the page view.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        // Ends the view report before disconnecting, the reverse of onStart.
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }

    /**
     * Logs a user in on the server, then replaces the local user and posts with the response and
     * rebuilds the menu; a rejection logs out and ends the process.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, JSONObject> {

        private final String mEmail;
        private final String mPassword;
        private final int mUserid;

        /**
         * Password may be null, which is how the JavaScript bridge starts it; that null is later
         * stored with the user.
         */
        UserLoginTask(String email, String password, int userid) {
            mEmail = email;
            if (password != null)
                mPassword = password;
            else
                mPassword = null;

            if (userid != 0)
                mUserid = userid;
            else
                mUserid = 0;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // The registration number from the marker file is sent with the login; an empty string
            // is sent if it can't be read.
            File file = getFilesDir();
            File rootf=new File(file,"nutristant.log");
            String julianDate="";
            try {
                julianDate = getRegistrationNumber(rootf.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }

            UserFunctions userFunction = new UserFunctions();
            // getDeviceId_2 comes from the parent activity; the server call runs here, off the UI
            // thread.
            JSONObject json = userFunction.loginUser(mUserid, mEmail, mPassword,
                    getDeviceId_2(),
                    julianDate
                    );
            return json;
        }


        @Override
        protected void onPostExecute(JSONObject json) {
            // A null response only hides progress; no message is shown and nothing is stored.
            showProgress(false);

            if (json != null) {
                try {
                    if (json.getString(KEY_SUCCESS) != null) {
                        String res = json.getString(KEY_SUCCESS);
                        // Boolean.parseBoolean accepts only "true" in any letter case, so "true"
                        // takes the success path, while "1" or "yes" takes the rejection branch.
                        if (Boolean.parseBoolean(res)) {
                            DatabaseHandler db = new DatabaseHandler(getApplicationContext());
                            JSONObject json_data = json.getJSONObject("data");

                            if (json_data != null) {

                                // user successfully logged in
                                // Delete existing user
                                JSONObject json_user = json_data.getJSONObject("data");
                                // The user record sits two levels down, at data.data.data, below
                                // the object that also holds the post arrays.
                                JSONObject json_user_main = json_user.getJSONObject("data");
                                // Clears the locally stored user first so that addUser leaves only
                                // the account just returned.
                                UserFunctions logout = new UserFunctions();
                                logout.logoutUser(getApplicationContext());

                                // Store user details in SQLite Database
                                db.addUser(json_user_main.getString("display_name"), json_user_main.getString("user_nicename"), json_user_main.getString("user_email"),
                                        json_user_main.getString("user_login"), "", json_user_main.getString("user_registered"), mPassword, json_user_main.getString("ID"));

                                //Store User posts in sqlite db
                                JSONArray json_user_posts = json_data.getJSONArray("posts");
                                // All three arrays must be present, since getJSONArray throws and
                                // control jumps to the catch below; posts are stored only if their
                                // total is non-zero, e.g. 0 + 2 + 0 = 2 stores two recipes.
                                if (json_user_posts != null && json_user_posts.length()
                                        + json_data.getJSONArray("recipes").length()
                                        + json_data.getJSONArray("meal_generator").length() != 0) {

                                    // Each array is stored under its own category; the three loops
                                    // differ only in the source array and the Category passed.
                                    for (int i = 0; i < json_user_posts.length(); i++) {

                                        JSONObject post = json_user_posts.getJSONObject(i);
                                        if (post != null) {

                                            db.addPost(
                                                    post.getString("ID"),
                                                    post.getString("post_author"),
                                                    post.getString("post_date"),
                                                    post.getString("post_title"),
                                                    post.getString("post_name"),
                                                    post.getString("post_modified"),
                                                    post.getString("guid"),
                                                    post.getString("comment_count"),
                                                    post.getString("post_content"),
                                                    Category.HACKS
                                            );
                                        }
                                    }

                                    JSONArray json_recipe = json_data.getJSONArray("recipes");

                                    for (int i = 0; i < json_recipe.length(); i++) {

                                        JSONObject post = json_recipe.getJSONObject(i);
                                        if (post != null) {

                                            db.addPost(
                                                    post.getString("ID"),
                                                    post.getString("post_author"),
                                                    post.getString("post_date"),
                                                    post.getString("post_title"),
                                                    post.getString("post_name"),
                                                    post.getString("post_modified"),
                                                    post.getString("guid"),
                                                    post.getString("comment_count"),
                                                    post.getString("post_content"),
                                                    Category.RECIPE
                                            );
                                        }
                                    }

                                    JSONArray json_meal_generator = json_data.getJSONArray("meal_generator");

                                    for (int i = 0; i < json_meal_generator.length(); i++) {

                                        JSONObject post = json_meal_generator.getJSONObject(i);
                                        if (post != null) {

                                            db.addPost(
                                                    post.getString("ID"),
                                                    post.getString("post_author"),
                                                    post.getString("post_date"),
                                                    post.getString("post_title"),
                                                    post.getString("post_name"),
                                                    post.getString("post_modified"),
                                                    post.getString("guid"),
                                                    post.getString("comment_count"),
                                                    post.getString("post_content"),
                                                    Category.MEAL_GENERATOR
                                            );
                                        }
                                    }

                                    // Rebuilds the drawer from the database, which now holds only
                                    // the posts just stored.
                                    loadSideMenu();

                                } else {
                                    Toast.makeText(getApplicationContext(), "You do not have access to any post. Please contact administrator!", Toast.LENGTH_LONG).show();
                                }

                            }

                        } else {
                            // On rejection the logout task wipes local data and exits the process
                            // once the server logout returns.
                            Toast.makeText(PostsActivity.this, "You are not authorized to use this device. Please contact your administrator", Toast.LENGTH_LONG).show();
                            UserLogoutTask logout = new UserLogoutTask();
                            logout.execute();
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        protected void onCancelled() {
            showProgress(false);
        }
    }

    /**
     * Logs out on the server, then deletes the local user and posts and ends the process, whatever
     * the server answered.
     */
    public class UserLogoutTask extends AsyncTask<Void, Void, JSONObject> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            UserFunctions userFunction = new UserFunctions();
            JSONObject json = userFunction.logoutUser();
            return json;
        }


        @Override
        protected void onPostExecute(JSONObject json) {
            showProgress(false);
            // The local wipe happens after the server call, in onPostExecute, so it runs on the UI
            // thread even when the response is null.
            DatabaseHandler db = new DatabaseHandler(getApplicationContext());
            db.deleteUser();
            db.deletePosts();
            finish();
            // Ends the whole process with status 1 after finishing the activity, so the next
            // launch starts from onCreate again.
            System.exit(1);
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
        }
    }

    /**
     * Re-syncs the post list for a user, replacing all stored posts, and keeps showing the given
     * URL only if it still belongs to one of the returned posts.
     */
    public class PostsTask extends AsyncTask<Void, Void, JSONObject> {

        private final String mEmail;
        private final String url;


        PostsTask(String email, String url) {
            mEmail = email;
            this.url = url;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            UserFunctions userFunction = new UserFunctions();
            // The request is made by email only; the URL is used only after the response arrives.
            JSONObject json = userFunction.getUserPosts(mEmail);
            return json;
        }


        @Override
        protected void onPostExecute(JSONObject json) {
            showProgress(false);
            try {
                if (json != null) {
                    if (json.getString(KEY_SUCCESS) != null) {

                        String res = json.getString(KEY_SUCCESS);
                        if (Boolean.parseBoolean(res)) {
                            DatabaseHandler db = new DatabaseHandler(getApplicationContext());
                            // Stored posts are removed before the new ones are read, so a response
                            // that throws below leaves the database with no posts.
                            db.deletePosts();

                            JSONObject datObj = json.getJSONObject("data");

                            //Store User posts in sqlite db
                            JSONArray json_user_posts = datObj.getJSONArray("posts");
                            // Set when any returned post's slug appears in the current URL, for
                            // example url ".../green-salad/" and post_name "green-salad".
                            boolean urlExits = false;
                            // Same emptiness rule as in the login task: the three array lengths
                            // are summed and at least one post is needed.
                            if (json_user_posts != null && json_user_posts.length()
                                    + datObj.getJSONArray("recipes").length()
                                    + datObj.getJSONArray("meal_generator").length() != 0) {

                                for (int i = 0; i < json_user_posts.length(); i++) {

                                    JSONObject post = json_user_posts.getJSONObject(i);
                                    if (post != null) {

                                        db.addPost(
                                                post.getString("ID"),
                                                post.getString("post_author"),
                                                post.getString("post_date"),
                                                post.getString("post_title"),
                                                post.getString("post_name"),
                                                post.getString("post_modified"),
                                                post.getString("guid"),
                                                post.getString("comment_count"),
                                                post.getString("post_content"),
                                                Category.HACKS
                                        );

                                        // The match is a substring test on the whole URL, so a
                                        // short slug can also match a page of a longer one.
                                        if (url.contains(post.getString("post_name"))) {
                                            urlExits = true;
                                        }
                                    }
                                }

                                JSONArray json_recipe = datObj.getJSONArray("recipes");

                                for (int i = 0; i < json_recipe.length(); i++) {

                                    JSONObject post = json_recipe.getJSONObject(i);
                                    if (post != null) {

                                        db.addPost(
                                                post.getString("ID"),
                                                post.getString("post_author"),
                                                post.getString("post_date"),
                                                post.getString("post_title"),
                                                post.getString("post_name"),
                                                post.getString("post_modified"),
                                                post.getString("guid"),
                                                post.getString("comment_count"),
                                                post.getString("post_content"),
                                                Category.RECIPE
                                        );

                                        if (url.contains(post.getString("post_name"))) {
                                            urlExits = true;
                                        }
                                    }
                                }

                                JSONArray json_meal_generator = datObj.getJSONArray("meal_generator");

                                for (int i = 0; i < json_meal_generator.length(); i++) {

                                    JSONObject post = json_meal_generator.getJSONObject(i);
                                    if (post != null) {

                                        db.addPost(
                                                post.getString("ID"),
                                                post.getString("post_author"),
                                                post.getString("post_date"),
                                                post.getString("post_title"),
                                                post.getString("post_name"),
                                                post.getString("post_modified"),
                                                post.getString("guid"),
                                                post.getString("comment_count"),
                                                post.getString("post_content"),
                                                Category.MEAL_GENERATOR
                                        );

                                        if (url.contains(post.getString("post_name"))) {
                                            urlExits = true;
                                        }
                                    }
                                }

                                // Stays on the current page only when it still belongs to an
                                // accessible post; otherwise it goes home.
                                if (urlExits) {
                                    webView.loadUrl(url);
                                } else {
                                    webView.loadUrl(HOME_URL);
                                }

                                // Rebuilt after the page load has been started, so the drawer
                                // reflects the new posts and opens after its delay.
                                loadSideMenu();

                            } else {
                                Toast.makeText(getApplicationContext(), "You do not have access to any post. Please contact administrator!", Toast.LENGTH_LONG).show();
                                webView.loadUrl(HOME_URL);
                            }

                        } else {
                            // On rejection the server's "data" text is shown when present; every
                            // rejection path then logs out, which ends the process.
                            if (json.has("data")) {
                                String err_message = json.getString("data");

                                if (err_message != null) {
                                    Toast.makeText(getApplicationContext(), err_message, Toast.LENGTH_LONG).show();
                                    UserLogoutTask logout = new UserLogoutTask();
                                    logout.execute();
                                } else {
                                    Toast.makeText(getApplicationContext(), R.string.error_fail_login, Toast.LENGTH_LONG).show();
                                    UserLogoutTask logout = new UserLogoutTask();
                                    logout.execute();

                                }
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.error_fail_login, Toast.LENGTH_LONG).show();
                                UserLogoutTask logout = new UserLogoutTask();
                                logout.execute();
                            }
                        }
                    } else {

                        Toast.makeText(getApplicationContext(), R.string.error_fail_login, Toast.LENGTH_LONG).show();
                        UserLogoutTask logout = new UserLogoutTask();
                        logout.execute();
                    }
                } else {
                    // A null response, for example a failed request, only shows the error and
                    // keeps the user and posts, unlike the rejection paths above.
                    Toast.makeText(getApplicationContext(), R.string.error_fail_login, Toast.LENGTH_LONG).show();
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        @Override
        protected void onCancelled() {
            showProgress(false);
        }
    }

    /**
     * Keeps every navigation inside the WebView, records the page being loaded for the bridge's
     * host check, and hides progress when a page finishes.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Updated when each load starts, before page scripts run, so bridge calls from a page
            // see that page's URL.
            pageUrl = url;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A link that leads to a stored post counts as opened from the menu, so back reopens
            // the drawer; any other link clears the flag.
            DatabaseHandler db = new DatabaseHandler(getApplicationContext());
            UserPost post = db.getUserPost(url);
            db.getUserDetails();

            if (post != null) {
                isMenuClicked = true;
            } else {
                isMenuClicked = false;
            }

            try {
                view.loadUrl(url);
            } catch (Exception ex) {
            }
            // Returning true tells the WebView the load is already handled, since it was started
            // on the line above.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the progress that openUserPost shows, once the page is done.
            showProgress(false);
        }

    }

    /**
     * Methods exposed to page scripts as nutristant_app; each one checks the current page's host
     * first, so a page from another host gets "0" or no effect.
     */
    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        // Whether the page in the web view is on the site's own host
        private boolean isSitePage() {
            // Compares only hosts, so any path or scheme on the site's host passes; before any
            // page has started, pageUrl is empty, its host is null and the check fails.
            return Uri.parse(POST_ROOT_URL).getHost().equals(Uri.parse(pageUrl).getHost());
        }

        /**
         * Returns the stored server user id, or "0" if there is none or the page is not the site's
         */
        @JavascriptInterface
        public String get_c_u_i() {
            // Off-site pages get "0", the same value as when no server user id is stored.
            if (!isSitePage())
                return "0";

            DatabaseHandler db = new DatabaseHandler(getApplicationContext());
            // Reads the "serveruid" entry saved with the user at login; a missing entry is
            // reported as "0".
            String user_id = db.getUserDetails().get("serveruid");
            if (user_id == null) {
                user_id = "0";
            }
            return user_id;
        }

        @JavascriptInterface
        public void user_related_data(int userid, String email) {
            if (!isSitePage())
                return;
            // Local user and posts are wiped before the login is started, so a failed login leaves
            // nothing stored.
            cleanup_data();

            // Logs in by the page-supplied user id and email with no password; the task then
            // stores the returned user and posts and rebuilds the menu.
            UserLoginTask mAuthTask = new UserLoginTask(email, null, userid);
            mAuthTask.execute((Void) null);
        }

        @JavascriptInterface
        public void cleanup_data() {
            if (!isSitePage())
                return;
            DatabaseHandler db = new DatabaseHandler(getApplicationContext());
            // Deletes posts and then the user; the menu is not rebuilt here, so it keeps showing
            // the old posts until the next loadSideMenu.
            db.deletePosts();
            db.deleteUser();
        }
    }
}
