/*
 * Tests the slide-up player panel against a PlayerService that the test creates itself. play()
 * broadcasts a three-row queue, then calls the service bridge's onReady and onState(1) and settles
 * the panel; later bridge calls feed in time, buffer and state updates. Button effects are read
 * back from the last JavaScript evaluated on the service's web view and from the playing title
 * kept in settings. The last test drags ServiceFloating's floating view onto its bottom dismiss
 * area.
 */
package com.mitara.songfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitara.songfree.model.VideoObject;
import com.mitara.songfree.player.PlayerService;
import com.mitara.songfree.player.ServiceFloating;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;


public class PlayerPanelTest extends AppTestSupport {

    /**
     * Each row is id, title, artist, so ROWS[r][1] is a title and ROWS[r][2] an artist.
     */
    static final String[][] ROWS = {{"kT3mLp9QwEr", "Endless Love", "Mia Harper"},
            {"Zx8Nb2Vc5Lo", "Love Story", "Calm Keys"}, {"Qa1Ws2Ed3Rf", "Love and Loss", "String Hearts"}};
    MainActivity main;
    PlayerService service;

    @Before
    public void launch() throws Exception {
        main = startMain();
        service = Robolectric.buildService(PlayerService.class).create().get();
    }

    void play(int position) throws Exception {
        ArrayList<VideoObject> videos = new ArrayList<>();
        for (String[] row : ROWS) {
            VideoObject video = new VideoObject();
            video.setId(row[0]);
            video.setTitle(row[1]);
            video.setUser(row[2]);
            videos.add(video);
        }
        main.sendBroadcast(new Intent("action.playmp3.tubefree.item.INTENT_ITEM_VIDEO_CLICKED_PLAY")
                .putParcelableArrayListExtra("videoLists", videos).putExtra("position", position));
        // State 1 shows the pause icon below and state 2 the play icon, so 1 is treated as playing
        // and 2 as paused.
        service.bridge.onReady();
        service.bridge.onState(1);
        settle(main.slidingLayout);
    }

    void click(int id) throws Exception {
        main.findViewById(id).performClick();
        idle(50);
    }

