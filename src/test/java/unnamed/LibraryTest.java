/*
 * Exercises PlaylistHelper's local library (favorites, history, user playlists and the
 * add-to-playlist dialog) plus FavoriteChecker and the More tab's list, all against a plain
 * AppCompatActivity created for each test. Results are read back through the helper's own getters,
 * the toasts and broadcasts it sends, and the rows MoreFragment lays out.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mitara.songfree.R;
import com.mitara.songfree.model.MyPlayListObject;
import com.mitara.songfree.model.VideoObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Field initializers run for each test instance, so every test gets a freshly created and
     * resumed activity.
     */
    ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
    AppCompatActivity activity = controller.get();

    /**
     * Views are set above the int range at 12345678901, so the favorite test proves the stored
     * value survives as a long, together with the title and the duration.
     */
    static VideoObject video(String id) {
        VideoObject video = new VideoObject();
        video.setId(id);
        video.setTitle("Song " + id);
        video.setDuration(215);
        video.setViews(12345678901L);
        return video;
    }

    static List<String> ids(List<VideoObject> videos) {
        List<String> ids = new ArrayList<>();
        for (VideoObject video : videos) {
            ids.add(video.getId());
        }
        return ids;
    }

    /**
     * Returns the newest broadcast and throws if nothing has been sent yet.
     */
    Intent lastBroadcast() {
        List<Intent> intents = shadowOf(activity.getApplication()).getBroadcastIntents();
        return intents.get(intents.size() - 1);
    }

    /**
     * A hidden text view reads as "". That is how rows without a count, History and Favorites,
     * match the "" entries in the expected table.
     */
    String rowText(RecyclerView list, int position, int id) {
        TextView text = list.getChildAt(position).findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    @Test
    public void favoriteIsStoredOnceAndRefreshesThePlayer() {
        PlaylistHelper.addToFavorites(activity, video("a"));
        // The second add of the same id must not create a second entry.
        PlaylistHelper.addToFavorites(activity, video("a"));

        List<VideoObject> favorites = PlaylistHelper.getFavorites(activity);
        assertEquals(Arrays.asList("a"), ids(favorites));
        VideoObject stored = favorites.get(0);
        assertEquals("Song a 215 12345678901", stored.getTitle() + " " + stored.getDuration() + " " + stored.getViews());
        // FavoriteChecker reads the same store, so "a" counts and "b", never added, does not.
        assertTrue(new FavoriteChecker(activity).isFavorite("a"));
        assertFalse(new FavoriteChecker(activity).isFavorite("b"));
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        assertEquals("action.playmp3.tubefree.ACTION_REFRESH_FAVORITE", lastBroadcast().getAction());
    }

    @Test
    public void historyIsNewestFirstWithoutDuplicates() {
        // Re-adding "a" moves it to the front instead of repeating it, so a, b, c, a gives a, c,
        // b.
        for (String id : new String[]{"a", "b", "c", "a"}) {
            PlaylistHelper.addToHistory(activity, video(id));
        }
        assertEquals(Arrays.asList("a", "c", "b"), ids(PlaylistHelper.getHistory(activity)));
    }

    @Test
    public void addToPlaylistDialogRefusesEmptyNameThenAddsToNewAndExistingPlaylist() {
        PlaylistHelper.showAddToPlaylistDialog(activity, video("a"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing the positive button with the name field empty shows a toast, keeps the dialog
        // open and creates no playlist.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter a playlist name", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(PlaylistHelper.getMyPlaylists(activity).isEmpty());

        ((EditText) dialog.findViewById(android.R.id.edit)).setText(" Road trip ");
        // The name " Road trip " is trimmed before use, as the toast and the list item later show.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Added to Road trip", ShadowToast.getTextOfLatestToast());

        // picked from the list: b is added, a again is not duplicated
        for (String id : new String[]{"b", "a"}) {
            // Once a playlist exists, the dialog offers a list whose first item is that playlist.
            // Picking it adds "b"; picking it again for "a" finds "a" already there.
            PlaylistHelper.showAddToPlaylistDialog(activity, video(id));
            ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals("Road trip", list.getAdapter().getItem(0));
            list.performItemClick(null, 0, 0);
        }
        List<MyPlayListObject> playlists = PlaylistHelper.getMyPlaylists(activity);
        assertEquals(1, playlists.size());
        assertEquals(2, playlists.get(0).getVideoCount());
        // Videos come back in insertion order: "a" from the first add, then "b".
        assertEquals(Arrays.asList("a", "b"), ids(PlaylistHelper.getPlaylistVideos(activity, playlists.get(0).getId())));
    }

    @Test
    public void moreTabListsLibraryAndBroadcastsTaps() {
        PlaylistHelper.addToPlaylist(activity, "Chill", video("a"));
        PlaylistHelper.addToPlaylist(activity, "Chill", video("b"));
        PlaylistHelper.addToPlaylist(activity, "Rock", video("c"));
        MoreFragment fragment = new MoreFragment();
        // commitNow makes the fragment's view exist before recyclerView is read on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.recyclerView;
        // Measuring and laying out at 480 by 2000 px makes the RecyclerView create a row view for
        // each of the four items, so getChildAt can reach them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);

        assertEquals(4, list.getChildCount());
        // The table holds a name and a count for each row. The two fixed entries come first, then
        // each playlist, where a count of 1 uses the singular "video".
        String[] rows = {"History", "", "Favorites", "", "Chill", "2 videos", "Rock", "1 video"};
        for (int i = 0; i < 4; i++) {
            assertEquals(rows[i * 2], rowText(list, i, R.id.txt_name));
            assertEquals(rows[i * 2 + 1], rowText(list, i, R.id.txt_count));
        }

        String[] actions = {"INTENT_SHOW_HISTORY_FRAGMENT", "INTENT_SHOW_FAVORITE_FRAGMENT", "INTENT_GET_DETAIL_OF_PLAYLIST_VIDEO"};
        for (int i = 0; i < 3; i++) {
            // Rows 0 and 1 open history and favorites. Row 2, the first playlist, broadcasts its
            // details with the playlist attached.
            list.getChildAt(i).performClick();
            assertEquals(actions[i], lastBroadcast().getAction());
        }
        MyPlayListObject playlist = lastBroadcast().getParcelableExtra("playlistObject");
        assertEquals("Chill", playlist.getName());
        assertEquals(2, playlist.getVideoCount());

        // shown again: the new playlist appears
        PlaylistHelper.addToPlaylist(activity, "Jazz", video("d"));
        // Pausing and resuming makes the list reload, so the playlist added meanwhile appears: 2
        // fixed rows plus 3 playlists gives 5.
        controller.pause().resume();
        assertEquals(5, list.getAdapter().getItemCount());
    }
}
