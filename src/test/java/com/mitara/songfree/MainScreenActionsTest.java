/*
 * Tests main screen behaviour outside the tabs: the update dialog driven by a launch extra, the
 * chain of steps the back button walks, broadcast-driven rotation, fullscreen and close, and the
 * home and recent keys. Each broadcast goes through the application and is followed by an idle so
 * the receivers run before the asserts. click() returns the data URI of whatever activity an alert
 * button starts. build() grants overlay permission so launch does not stop at the permission
 * request, and passes the version extra.
 */
package com.mitara.songfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mitara.songfree.player.PlayerService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import unnamed.BackgroundTask;
import unnamed.UpdateDialogFragment;

public class MainScreenActionsTest extends AppTestSupport {

    /**
     * Common prefix of the app's broadcast actions; each full action name is A plus a suffix.
     */
    static final String A = "action.playmp3.tubefree.";
    Application app = RuntimeEnvironment.getApplication();

    /**
     * The short idle lets the registered receivers run before the caller asserts.
     */
    void send(Intent intent) throws InterruptedException {
        app.sendBroadcast(intent);
        idle(30);
    }

    // the page an alert button opens
    String click(Dialog dialog, int button) throws InterruptedException {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        ((AlertDialog) dialog).getButton(button).performClick();
        idle(50);
        // The start queue was drained before the click, so this is the activity the button
        // started, or null if it started none.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getDataString();
    }

