/*
 * Keeps the signed-in user and that user's posts in a local SQLite database with a login table and
 * a posts table. Each public method opens the database, does one insert, query or delete, and
 * closes it again, so the calls need no setup or order among themselves. Posts go in field by
 * field through addPost and come back as UserPost objects through one shared query, which serves
 * both the full list and the lookup by guid.
 */
package com.prilera.nutristant.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prilera.nutristant.PostsActivity;
import com.prilera.nutristant.entity.UserPost;

import java.util.ArrayList;
import java.util.HashMap;

// The signed-in user and the posts that the user may read
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "nutristant";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_LOGIN = "login";
    private static final String TABLE_POSTS = "posts";
    /**
     * Order matters here. addPost pairs these names with its arguments by index, and queryPosts
     * asks for the columns in this order and reads the cursor by position, so index 0 is post_id
     * and index 9 is post_category.
     */
    private static final String[] POST_COLUMNS = {"post_id", "post_author", "post_date", "post_title", "post_name",
            "post_modified", "guid", "comment_count", "post_content", "post_category"};

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_LOGIN + " (id INTEGER PRIMARY KEY, name TEXT, nicename TEXT, email TEXT,"
                + " uname TEXT, uid TEXT, created_at TEXT, password TEXT, serveruid TEXT)");
        // The posts table has no key, so adding the same post twice leaves two rows; a lookup by
        // guid then returns the first of them.
        db.execSQL("CREATE TABLE " + TABLE_POSTS + " (post_id INTEGER, post_author TEXT, post_date TEXT, post_title TEXT,"
                + " post_name TEXT, post_modified TEXT, guid TEXT, comment_count TEXT, post_content TEXT, post_category TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables, so the stored user and posts are lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGIN);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_POSTS);
        onCreate(db);
    }

    public void addUser(String name, String nicename, String email, String uname, String uid, String created_at,
                        String password, String serveruid) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("nicename", nicename);
        values.put("email", email);
        values.put("uname", uname);
        values.put("uid", uid);
        values.put("created_at", created_at);
        values.put("password", password);
        values.put("serveruid", serveruid);
        SQLiteDatabase db = getWritableDatabase();
        db.insert(TABLE_LOGIN, null, values);
        db.close();
    }

    // The stored user's columns by name; empty when no user is stored
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_LOGIN, null, null, null, null, null, null);
        // Only the first row is read. Every column, the integer id included, comes back as a
        // string keyed by its column name, for example uname or serveruid.
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                user.put(cursor.getColumnName(i), cursor.getString(i));
            }
        }
        cursor.close();
        db.close();
        return user;
    }

    public void deleteUser() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_LOGIN, null, null);
        db.close();
    }

    public void addPost(String id, String post_author, String post_date, String post_title, String post_name,
                        String post_modified, String guid, String comment_count, String post_content,
                        PostsActivity.Category category) {
        ContentValues values = new ContentValues();
        // The id must be numeric text; otherwise Integer.parseInt throws NumberFormatException
        // before anything is written.
        values.put("post_id", Integer.parseInt(id));
        String[] given = {id, post_author, post_date, post_title, post_name, post_modified, guid, comment_count,
                post_content, category.toString()};
        // Starts at 1 because post_id is already put as an integer. For example, i = 3 puts
        // post_title, and i = 9 puts the category's toString text as post_category.
        for (int i = 1; i < given.length; i++) {
            values.put(POST_COLUMNS[i], given[i]);
        }
        SQLiteDatabase db = getWritableDatabase();
        db.insert(TABLE_POSTS, null, values);
        db.close();
    }

    public ArrayList<UserPost> getUserPosts() {
        return queryPosts(null, null);
    }

    // The post whose guid is the url, or null
    public UserPost getUserPost(String url) {
        // The url is bound as an argument, so it is matched exactly as text.
        ArrayList<UserPost> posts = queryPosts("guid = ?", new String[]{url});
        return posts.isEmpty() ? null : posts.get(0);
    }

    public void deletePosts() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_POSTS, null, null);
        db.close();
    }

    private ArrayList<UserPost> queryPosts(String selection, String[] selectionArgs) {
        ArrayList<UserPost> posts = new ArrayList<UserPost>();
        SQLiteDatabase db = getReadableDatabase();
        // A null selection, as getUserPosts passes, returns every row, in no set order since no
        // ordering is given.
        Cursor c = db.query(TABLE_POSTS, POST_COLUMNS, selection, selectionArgs, null, null, null);
        while (c.moveToNext()) {
            posts.add(new UserPost(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                    c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9)));
        }
        c.close();
        db.close();
        return posts;
    }
}
