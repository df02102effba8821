/*
 * Drives PlayerService under Robolectric the way the app does: commands arrive as broadcasts whose
 * actions start with A, page events come in through the JavaScript interface the service registers
 * on its WebView as "Bridge", and the floating window receives raw touch events. Each test then
 * checks what the service sent back by reading recorded broadcasts, ApiEndpoints settings, the
 * playlist history and the last script evaluated in the WebView. Every send and lookup idles the
 * main looper first, so receivers and posted work have run before an assertion.
 */
package com.mitara.songfree.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.mitara.songfree.MainActivity;
import com.mitara.songfree.model.VideoObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import unnamed.ApiEndpoints;
import unnamed.PlaylistHelper;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * Prefix joined to every action sent and looked up, so "ACTION_PLAY_NEXT_VIDEO" becomes the
     * full action string the service's receiver matches.
     */
    static final String A = "action.playmp3.tubefree.";
    Application app;
    ApiEndpoints settings;
    PlayerService service;
    PlayerService.PlayerBridge page;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        settings = new ApiEndpoints(app);
        service = Robolectric.buildService(PlayerService.class).create().get();
        // Taking the bridge from the WebView shadow means the tests call the same object the page
        // script would.
        page = (PlayerService.PlayerBridge) shadowOf(service.webView).getJavascriptInterface("Bridge");
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    void send(String action) {
        send(new Intent(A + action));
    }

    /**
     * Each title is the id in upper case, so clicking position 1 of "a", "b", "c" plays "b" with
     * title "B", which the first test reads back from the settings.
     */
    void click(int position, String... ids) {
        ArrayList<VideoObject> videos = new ArrayList<>();
        for (String id : ids) {
            VideoObject video = new VideoObject();
            video.setId(id);
            video.setTitle(id.toUpperCase());
            videos.add(video);
        }
        send(new Intent(A + "item.INTENT_ITEM_VIDEO_CLICKED_PLAY").putParcelableArrayListExtra("videoLists", videos).putExtra("position", position));
    }

    /**
     * Keeps the latest matching broadcast of all those recorded so far, or null when none matches.
     * It does not clear the record, so a later call can still find an earlier broadcast.
     */
    Intent last(String action) {
        idle();
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            found = (A + action).equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    /**
     * Clears the record after reading, so the next call returns null unless the service announced
     * a new video in between. That is how the second test sees playback stop.
     */
    String current() {
        Intent intent = last("INTENT_CURRENT_VIDEO_PLAYING");
        shadowOf(app).clearBroadcastIntents();
        return intent == null ? null : ((VideoObject) intent.getParcelableExtra("videoObject")).getId();
    }

    /**
     * Builds an event at x 20 with both times 0 and sends it straight to the floating view.
     */
    void touch(int action, float y) {
        service.floatingView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20, y, 0));
    }

    @Test
    public void playsClickedVideoAndReportsPageEvents() {
        click(1, "a", "b", "c");
        assertEquals("b", current());
        assertEquals("B", settings.getPlayingTitle());
        assertEquals(1, settings.getFloatingState());
        assertEquals("b", PlaylistHelper.getHistory(app).get(0).getId());
        // The clicked id is loaded only once the page reports ready, so "loadVideo(\"b\")" appears
        // after onReady, not after the click.
        page.onReady();
        idle();
        assertEquals("loadVideo(\"b\")", shadowOf(service.webView).getLastEvaluatedJavascript());
        page.onState(1);
        // Times are cut to whole seconds, so 12.6 gives 12. The buffer fraction becomes a percent,
        // so 0.5 gives 50.
        page.onTime(12.6, 200.0);
        page.onBuffer(0.5);
        assertTrue(last("INTENT_CHANGE_STATE_VIDEO_UPDATE_PLAY_BUTTON").getBooleanExtra("KEY_PLAYING", false));
        assertNotNull(last("INTENT_HIDDEN_ADS_WHEN_PLAYING"));
        assertEquals(12, last("INTENT_VIDEO_PLAYER_TIMER_UPDATE").getIntExtra("KEY_CURRENT_TIME", 0));
        assertEquals(200, last("INTENT_VIDEO_PLAYER_TIMER_UPDATE").getIntExtra("KEY_TOTAL_TIME", 0));
        assertEquals(50, last("buffer.update").getIntExtra("percent", 0));
        // State 1 marked the video as playing, so the toggle now pauses it.
        send("ACTION_PLAY_PAUSE_VIDEO");
        assertEquals("pauseVideo()", shadowOf(service.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void nextVideoFollowsRepeatAndShuffle() {
        page.onReady();
        click(2, "a", "b", "c");
        current();
        page.onState(0); // repeat off: stops after the last
        assertNull(current());
        assertEquals("stopVideo()", shadowOf(service.webView).getLastEvaluatedJavascript());
        // Repeat mode 2 wraps around: the end of item 2 starts "a", and going back from "a" gives
        // "c".
        settings.setRepeatMode(2);
        page.onState(0);
        assertEquals("a", current());
        send("ACTION_PLAY_BACK_VIDEO");
        assertEquals("c", current());
        // Repeat mode 1 repeats the current item, so next stays on "c".
        settings.setRepeatMode(1);
        send("ACTION_PLAY_NEXT_VIDEO");
        assertEquals("c", current());
        // With shuffle on and two items, the only other choice from "a" is "b".
        settings.setShuffle(true);
        click(0, "a", "b");
        current();
        send("ACTION_PLAY_NEXT_VIDEO");
        assertEquals("b", current());
        settings.setShuffle(false);
        // With repeat off, the first back goes from "b" to "a" and the second does not move past
        // it, so the last video announced is still "a".
        settings.setRepeatMode(0);
        send("ACTION_PLAY_BACK_VIDEO");
        send("ACTION_PLAY_BACK_VIDEO");
        assertEquals("a", current());
    }

    @Test
    public void floatingWindowTapReturnsToAppAndDropOnBottomStops() {
        click(0, "a", "b");
        send(new Intent(A + "INTENT_FLOAT_SHOW").putExtra("showFloat", 1));
        assertEquals(View.VISIBLE, service.floatingView.getVisibility());
        // Showing the float also sends the user to the home screen, seen as a started intent with
        // the HOME category.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Down and up at the same point count as a tap. The tap reopens MainActivity, asks for the
        // ads shown on return and hides the float.
        touch(MotionEvent.ACTION_DOWN, 20);
        touch(MotionEvent.ACTION_UP, 20);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(last("INTENT_SHOW_ADS_BACK_PLAYER"));
        assertEquals(View.GONE, service.floatingView.getVisibility());
        send(new Intent(A + "INTENT_FLOAT_SHOW").putExtra("showFloat", 1));
        // The bottom drop zone starts at 90 percent of the screen height; on a 1000 px tall screen
        // that is y 900.
        float bottom = service.getResources().getDisplayMetrics().heightPixels * 0.9f;
        touch(MotionEvent.ACTION_DOWN, 20);
        // Moving down 80 px shows the delete target but does not yet reach the bottom zone.
        touch(MotionEvent.ACTION_MOVE, 100);
        assertNotNull(last("INTENT_SHOW_DELETE_FLOATING"));
        assertNull(last("INTENT_MOVE_TO_FLOATING_BOTTOM"));
        touch(MotionEvent.ACTION_MOVE, bottom);
        assertNotNull(last("INTENT_MOVE_TO_FLOATING_BOTTOM"));
        // Releasing inside the bottom zone stops playback, clears the playing title, resets the
        // floating state to 0 and hides the window.
        touch(MotionEvent.ACTION_UP, bottom);
        assertNotNull(last("INTENT_HIDDEN_DELETE_FLOATING"));
        assertNotNull(last("INTENT_STOP_VIDEO_PLAYING_AND_HIDE_SLIDING"));
        assertEquals("", settings.getPlayingTitle());
        assertEquals(0, settings.getFloatingState());
        assertEquals(View.GONE, service.floatingView.getVisibility());
    }
}
