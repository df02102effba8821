/*
 * A SQLiteOpenHelper whose static methods each open a fresh helper, perform one operation on the
 * writable database and close it, so callers pass only a Context. Favorites, history and playlist
 * entries share one seven-column video layout: toValues writes it and queryVideos reads it back.
 * Playlists themselves live in their own table, keyed by a unique name. Adds rely on insert
 * conflict policies instead of existence checks. Several methods also show a Toast or send a
 * broadcast, so they expect a thread with a Looper, such as the main thread.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.mitara.songfree.model.MyPlayListObject;
import com.mitara.songfree.model.VideoObject;

import java.util.ArrayList;

// The library: favorites, history and my playlists, in one SQLite database
public class PlaylistHelper extends SQLiteOpenHelper {

    /**
     * The column list shared by the three video tables. Its names must match those that toValues
     * writes and queryVideos reads, so renaming a column means changing all three places.
     */
    private static final String VIDEO_COLUMNS = "video_id TEXT, title TEXT, user TEXT, image TEXT, date TEXT, duration INTEGER, views INTEGER";

    public PlaylistHelper(Context context) {
        // The application context is used so the helper never holds an Activity.
        super(context.getApplicationContext(), "library.db", null, 1);
    }

    /**
     * onCreate runs only when the database file does not yet exist. Schema edits reach existing
     * installs only through a higher version number passed to the constructor, handled in
     * onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // unique keys keep out duplicates; REPLACE in history re-inserts a video with a newer _id
        db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + VIDEO_COLUMNS + ", UNIQUE (video_id))");
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + VIDEO_COLUMNS + ", UNIQUE (video_id))");
        // name is UNIQUE, which lets addToPlaylist insert by name with CONFLICT_IGNORE and then
        // look the id up. Two playlists never share a name.
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        // The composite key lets one video appear in several playlists, but only once in each.
        db.execSQL("CREATE TABLE playlist_videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, "
                + VIDEO_COLUMNS + ", UNIQUE (playlist_id, video_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static SQLiteDatabase open(Context context) {
        // Each call builds a new helper. The caller closes the returned database once its single
        // operation is done.
        return new PlaylistHelper(context).getWritableDatabase();
    }

    /**
     * duration and views are stored in INTEGER columns. video_id is the value the UNIQUE
     * constraints test.
     */
    private static ContentValues toValues(VideoObject video) {
        ContentValues values = new ContentValues();
        values.put("video_id", video.getId());
        values.put("title", video.getTitle());
        values.put("user", video.getUser());
        values.put("image", video.getImage());
        values.put("date", video.getDate());
        values.put("duration", video.getDuration());
        values.put("views", video.getViews());
        return values;
    }

    /**
     * Loads every matching row on the calling thread. Columns are found by name, so SELECT * works
     * whatever the column order, but any table queried must contain all seven video columns.
     */
    private static ArrayList<VideoObject> queryVideos(Context context, String sql, String... args) {
        SQLiteDatabase db = open(context);
        Cursor cursor = db.rawQuery(sql, args);
        ArrayList<VideoObject> videos = new ArrayList<>();
        while (cursor.moveToNext()) {
            VideoObject video = new VideoObject();
            video.setId(cursor.getString(cursor.getColumnIndexOrThrow("video_id")));
            video.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            video.setUser(cursor.getString(cursor.getColumnIndexOrThrow("user")));
            video.setImage(cursor.getString(cursor.getColumnIndexOrThrow("image")));
            video.setDate(cursor.getString(cursor.getColumnIndexOrThrow("date")));
            video.setDuration(cursor.getInt(cursor.getColumnIndexOrThrow("duration")));
            video.setViews(cursor.getLong(cursor.getColumnIndexOrThrow("views")));
            videos.add(video);
        }
        cursor.close();
        db.close();
        return videos;
    }

    public static void addToFavorites(Context context, VideoObject video) {
        SQLiteDatabase db = open(context);
        // CONFLICT_IGNORE makes re-adding an existing favorite a no-op, but the toast and
        // broadcast below still fire.
        db.insertWithOnConflict("favorites", null, toValues(video), SQLiteDatabase.CONFLICT_IGNORE);
        db.close();
        Toast.makeText(context, "Added to favorites", Toast.LENGTH_SHORT).show();
        context.sendBroadcast(new Intent("action.playmp3.tubefree.ACTION_REFRESH_FAVORITE"));
    }

    public static boolean isFavorite(Context context, String id) {
        SQLiteDatabase db = open(context);
        // Counts matching rows instead of loading them; the UNIQUE key keeps the count at 0 or 1.
        long count = DatabaseUtils.queryNumEntries(db, "favorites", "video_id = ?", new String[]{id});
        db.close();
        return count > 0;
    }

    public static ArrayList<VideoObject> getFavorites(Context context) {
        // Ordered by ascending _id, so the earliest favorite comes first.
        return queryVideos(context, "SELECT * FROM favorites ORDER BY _id");
    }

    // moves the video to the top of history
    public static void addToHistory(Context context, VideoObject video) {
        SQLiteDatabase db = open(context);
        // CONFLICT_REPLACE deletes the old row and inserts a new one with a fresh AUTOINCREMENT
        // _id. For example, replaying a video stored at _id 3 when the highest _id is 9 gives it
        // _id 10.
        db.insertWithOnConflict("history", null, toValues(video), SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    // newest first
    public static ArrayList<VideoObject> getHistory(Context context) {
        return queryVideos(context, "SELECT * FROM history ORDER BY _id DESC");
    }

    public static ArrayList<MyPlayListObject> getMyPlaylists(Context context) {
        SQLiteDatabase db = open(context);
        // LEFT JOIN keeps playlists that have no videos. COUNT(v._id) skips the NULLs from
        // unmatched rows, so an empty playlist reports 0, not 1.
        Cursor cursor = db.rawQuery("SELECT p._id, p.name, COUNT(v._id) FROM playlists p LEFT JOIN playlist_videos v"
                + " ON v.playlist_id = p._id GROUP BY p._id ORDER BY p._id", null);
        ArrayList<MyPlayListObject> playlists = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Columns are read by position in the SELECT list: 0 is the id, 1 the name, 2 the
            // count.
            playlists.add(new MyPlayListObject(cursor.getLong(0), cursor.getString(1), cursor.getInt(2)));
        }
        cursor.close();
        db.close();
        return playlists;
    }

    public static ArrayList<VideoObject> getPlaylistVideos(Context context, long playlistId) {
        // The id is bound as text. Because playlist_id has INTEGER affinity, SQLite compares the
        // bound value as a number.
        return queryVideos(context, "SELECT * FROM playlist_videos WHERE playlist_id = ? ORDER BY _id", String.valueOf(playlistId));
    }

    // adds the video to the playlist of that name, creating the playlist if there is none
    public static void addToPlaylist(Context context, String name, VideoObject video) {
        SQLiteDatabase db = open(context);
        ContentValues values = new ContentValues();
        values.put("name", name);
        // Ignored when the name already exists, which makes this an insert-if-missing. The query
        // below then finds the id in either case.
        db.insertWithOnConflict("playlists", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        values = toValues(video);
        // longForQuery returns the first column of the first row, which is the named playlist's
        // _id.
        values.put("playlist_id", DatabaseUtils.longForQuery(db, "SELECT _id FROM playlists WHERE name = ?", new String[]{name}));
        // Ignored if the video is already in that playlist, yet the toast below still reports it
        // as added.
        db.insertWithOnConflict("playlist_videos", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        db.close();
        Toast.makeText(context, "Added to " + name, Toast.LENGTH_SHORT).show();
    }

    // my playlists to pick from, and a name field with a Create button for a new one
    public static void showAddToPlaylistDialog(final Context context, final VideoObject video) {
        // Loaded synchronously before the dialog is built. The list is kept so a clicked index
        // maps back to its playlist.
        final ArrayList<MyPlayListObject> playlists = getMyPlaylists(context);
        // names[i] lines up with playlists.get(i), so the "which" index from an item click selects
        // the same playlist.
        String[] names = new String[playlists.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = playlists.get(i).getName();
        }
        final EditText nameInput = new EditText(context);
        nameInput.setId(android.R.id.edit);
        nameInput.setHint("New playlist name");
        nameInput.setSingleLine(true);
        // The existing playlists and the name field share one dialog. The Create button gets a
        // null listener here and is wired up after show().
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Add to playlist")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking a list item also dismisses the dialog, as AlertDialog does for
                        // setItems.
                        addToPlaylist(context, playlists.get(which).getName(), video);
                    }
                })
                .setView(nameInput)
                .setPositiveButton("Create", null)
                .create();
        // getButton returns null until the dialog has been shown, so show() must come first.
        dialog.show();
        // set after show() so that an empty name leaves the dialog open
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a name of only spaces counts as empty. For example, "  Road trip "
                // is stored as "Road trip".
                String name = nameInput.getText().toString().trim();
                if (name.isEmpty()) {
                    Toast.makeText(context, "Please enter a playlist name", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A name that already exists adds the video to that playlist rather than creating
                // a second one, because the name column is UNIQUE.
                addToPlaylist(context, name, video);
                dialog.dismiss();
            }
        });
    }
}
