/*
 * Robolectric tests of the main screen, covering three areas: switching tabs by tab click, by
 * pager swipe and by opening the drawer from the toolbar; holding back the floating service until
 * overlay permission is granted; and how the ad mode in the served config decides which
 * interstitial and banner objects exist. Each test drives the activity through its fields and then
 * checks view state, started services or dialog visibility. The ad test rewrites the catalogue for
 * each mode and restarts the server, then launches HomeActivity before MainActivity, so every
 * round reads a freshly served config.
 */
package com.mitara.songfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.view.GravityCompat;
import androidx.test.core.app.ApplicationProvider;

import com.mitara.songfree.player.PlayerService;
import com.mitara.songfree.player.ServiceFloating;
import com.mitara.songfree.ui.HomeActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import unnamed.ApiEndpoints;

public class MainActivityTest extends AppTestSupport {

    /**
     * Built on the application context; used only at the end to check that no ad round turns
     * premium on.
     */
    ApiEndpoints settings = new ApiEndpoints(ApplicationProvider.getApplicationContext());
    /**
     * Application shadow that records every started service, which started() reads.
     */
    ShadowApplication app = shadowOf((android.app.Application) ApplicationProvider.getApplicationContext());

    @Test
    public void tabsByMenuAndSwipeAndDrawer() throws Exception {
        MainActivity main = startMain();
        // At launch nothing is playing, so the panel is hidden, the search bar is gone and the
        // first tab is the selected one.
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN, main.slidingLayout.getPanelState());
        assertEquals(View.GONE, main.floatingSearchView.getVisibility());
        assertTrue(main.podcastText.isSelected());

        main.searchTab.performClick();
        assertEquals(1, main.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, main.floatingSearchView.getVisibility());
        assertTrue(main.searchText.isSelected());
        assertEquals(main.theme.getAccentColor(), main.searchText.getCurrentTextColor());

        // Setting the pager item directly, rather than tapping a tab, checks that the pager's own
        // page change updates currentTab, the title and the tab selection.
        main.viewPager.setCurrentItem(2);
        idle(100);
        assertEquals(2, main.currentTab);
        assertEquals("More", main.getTitle().toString());
        assertEquals(View.GONE, main.floatingSearchView.getVisibility());
        assertTrue(main.moreText.isSelected());
        assertFalse(main.searchText.isSelected());

        // The toolbar's navigation icon is an ImageButton child with no known index, so every
        // ImageButton child is clicked to reach it.
        for (int i = 0; i < main.toolbar.getChildCount(); i++) {
            if (main.toolbar.getChildAt(i) instanceof ImageButton) {
                main.toolbar.getChildAt(i).performClick();
            }
        }
        settle(main.drawerLayout);
        assertTrue(main.drawerLayout.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void overlayPermissionIsAskedThenServicesStart() throws Exception {
        // With overlay drawing refused, launch asks for the permission instead of starting the
        // floating service.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        idle(2000);
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertFalse(started().contains(ServiceFloating.class.getName()));

        ShadowSettings.setCanDrawOverlays(true);
        // Returning the result with permission now granted starts ServiceFloating at once;
        // PlayerService starts later, hence the waitFor.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null);
        assertTrue(started().contains(ServiceFloating.class.getName()));
        waitFor(() -> started().contains(PlayerService.class.getName()));
    }

    /**
     * Class names of all services started so far, in start order, with repeats kept.
     */
    List<String> started() {
        List<String> names = new ArrayList<>();
        for (Intent intent : app.getAllStartedServices()) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void servedConfigChoosesTheAdsAndNoFillHidesThem() throws Exception {
        // Read once; each round edits the same config object in place.
        JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/catalogue.json")), "UTF-8"));
        Path file = Files.createTempFile("catalogue", ".json");
        // Per the asserts, mode 0 creates no ad objects, mode 1 the facebook ones and mode 2 the
        // admob ones.
        for (int mode = 0; mode <= 2; mode++) {
            catalogue.getJSONObject("config").put("tag3", mode).put("tag4", mode).put("tag6", mode);
            Files.write(file, catalogue.toString().getBytes("UTF-8"));
            // The property is set only around startServer, so it applies to that start alone.
            stopServer();
            System.setProperty("standin.catalogue", file.toString());
            startServer();
            System.clearProperty("standin.catalogue");
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // Waiting for launchReady ensures Home has fetched the served config before
            // MainActivity reads it.
            waitFor(() -> home.launchReady);

            MainActivity main = startMain();
            assertFalse(main.loadingDialog.isShowing());
            assertEquals(mode == 1, main.facebookInterstitial != null);
            assertEquals(mode == 2, main.admobInterstitial != null);
            // Both banner containers stay gone in every mode; only the ad objects differ.
            assertEquals(View.GONE, main.admobAdsLayout.getVisibility());
            assertEquals(View.GONE, main.facebookAdsLayout.getVisibility());
            assertEquals(mode == 1, main.facebookBannerAd != null);
            assertEquals(mode == 2, main.admobBannerAd != null);

            // The loading dialog appears first and is gone after 100 ms, even in mode 0 where no
            // interstitial object exists.
            main.showInterstitialByType();
            assertTrue(main.loadingDialog.isShowing());
            idle(100);
            assertFalse(main.loadingDialog.isShowing());
        }
        assertFalse(settings.isPremium());
    }
}
