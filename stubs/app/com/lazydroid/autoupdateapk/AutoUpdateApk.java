// Stand-in for the AutoUpdateApk update client, which no registry here serves: it asks the update server that the
// system property autoupdateapk.server names for the newest version code of this package and tells the user.
package com.lazydroid.autoupdateapk;

import android.content.Context;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class AutoUpdateApk {

    private final Context context;

    public AutoUpdateApk(Context context) {
        this.context = context;
    }

    public void checkUpdatesManually() {
        String message;
        try {
            String name = context.getPackageName();
            int installed = context.getPackageManager().getPackageInfo(name, 0).versionCode;
            URL url = new URL(System.getProperty("autoupdateapk.server") + "update?package=" + name);
            try (InputStream in = url.openStream()) {
                int newest = new Scanner(in).nextInt();
                message = newest > installed ? "A new version is available." : "You have the latest version.";
            }
        } catch (Exception e) {
            message = "Could not check for updates.";
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