    int icon(ImageView view) {
        // Drawable resource id the image was created from, so icons can be compared against
        // R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * The expanded panel's button and the header button must show the same icon.
     */
    void assertPlayIcons(int id) {
        assertEquals(id, icon(main.playPauseButton));
        assertEquals(id, icon(main.headerPlayButton));
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    String title() {
        return main.settings.getPlayingTitle();
    }

    PanelState panel() {
        return main.slidingLayout.getPanelState();
    }

    /**
     * Each control click is expected to become exactly this string.
     */
    String js() {
        return shadowOf(service.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void playingShowsPanelAndFollowsThePage() throws Exception {
        assertEquals(PanelState.HIDDEN, panel());
        play(1);
        assertEquals(PanelState.COLLAPSED, panel());
        // Title and artist appear in both the header and the expanded view; joining the two checks
        // both at once.
        assertEquals(ROWS[1][1] + ROWS[1][1], text(main.playerTrackName) + text(main.nameText));
        assertEquals(ROWS[1][2] + ROWS[1][2], text(main.playerArtistName) + text(main.artistText));
        assertPlayIcons(R.drawable.ic_pause);

        service.bridge.onTime(42.7, 3725);
        service.bridge.onBuffer(0.5);
        idle(50);
        // With onTime(42.7, 3725) and buffer 0.5, max is 3725, progress is 42 truncated, and
        // secondary is 3725*0.5=1862.5 truncated to 1862.
        assertEquals("3725 42 1862", main.seekBar.getMax() + " " + main.seekBar.getProgress() + " " + main.seekBar.getSecondaryProgress());
        // 42 s shows as 00:42, and 3725 s is 1 h 2 min 5 s, shown as 1:02:05.
        assertEquals("00:42 1:02:05", text(main.currentTimeText) + " " + text(main.totalTimeText));
        service.bridge.onState(2);
        idle(50);
        assertPlayIcons(R.drawable.ic_play);
        click(R.id.btn_next);
        assertEquals(ROWS[2][1], text(main.playerTrackName));
        // Moving to the next row resets progress, buffer and current time to zero.
        assertEquals(0, main.seekBar.getProgress() + main.seekBar.getSecondaryProgress());
        assertEquals("00:00", text(main.currentTimeText));
    }

    @Test
    public void panelButtonsReachTheService() throws Exception {
        play(0);
        click(R.id.btn_play_pause);
        // While playing, the button sends pauseVideo; after onState(2) the header button sends
        // playVideo.
        assertEquals("pauseVideo()", js());
        service.bridge.onState(2);
        click(R.id.layout_btn_play_header);
        assertEquals("playVideo()", js());
        click(R.id.btn_next);
        assertEquals(ROWS[1][1], title());
        click(R.id.btn_back);
        assertEquals(ROWS[0][1], title());

        // Simulates a drag ending at 100 of 300, which is sent as seekTo(100) and shown as 01:40.
        main.seekBar.setMax(300);
        main.seekBar.setProgress(100);
        main.onStopTrackingTouch(main.seekBar);
        idle(50);
        assertEquals("seekTo(100)", js());
        assertEquals("01:40", text(main.currentTimeText));

        // Repeat cycles through three states: repeat one, where next stays on row 0; repeat all,
        // where back from row 0 wraps to row 2; and off.
        click(R.id.btn_repeat);
        assertEquals(R.drawable.ic_repeat_selected_one, icon(main.repeatButton));
        click(R.id.btn_next);
        assertEquals(ROWS[0][1], title());
        click(R.id.btn_repeat);
        assertEquals(R.drawable.ic_repeat_selected, icon(main.repeatButton));
        click(R.id.btn_back);
        assertEquals(ROWS[2][1], title());
        click(R.id.btn_repeat);
        assertEquals(R.drawable.ic_repeat, icon(main.repeatButton));
        click(R.id.btn_shuffle);
        assertEquals(R.drawable.ic_shuffle_selected, icon(main.shuffleButton));
        click(R.id.btn_next);
        // Only checks that next under shuffle leaves the current row.
        assertNotEquals(ROWS[2][1], title());
        click(R.id.btn_shuffle);
        assertEquals(R.drawable.ic_shuffle, icon(main.shuffleButton));
    }

    @Test
    public void queueCollapseAndClose() throws Exception {
        play(0);
        main.slidingLayout.setPanelState(PanelState.EXPANDED);
        settle(main.slidingLayout);
        click(R.id.btn_playlist_player);
        // The queue is a platform DialogFragment, so it is found through getFragmentManager, not
        // the support manager.
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
        RecyclerView queue = dialog.getView().findViewById(R.id.recycler_view);
        idle(100);
        assertEquals(3, queue.getAdapter().getItemCount());
        View row = queue.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(ROWS[1][1], text(row.findViewById(R.id.txt_title)));
        // Tapping a queue row plays that row while the panel stays expanded.
        row.performClick();
        idle(50);
        assertEquals(ROWS[1][1], title());
        settle(main.slidingLayout);
        assertEquals(PanelState.EXPANDED, panel());
        // The down arrow collapses the panel without stopping playback.
        click(R.id.btn_back_down);
        settle(main.slidingLayout);
        assertEquals(PanelState.COLLAPSED, panel());

        // Close stops the video, clears the playing title and hides the panel.
        click(R.id.btn_close_player);
        settle(main.slidingLayout);
        assertEquals("stopVideo()", js());
        assertEquals("", title());
        assertEquals(PanelState.HIDDEN, panel());
    }

    /**
     * Every event is at x=30 and time 0; idling the main looper lets each event's effects run
     * before the next one.
     */
    void drag(int action, float y) {
        service.floatingView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 30, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backFloatsThePlayerAndDroppingItOnTheBottomStops() throws Exception {
        ServiceFloating floating = Robolectric.buildService(ServiceFloating.class).create().get();
        play(0);
        // Back while playing shows the floating player and starts the home screen instead of
        // finishing.
        main.onBackPressed();
        idle(50);
        assertEquals(View.VISIBLE, service.floatingView.getVisibility());
        assertTrue(shadowOf(main.getApplication()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // 95% of the screen height, inside the bottom dismiss zone.
        float bottom = main.getResources().getDisplayMetrics().heightPixels * 0.95f;
        drag(MotionEvent.ACTION_DOWN, 30);
        // Any move shows the dismiss view, but the bottom colour switches to focus only when the
        // finger is at the bottom.
        drag(MotionEvent.ACTION_MOVE, 200);
        assertEquals(View.VISIBLE, floating.dismissView.getVisibility());
        int normal = main.getColor(R.color.floating_bg);
        assertEquals(normal, color(floating.bottomView));
        drag(MotionEvent.ACTION_MOVE, bottom);
        assertEquals(main.getColor(R.color.floating_bg_focus), color(floating.bottomView));
        // Releasing over the zone hides the dismiss view, resets its colour, hides the floating
        // player and stops playback.
        drag(MotionEvent.ACTION_UP, bottom);
        settle(main.slidingLayout);
        assertEquals(View.GONE, floating.dismissView.getVisibility());
        assertEquals(normal, color(floating.bottomView));
        assertEquals(View.GONE, service.floatingView.getVisibility());
        assertEquals("", title());
        assertEquals(PanelState.HIDDEN, panel());
        // With nothing playing, back does not bring the floating player back.
        main.onBackPressed();
        idle(50);
        assertEquals(View.GONE, service.floatingView.getVisibility());
    }
}
