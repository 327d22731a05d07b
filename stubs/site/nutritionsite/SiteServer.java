// Stand-in for the nutrition site, its API and its update server, which can't be had here: a small server on
// 127.0.0.1 with the users, their posts, recipes and meal generator entries and the published versions of site.json.
package nutritionsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class SiteServer {

    private static final String[] ENTRIES = {"posts", "recipes", "meal_generator"};

    public final String url;
    private final JSONObject data;

    public SiteServer(String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = form(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A"));
        String type = "application/json";
        String body;
        try {
            if (path.equals("/api/login")) {
                JSONObject user = user(form.get("userid"), form.get("email"));
                boolean device = !form.get("device_id").isEmpty() && !form.get("registration_number").isEmpty();
                body = user == null || !device ? refusal()
                        : success(entries(user).put("data", new JSONObject().put("data", user)));
            } else if (path.equals("/api/posts")) {
                JSONObject user = user(null, form.get("email"));
                body = user == null ? refusal() : success(entries(user));
            } else if (path.equals("/api/logout")) {
                body = new JSONObject().put("success", "true").toString();
            } else if (path.equals("/update")) {
                type = "text/plain";
                String name = exchange.getRequestURI().getQuery().replace("package=", "");
                body = String.valueOf(data.getJSONObject("versions").optInt(name));
            } else {
                type = "text/html";
                body = "<html><body>" + page(path.replace("/post/", "")) + "</body></html>";
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(Scanner body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : (body.hasNext() ? body.next() : "").split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return form;
    }

    // The user whose email (and ID, where one is given) match, or null
    private JSONObject user(String id, String email) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("user_email").equals(email) && (id == null || user.getString("ID").equals(id))) {
                return user;
            }
        }
        return null;
    }

    // The user's posts, recipes and meal generator entries, each with its page on this site as guid
    private JSONObject entries(JSONObject user) throws JSONException {
        JSONObject entries = new JSONObject();
        for (String name : ENTRIES) {
            JSONArray list = new JSONArray(user.getJSONArray(name).toString());
            for (int i = 0; i < list.length(); i++) {
                list.getJSONObject(i).put("guid", url + "post/" + list.getJSONObject(i).getString("post_name"));
            }
            entries.put(name, list);
        }
        return entries;
    }

    // The content of the entry with that name, else the home page
    private String page(String postName) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            for (String name : ENTRIES) {
                JSONArray list = users.getJSONObject(i).getJSONArray(name);
                for (int j = 0; j < list.length(); j++) {
                    if (list.getJSONObject(j).getString("post_name").equals(postName)) {
                        return list.getJSONObject(j).getString("post_content");
                    }
                }
            }
        }
        return "<h1>Nutrition</h1><p>Sign in to read your posts.</p>";
    }

    private static String success(JSONObject data) throws JSONException {
        return new JSONObject().put("success", "true").put("data", data).toString();
    }

    private static String refusal() throws JSONException {
        return new JSONObject().put("success", "false")
                .put("data", "No user of this site has that ID and email on a registered device.").toString();
    }
}
