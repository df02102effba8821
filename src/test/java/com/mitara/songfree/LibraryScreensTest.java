/*
 * Drives MainActivity's library features end to end. Videos are played through the same broadcast
 * that VideoAdapter sends; history, favourites and named playlists are built up and opened from
 * the More tab as VideoListFragment screens in the main frame. Helpers wait for each screen's load
 * to finish, check that the drawer is locked while a screen shows, and check that the back key or
 * the toolbar arrow removes the screen and unlocks the drawer. A second test follows the player's
 * heart tint and the add-to-playlist dialog through creating, listing and filling playlists.
 */
package com.mitara.songfree;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.mitara.songfree.model.VideoObject;
import com.mitara.songfree.player.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ApiEndpoints;
import unnamed.DefaultThemes;
import unnamed.PlaylistHelper;
import unnamed.VideoListFragment;

public class LibraryScreensTest extends AppTestSupport {

    /**
     * Three fixed ids; each video made from them is titled "Song " plus its id.
     */
    static final String[] IDS = {"kT3mLp9QwEr", "Zx8Nb2Vc5Lo", "Qa1Ws2Ed3Rf"};
    MainActivity main;
    PlayerService service;
    ArrayList<VideoObject> videos = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        // Saves the default theme before launch, so the accent colour compared later is known.
        new ApiEndpoints(androidx.test.core.app.ApplicationProvider.getApplicationContext()).setColorTheme(DefaultThemes.getDefault());
        main = startMain();
        // The tests read this service's videos field to check the play queue.
        service = Robolectric.buildService(PlayerService.class).create().get();
        for (String id : IDS) {
            VideoObject video = new VideoObject();
            video.setId(id);
            video.setTitle("Song " + id);
            videos.add(video);
        }
    }

    void play(int position) throws Exception {
        // Same action and extras as a VideoAdapter row tap, so the main screen plays the list from
        // position.
        main.sendBroadcast(new Intent("action.playmp3.tubefree.item.INTENT_ITEM_VIDEO_CLICKED_PLAY")
                .putParcelableArrayListExtra("videoLists", videos).putExtra("position", position));
        idle(50);
    }

    RecyclerView moreRows() throws Exception {
        main.moreTab.performClick();
        idle(100);
        // Rows as the tests index them: history, favourites, then one row per playlist.
        return main.moreFragment.recyclerView;
    }

    String row(RecyclerView list, int position, int id) {
        // position is a child index, which matches the adapter index only while the list is not
        // scrolled.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    List<String> open(int row, VideoListFragment[] shown) throws Exception {
        moreRows().getChildAt(row).performClick();
        idle(50);
        // The opened screen sits in frameMain; shown[0] hands it back to the test for later
        // checks.
        VideoListFragment fragment = (VideoListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frameMain);
        shown[0] = fragment;
        // Loaded once onPostExecute has cleared task and the view is on screen.
        waitFor(() -> fragment.task == null && fragment.getView().isShown());
        // The drawer stays locked closed while a list screen is open.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, main.drawerLayout.getDrawerLockMode(GravityCompat.START));
        return ids(fragment.adapter.getItems());
    }

    static List<String> ids(List<VideoObject> list) {
        List<String> ids = new ArrayList<>();
        for (VideoObject video : list) {
            ids.add(video.getId());
        }
        return ids;
    }

    void assertClosed(VideoListFragment fragment) throws Exception {
        idle(100);
        assertFalse(fragment.isAdded());
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.frameMain));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, main.drawerLayout.getDrawerLockMode(GravityCompat.START));
    }

    void backArrow(VideoListFragment fragment) {
        // The toolbar's navigation button is its ImageButton child; clicking it calls the screen's
        // close callback.
        for (int i = 0; i < fragment.toolbar.getChildCount(); i++) {
            if (fragment.toolbar.getChildAt(i) instanceof ImageButton) {
                fragment.toolbar.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void moreTabOpensHistoryFavoritesAndPlaylistOverTheTabs() throws Exception {
        // Playing 0 and then 2 makes history list IDS[2] before IDS[0], newest first, as the first
        // open asserts.
        play(0);
        play(2);
        main.findViewById(R.id.btn_close_player).performClick();
        PlaylistHelper.addToFavorites(main, videos.get(1));
        PlaylistHelper.addToPlaylist(main, "Road", videos.get(1));
        PlaylistHelper.addToPlaylist(main, "Road", videos.get(2));
        VideoListFragment[] shown = new VideoListFragment[1];

        assertEquals(Arrays.asList(IDS[2], IDS[0]), open(0, shown));
        assertTrue(shown[0] instanceof unnamed.HistoryFragment);
        assertEquals("History", shown[0].toolbar.getTitle().toString());
        // A full back key press, down then up, closes the screen just as the arrow does.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertClosed(shown[0]);

        assertEquals(Arrays.asList(IDS[1]), open(1, shown));
        assertTrue(shown[0] instanceof unnamed.FavoriteFragment);
        backArrow(shown[0]);
        assertClosed(shown[0]);

        assertEquals(Arrays.asList(IDS[1], IDS[2]), open(2, shown));
        assertEquals("Road", shown[0].toolbar.getTitle().toString());
        idle(100);
        // Tapping the second row plays IDS[2] with the playlist as the queue, and IDS[2] becomes
        // the newest history entry.
        shown[0].recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(50);
        assertEquals("Song " + IDS[2], main.settings.getPlayingTitle());
        assertEquals(Arrays.asList(IDS[1], IDS[2]), ids(service.videos));
        assertEquals(IDS[2], PlaylistHelper.getHistory(main).get(0).getId());
        backArrow(shown[0]);
        assertClosed(shown[0]);
    }

    void assertHeart(int color) {
        PorterDuffColorFilter filter = (PorterDuffColorFilter) main.addFavoriteButton.getColorFilter();
        // Compared as hex strings so a failure shows readable colours.
        assertEquals(Integer.toHexString(color), Integer.toHexString(filter.getColor()));
    }

    AlertDialog addToPlaylist() throws Exception {
        main.findViewById(R.id.btn_add_playlist_players).performClick();
        idle(50);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * android.R.id.edit is the name field of the create-playlist dialog, and the positive button
     * creates the playlist.
     */
    void create(AlertDialog dialog, String name) throws Exception {
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
    }

    @Test
    public void playerHeartAndAddToPlaylist() throws Exception {
        // Accent tint means favourited; the grey player icon colour means not.
        int accent = main.settings.getColorTheme().getAccentColor();
        int grey = main.getColor(R.color.player_icon_color);
        play(0);
        assertHeart(grey);
        main.findViewById(R.id.btn_add_favorite_player).performClick();
        idle(50);
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        assertHeart(accent);
        assertEquals(IDS[0], PlaylistHelper.getFavorites(main).get(0).getId());
        // Next and back show that the heart follows the favourite state of the current video.
        main.findViewById(R.id.btn_next).performClick();
        idle(50);
        assertHeart(grey);
        main.findViewById(R.id.btn_back).performClick();
        idle(50);
        assertHeart(accent);

        AlertDialog dialog = addToPlaylist();
        // With no playlists yet, the dialog lists none.
        assertEquals(0, dialog.getListView().getCount());
        create(dialog, "Road");
        assertFalse(dialog.isShowing());
        dialog = addToPlaylist();
        assertEquals("Road", dialog.getListView().getAdapter().getItem(0));
        create(dialog, "Gym");
        main.findViewById(R.id.btn_next).performClick();
        idle(50);
        // Item 0 is Road, so video 1 is added to it.
        addToPlaylist().getListView().performItemClick(null, 0, 0);
        assertEquals("Added to Road", ShadowToast.getTextOfLatestToast());

        RecyclerView rows = moreRows();
        // Four rows: history, favourites, Road and Gym.
        assertEquals(4, rows.getChildCount());
        // Road holds video 0 from its creation plus video 1; Gym holds only video 0 from its
        // creation, so its count reads "1 video" in the singular.
        String[] expected = {"Road", "2 videos", "Gym", "1 video"};
        for (int i = 0; i < 2; i++) {
            assertEquals(expected[i * 2], row(rows, i + 2, R.id.txt_name));
            assertEquals(expected[i * 2 + 1], row(rows, i + 2, R.id.txt_count));
        }
    }
}
