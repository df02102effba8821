/*
 * Tests the search tab, the top music list and the playlist detail against the stub server.
 * searchAction types a query, fires the IME search action and waits until the fragment's task is
 * null, which these tests take to mean loading has finished. Scrolling to the last loaded row is
 * expected to fetch one more page. Row taps are checked through the last broadcast the app sent
 * and the state that follows it.
 */
package com.mitara.songfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.mitara.songfree.model.PlaylistObject;
import com.mitara.songfree.model.VideoObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import unnamed.VideoListFragment;

public class SearchTest extends AppTestSupport {

    /**
     * The five ids of the first page for "love", in ids() format; the first playlist's first page
     * returns the same five.
     */
    static final String LOVE = "kT3mLp9QwEr Zx8Nb2Vc5Lo Qa1Ws2Ed3Rf Lv7_Dy4Ok-Q Rm3Lv8At6Ar";

    MainActivity main;

    /**
     * Ids joined by single spaces with no leading or trailing space; an empty list gives "".
     */
    static String ids(List<VideoObject> videos) {
        StringBuilder ids = new StringBuilder();
        for (VideoObject video : videos) {
            ids.append(ids.length() > 0 ? " " : "").append(video.getId());
        }
        return ids.toString();
    }

    void type(String text) {
        main.searchEditText.requestFocus();
        main.searchEditText.setText(text);
    }

    void searchAction(String text) throws Exception {
        type(text);
        main.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitLoaded(main.searchFragment);
    }

    static void waitLoaded(VideoListFragment fragment) throws Exception {
        waitFor(() -> fragment.task == null);
    }

    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Latest broadcast sent; throws IndexOutOfBoundsException if none was sent.
     */
    Intent lastBroadcast() {
        List<Intent> intents = shadowOf(main.getApplication()).getBroadcastIntents();
        return intents.get(intents.size() - 1);
    }

    @Test
    public void suggestionTapAndSearchActionListVideosAndScrollLoadsNextPage() throws Exception {
        main = startMain();
        main.searchTab.performClick();
        type("love");
        // Typing alone loads suggestions; five are expected for "love".
        waitFor(() -> main.suggestionAdapter.getItemCount() == 5);
        idle(50);
        assertEquals("lovely day (official video)", text(row(main.suggestionsList, 3), R.id.txt_title));

        // Tapping a suggestion searches its full text, puts that text in the box and empties the
        // suggestions.
        row(main.suggestionsList, 3).performClick();
        waitLoaded(main.searchFragment);
        assertEquals("Lv7_Dy4Ok-Q", ids(main.searchFragment.adapter.getItems()));
        assertEquals("lovely day (official video)", main.searchEditText.getText().toString());
        assertEquals(0, main.suggestionAdapter.getItemCount());

        searchAction("love");
        assertEquals(LOVE, ids(main.searchFragment.adapter.getItems()));
        // Scrolling to the last of five rows loads the next page, which adds one id.
        main.searchFragment.recyclerView.scrollToPosition(4);
        waitFor(() -> main.searchFragment.adapter.getItemCount() == 6);
        assertEquals(LOVE + " Jz5Cf2Sm9Bt", ids(main.searchFragment.adapter.getItems()));
    }

    @Test
    public void noMatchEmptyQueryClearAndBackArrow() throws Exception {
        main = startMain();
        main.searchTab.performClick();
        searchAction("zzqx");
        assertEquals(0, main.searchFragment.adapter.getItemCount());
        // A query with no match shows an empty list and the empty text.
        assertEquals(View.VISIBLE, main.searchFragment.emptyText.getVisibility());

        // An empty query is not searched; a toast asks for a keyword instead.
        type("");
        main.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Please enter a keyword to search!", ShadowToast.getTextOfLatestToast());

        // Both the clear button and the left arrow must empty the results and the box; each round
        // searches again first, and the 400 ms idle gives the button time to show.
        for (View button : new View[]{main.clearButton, main.leftActionButton}) {
            searchAction("love");
            assertEquals(5, main.searchFragment.adapter.getItemCount());
            idle(400);
            assertEquals(View.VISIBLE, button.getVisibility());
            button.performClick();
            idle(50);
            assertEquals(0, main.searchFragment.adapter.getItemCount());
            assertEquals("", main.searchEditText.getText().toString());
        }
    }

