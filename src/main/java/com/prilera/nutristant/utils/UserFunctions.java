/*
 * Sends requests to the site's API over HTTP. Each public call names an action and its form
 * fields, and one shared helper encodes the fields, posts them to the action's URL and parses the
 * whole reply as a JSON object. The one-argument logoutUser works on the device only, deleting the
 * stored user through DatabaseHandler.
 */
package com.prilera.nutristant.utils;

import android.content.Context;

import com.prilera.nutristant.PostsActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

// The site's API: each request posts its values as a form and gives back the site's JSON answer, or null
public class UserFunctions {

    public JSONObject loginUser(int userid, String email, String password, String deviceId, String registrationNumber) {
        return request("login", "userid", String.valueOf(userid), "email", email, "password", password,
                "device_id", deviceId, "registration_number", registrationNumber);
    }

    public JSONObject getUserPosts(String email) {
        return request("posts", "email", email);
    }

    public JSONObject logoutUser() {
        return request("logout");
    }

    // Signs out on the device: the stored user is deleted
    public void logoutUser(Context context) {
        new DatabaseHandler(context).deleteUser();
    }

    /**
     * params must alternate name and value; an odd count throws ArrayIndexOutOfBoundsException,
     * which the catch does not cover.
     */
    private JSONObject request(String action, String... params) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < params.length; i += 2) {
                String value = params[i + 1] == null ? "" : params[i + 1];
                form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(PostsActivity.POST_ROOT_URL + "api/" + action)
                    .openConnection();
            // Enabling output turns the request into a POST.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            try (InputStream in = connection.getInputStream()) {
                // The \A delimiter makes the whole reply one token. HTTP error statuses make
                // getInputStream throw IOException, so those replies, like replies that are not
                // JSON, return null.
                return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
