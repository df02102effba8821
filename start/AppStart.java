/*
 * Starts a local HTTP server, points every AppUtils URL at it, then walks the app screen by
 * screen: home, Top Music, the drawer, a playlist, search suggestions and results, the player
 * panel, adding to favorites and to a new playlist, the More tab, history and the theme screen.
 * After each step it pumps the main looper until the screen reaches an expected state, prints what
 * it found and draws the window into a file. Robolectric records started activities without
 * launching them, so each next activity and both services are built by hand. idle sleeps in real
 * time so background work can finish, settle drives drag animations, and waitFor gives up with an
 * error.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mitara.songfree.MainActivity;
import com.mitara.songfree.R;
import com.mitara.songfree.player.PlayerService;
import com.mitara.songfree.player.ServiceFloating;
import com.mitara.songfree.ui.HomeActivity;
import com.mitara.songfree.ui.ThemeActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import standin.StandInServer;
import unnamed.AppUtils;

// The start: runs the app in Robolectric, its host here, as a user would, and writes a PNG of each screen
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppStart {

    /**
     * The path is relative to the working directory; start() creates it before the first shot.
     */
    File dir = new File("target/screens");

    @Test
    public void start() throws Exception {
        HttpServer server = StandInServer.start(0);
        // All three URLs share one port, so config, pages and suggestions are all served locally.
        AppUtils.serverUrl = AppUtils.siteUrl = AppUtils.suggestUrl = "http://localhost:" + server.getAddress().getPort();
        say("stand-in server up at " + AppUtils.serverUrl);
        dir.mkdirs();
        // Overlay permission is granted up front, as the floating player window needs it.
        ShadowSettings.setCanDrawOverlays(true);

        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits until the Start button is shown, which the log line treats as the config having
        // loaded.
        waitFor(() -> home.startButton.getVisibility() == View.VISIBLE);
        say("HomeActivity: config loaded, Start shown; developer = "
                + home.getSharedPreferences("settings", 0).getString("developer", ""));
        shot(home, "1-home.png");
        home.startButton.performClick();
        // The click only records the intent, so MainActivity is built from that intent here.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Both services are created by hand. The player is kept so the run can fire its bridge
        // events later.
        Robolectric.buildService(ServiceFloating.class).create();
        PlayerService player = Robolectric.buildService(PlayerService.class).create().get();
        waitFor(() -> main.topMusicFragment.playlists.size() > 0);
        // Reports which ad networks the config chose and, after ads fail to fill, whether the
        // loading dialog and the banner areas remain.
        say("Ads by the config: " + (main.admobInterstitial != null ? "AdMob" : main.facebookInterstitial != null ? "Facebook" : "StartApp")
                + " interstitial, " + (main.admobBannerAd != null ? "AdMob" : main.facebookBannerAd != null ? "Facebook" : "no")
                + " banner; after no fill the loading dialog is " + (main.loadingDialog.isShowing() ? "shown" : "dismissed") + " and the banner areas "
                + (main.facebookAdsLayout.getVisibility() == View.VISIBLE || main.admobAdsLayout.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        say("MainActivity: Top Music lists " + main.topMusicFragment.playlists.size() + " playlists");
        shot(main, "2-top-music.png");

        // Opening and closing the drawer are animations, so each is settled before the shot and
        // before the next tap.
        main.drawerLayout.openDrawer(android.view.Gravity.START);
        settle(main.drawerLayout);
        shot(main, "3-drawer.png");
        main.drawerLayout.closeDrawer(android.view.Gravity.START);
        settle(main.drawerLayout);

        // Tapping the first Top Music playlist opens its fragment; the wait ends once its adapter
        // holds videos.
        list(main.topMusicFragment).findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> main.playlistFragment != null && main.playlistFragment.adapter != null && main.playlistFragment.adapter.getItemCount() > 0);
        say("Playlist '" + main.playlistFragment.getTitle() + "': " + main.playlistFragment.adapter.getItemCount() + " videos");
        shot(main, "4-playlist.png");
        main.onBackPressed();
        idle(300);

        main.searchTab.performClick();
        settle(main.viewPager);
        main.searchEditText.requestFocus();
        main.searchEditText.setText("love");
        waitFor(() -> main.suggestionAdapter.getItemCount() > 0);
        say("Search: typing 'love' suggests " + main.suggestionAdapter.getItemCount() + " queries");
        shot(main, "5-suggestions.png");
        // Submits the search. The wait needs both results and a null task, so the fetch has
        // finished before the shot.
        main.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> main.searchFragment.adapter.getItemCount() > 0 && main.searchFragment.task == null);
        say("Search 'love': " + main.searchFragment.adapter.getItemCount() + " videos");
        shot(main, "6-search.png");

        list(main.searchFragment).findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(300);
        // Fires the page's events by hand: ready, playing, 42 of 252 seconds, and 60 percent
        // buffered.
        player.bridge.onReady();
        player.bridge.onState(1);
        player.bridge.onTime(42, 252);
        player.bridge.onBuffer(0.6);
        settle(main.slidingLayout);
        say("Playing '" + main.settings.getPlayingTitle() + "', panel " + main.slidingLayout.getPanelState());
        shot(main, "7-panel.png");
        // The expanded panel shows the times set through the bridge.
        main.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        settle(main.slidingLayout);
        say("Player panel " + main.slidingLayout.getPanelState() + ", time " + main.currentTimeText.getText() + " of " + main.totalTimeText.getText());
        shot(main, "8-player.png");
        // Adds the playing video to favorites, then names a new playlist "My mix" in the dialog.
        // The toast read afterwards is the later of the two.
        main.addFavoriteButton.performClick();
        main.findViewById(R.id.btn_add_playlist_players).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("My mix");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        say("Favorite and 'My mix' playlist: " + ShadowToast.getTextOfLatestToast());
        main.collapsePlayerPanel();
        settle(main.slidingLayout);

        main.moreTab.performClick();
        settle(main.viewPager);
        shot(main, "9-more.png");
        ((RecyclerView) main.moreFragment.getView()).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The More fragment's root view is the list itself, and its first row opens History. The
        // wait lasts until History holds the video played above.
        waitFor(() -> main.historyFragment != null && main.historyFragment.adapter != null && main.historyFragment.adapter.getItemCount() > 0);
        say("History: " + main.historyFragment.adapter.getItems().get(0).getTitle());
        shot(main, "9-history.png");
        main.onBackPressed();

        // startActivity only records the intent, so ThemeActivity is built separately for the
        // shot.
        main.startActivity(new Intent(main, ThemeActivity.class));
        ThemeActivity theme = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        idle(300);
        shot(theme, "10-theme.png");
        say("screens written to " + dir.getAbsolutePath());
        server.stop(0);
    }

    RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.recycler_view);
    }

    void say(String line) {
        System.out.println("[start] " + line);
    }

    /**
     * Runs queued main-thread work, then sleeps 20 ms of real time, repeating until the deadline.
     * The body runs at least once even for 0, and the sleep gives network threads time to post
     * their results.
     */
    void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    // drag animations advance in computeScroll(), which the host calls while drawing
    void settle(View view) throws InterruptedException {
        // Sixty rounds of at least 20 ms each, about 1.2 s, stepping the view's scroll each round.
        for (int i = 0; i < 60; i++) {
            idle(20);
            view.computeScroll();
        }
    }

    /**
     * Polls up to 500 times, at least 20 ms apart, so about 10 s at the least. It then checks once
     * more and fails with an AssertionError if the condition still does not hold.
     */
    void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            idle(20);
        }
        if (!condition.call()) {
            throw new AssertionError("the screen did not get there");
        }
    }

    /**
     * Idles 100 ms first so posted work runs before drawing. The bitmap takes the decor view's
     * current size, so the window must already be laid out. PNG is lossless, so the quality value
     * of 100 has no effect.
     */
    void shot(Activity activity, String name) throws Exception {
        idle(100);
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