    @Test
    public void topMusicOpensPlaylistDetailAndClosesIt() throws Exception {
        main = startMain();
        waitFor(() -> main.topMusicFragment.task == null);
        RecyclerView list = main.topMusicFragment.getView().findViewById(R.id.recycler_view);
        assertEquals(5, main.topMusicFragment.playlists.size());
        idle(50);
        assertEquals("Love Songs Collection", text(row(list, 0), R.id.txt_title));
        // The row shows the playlist's video count.
        assertEquals("7 videos", text(row(list, 0), R.id.txt_views));
        list.scrollToPosition(4);
        // Scrolling to the fifth row loads a sixth playlist.
        waitFor(() -> main.topMusicFragment.playlists.size() == 6);
        assertEquals("Folk and Acoustic", main.topMusicFragment.playlists.get(5).getTitle());
        list.scrollToPosition(0);
        idle(50);

        // Opens the same playlist twice, closing it first with the toolbar's navigation button and
        // then with the back key; both must empty frameMain.
        for (int i = 0; i < 2; i++) {
            row(list, 0).performClick();
            // The row click broadcasts the detail request carrying the playlist object; the
            // activity then puts the detail fragment in frameMain.
            Intent sent = lastBroadcast();
            assertEquals("INTENT_GET_DETAIL_FOR_PLAYLIST_BY_ID", sent.getAction());
            assertEquals("PLr9kQ2xLoV3sT7uWbN5mC8dE1fG4hJ6pA", ((PlaylistObject) sent.getParcelableExtra("playlistObject")).getId());
            idle(50);
            assertSame(main.playlistFragment, main.getSupportFragmentManager().findFragmentById(R.id.frameMain));
            assertEquals("Love Songs Collection", main.playlistFragment.toolbar.getTitle());
            waitLoaded(main.playlistFragment);
            assertEquals(LOVE, ids(main.playlistFragment.adapter.getItems()));
            main.playlistFragment.recyclerView.scrollToPosition(4);
            // The playlist has seven videos: five on the first page, and scrolling loads the rest.
            waitFor(() -> main.playlistFragment.adapter.getItemCount() == 7);

            if (i == 0) {
                Toolbar toolbar = main.playlistFragment.toolbar;
                for (int c = 0; c < toolbar.getChildCount(); c++) {
                    if (toolbar.getChildAt(c) instanceof ImageButton) {
                        toolbar.getChildAt(c).performClick();
                    }
                }
            } else {
                // Back is sent as a down/up key pair through dispatchKeyEvent rather than by
                // calling onBackPressed.
                main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
            idle(50);
            assertNull(main.getSupportFragmentManager().findFragmentById(R.id.frameMain));
        }
    }

    @Test
    public void videoRowShowsDetailsPlaysAndOffersPlaylists() throws Exception {
        main = startMain();
        main.searchTab.performClick();
        searchAction("love");
        idle(50);
        RecyclerView list = main.searchFragment.recyclerView;
        View first = row(list, 0);
        assertEquals("Endless Love - Acoustic Cover", text(first, R.id.txt_title));
        assertEquals("Mia Harper", text(first, R.id.txt_user));
        assertEquals("04:12", text(first, R.id.txt_duration));
        assertEquals("1234567 views", text(first, R.id.txt_views));
        int[] rowAt = new int[2], barAt = new int[2];
        first.getLocationOnScreen(rowAt);
        main.floatingSearchView.getLocationOnScreen(barAt);
        // The first row must sit fully below the floating search bar: its top y is at least the
        // bar's top plus its height.
        assertTrue(rowAt[1] >= barAt[1] + main.floatingSearchView.getHeight());

        // Tapping row 1 broadcasts the whole list with position 1, and the list saved as playing
        // matches what was sent.
        row(list, 1).performClick();
        Intent play = lastBroadcast();
        assertEquals("action.playmp3.tubefree.item.INTENT_ITEM_VIDEO_CLICKED_PLAY", play.getAction());
        assertEquals(1, play.getIntExtra("position", -1));
        List<VideoObject> sent = play.getParcelableArrayListExtra("videoLists");
        assertEquals(LOVE, ids(sent));
        idle(50);
        assertEquals(LOVE, ids(main.settings.getPlayingList()));

        // a device hands the receiver the activity; Robolectric its unthemed base context
        main.getBaseContext().setTheme(R.style.AppTheme);
        // The add button broadcasts its own row's video, and the dialog that follows carries the
        // Add to playlist title.
        first.findViewById(R.id.btn_add_playlist).performClick();
        Intent add = lastBroadcast();
        assertEquals("action.playmp3.tubefree.INTENT_SHOW_DIALOG_ADD_PLAYLIST", add.getAction());
        assertEquals("kT3mLp9QwEr", ((VideoObject) add.getParcelableExtra("videoObject")).getId());
        idle(50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Add to playlist", text(dialog.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
    }
}