    /**
     * Going by the tests, the extra reads "code;message": "1;New version" shows the dialog, "0;New
     * version" does not, and null passes no extra.
     */
    ActivityController<MainActivity> build(String version) {
        ShadowSettings.setCanDrawOverlays(true);
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("strVersionApp", version));
    }

    @Test
    public void updateExtraShowsUpdateDialogUnlessVersionIsZero() throws Exception {
        // shown on the main thread as the screen starts: a show from another thread would wait for this lock
        ActivityController<MainActivity> c = build("1;New version");
        // Java monitors are reentrant, so setup on this thread can still enter the lock it already
        // holds.
        synchronized ((Object) ReflectionHelpers.getField(c.get().getSupportFragmentManager(), "mPendingActions")) {
            c.setup();
        }
        MainActivity main = c.get();
        DialogFragment update = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialogupdates");
        assertTrue(update instanceof UpdateDialogFragment);
        // The message is its own TextView, so in the flattened dialog text it sits between
        // newlines.
        assertTrue(ThemeSettingsTest.text(update.getDialog()).contains("\nNew version\n"));
        // The update prompt cannot be dismissed by back or by an outside tap.
        assertFalse(shadowOf(update.getDialog()).isCancelable());
        assertEquals(ThemeSettingsTest.STORE, click(update.getDialog(), AlertDialog.BUTTON_POSITIVE));
        // The 300 ms idle gives any delayed show time to happen before absence is asserted.
        MainActivity none = build("0;New version").setup().get();
        idle(300);
        assertNull(none.getSupportFragmentManager().findFragmentByTag("dialogupdates"));
    }

    @Test
    public void backClosesPanelDetailDrawerAndSearchThenAsksToRate() throws Exception {
        MainActivity main = startMain();
        // The top music list must load before its first row can be tapped to open the playlist
        // detail.
        waitFor(() -> main.topMusicFragment.playlists.size() > 0);
        ((RecyclerView) main.topMusicFragment.getView().findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> main.playlistFragment != null && main.playlistFragment.isVisible());
        main.slidingLayout.setPanelState(PanelState.EXPANDED);
        settle(main.slidingLayout);
        // The expected order of back presses: the expanded panel collapses, then the detail
        // closes, then the drawer closes, then the search clears, then the rate dialog shows, and
        // only then does the activity finish.
        main.onBackPressed();
        settle(main.slidingLayout);
        assertEquals(PanelState.COLLAPSED, main.slidingLayout.getPanelState());
        assertTrue(main.playlistFragment.isVisible());
        main.onBackPressed();
        idle(100);
        assertFalse(main.playlistFragment.isVisible());
        main.searchTab.performClick();
        main.searchEditText.requestFocus();
        main.searchEditText.setText("love");
        main.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> main.searchFragment.adapter.getItemCount() > 0 && main.searchFragment.task == null);
        main.drawerLayout.openDrawer(Gravity.START);
        settle(main.drawerLayout);
        main.onBackPressed();
        settle(main.drawerLayout);
        assertFalse(main.drawerLayout.isDrawerOpen(Gravity.START));
        assertEquals("love", main.searchEditText.getText().toString());
        // Kept so the test can prove that clearing the search showed no new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        main.onBackPressed();
        idle(100);
        assertEquals("", main.searchEditText.getText().toString());
        assertTrue(main.searchFragment.isSearchEmpty());
        assertSame(before, ShadowDialog.getLatestDialog());
        main.onBackPressed();
        // Once nothing is left to close, back shows the rate dialog; its positive button opens the
        // store page and the activity keeps running.
        assertTrue(ThemeSettingsTest.text(ShadowDialog.getLatestDialog()).startsWith("Rate for us"));
        assertEquals(ThemeSettingsTest.STORE, click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE));
        assertFalse(main.isFinishing());
        // The second rate prompt: the negative button starts nothing and finishes the activity.
        main.onBackPressed();
        assertNull(click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE));
        assertTrue(main.isFinishing());
    }

    @Test
    public void screenBroadcastsRotateGoFullScreenAndClose() throws Exception {
        ActivityController<MainActivity> controller = build(null).setup();
        MainActivity main = controller.get();
        // Mask so that only the fullscreen bit of the window flags is compared.
        int fullScreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        send(new Intent(A + "INTENT_CHANGE_FULL_SCREEN"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        // While still portrait, isScreen alone does not set fullscreen; the flag appears only
        // after the change to landscape.
        send(new Intent(A + "INTENT_IS_SCREEN").putExtra("isScreen", true));
        assertEquals(0, main.getWindow().getAttributes().flags & fullScreen);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(fullScreen, main.getWindow().getAttributes().flags & fullScreen);
        // A second toggle returns the orientation to unspecified, and isScreen false clears the
        // flag.
        send(new Intent(A + "INTENT_CHANGE_FULL_SCREEN"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
        send(new Intent(A + "INTENT_IS_SCREEN").putExtra("isScreen", false));
        assertEquals(0, main.getWindow().getAttributes().flags & fullScreen);

        // Cleared so the counts below include only broadcasts that follow INTENT_CHANGE_SCREEN.
        shadowOf(app).clearBroadcastIntents();
        send(new Intent(A + "INTENT_CHANGE_SCREEN").putExtra("change", true));
        idle(1200);
        // After 1200 ms only the test's own broadcast is recorded; the reply carrying change=false
        // arrives later.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        waitFor(() -> shadowOf(app).getBroadcastIntents().size() == 2);
        assertFalse(shadowOf(app).getBroadcastIntents().get(1).getBooleanExtra("change", true));
        // An array, so the anonymous subclass can write to it.
        boolean[] posted = {false};
        BackgroundTask task = new BackgroundTask(app) {
            public void doInBackground() { }
            public void onPostExecute() { posted[0] = true; }
        };
        task.start();
        // Cancelling right after start must keep onPostExecute from ever running, even after
        // idling.
        task.cancel();
        idle(200);
        assertFalse(posted[0]);

        controller.destroy();
        // Each close action must finish the activity and stop PlayerService; every round builds a
        // fresh activity and drains the stopped-service queue first, so the stop read afterwards
        // belongs to this round.
        for (String close : new String[]{"ACTION_NOTIFICATION_CLOSE", "INTENT_SLEEP_TIMER_CLOSE_APP"}) {
            controller = build(null).setup();
            while (shadowOf(app).getNextStoppedService() != null) ;
            send(new Intent(A + close));
            assertTrue(close, controller.get().isFinishing());
            assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            controller.destroy();
        }
    }

    @Test
    public void homeAndRecentKeysMarkAppHidden() throws Exception {
        MainActivity main = startMain();
        // Paired with visible by index: only homekey and recentapps mark the app hidden, while
        // assist and a missing reason leave it visible.
        String[] reasons = {"assist", null, "homekey", "recentapps"};
        boolean[] visible = {true, true, false, false};
        for (int i = 0; i < reasons.length; i++) {
            // Reset before each broadcast so every case starts from visible.
            main.settings.setAppVisible(true);
            send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reasons[i]));
            // The default of true means an absent key counts as visible.
            assertEquals(reasons[i], visible[i], main.settings.preferences.getBoolean("appVisible", true));
        }
    }
}
