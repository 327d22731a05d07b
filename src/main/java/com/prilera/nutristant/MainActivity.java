package com.prilera.nutristant;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lazydroid.autoupdateapk.AutoUpdateApk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

// The base of the app's screens: log folder, activation code file, version, device id, progress and updates
public class MainActivity extends AppCompatActivity {

    public static String userName;
    protected String LOG_PATH;
    protected View mAppView;
    protected View mProgressView;
    protected AutoUpdateApk aua;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG_PATH = getExternalFilesDir(null) + "/logs";
        aua = new AutoUpdateApk(getApplicationContext());
    }

    // Shows the progress in place of the app's view, or the view again
    protected void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mAppView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    protected String getVersionNumber() {
        try {
            return "Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // Stores the registration number, the Julian date (year, day of the year) and time of the activation
    protected boolean createCodeFile(File dir, Date date) {
        try (FileWriter writer = new FileWriter(new File(dir, "nutristant.log"))) {
            writer.write(new SimpleDateFormat("yyDDDHHmm").format(date));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    protected String getRegistrationNumber(String path) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return reader.readLine();
        }
    }

    protected String getDeviceId_2() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
