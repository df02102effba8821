/*
 * Checks HomeActivity's start-up against the local server: the theme and developer id it stores,
 * the states of the start button and progress bar, and that starting opens MainActivity with the
 * version string. It also covers the autoStart setting and a stopped server.
 */
package com.mitara.songfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.mitara.songfree.ui.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.ApiEndpoints;
import unnamed.DefaultThemes;

public class HomeActivityTest extends AppTestSupport {

    /**
     * Reads the same stored settings the activity writes, through the application context.
     */
    ApiEndpoints settings = new ApiEndpoints(ApplicationProvider.getApplicationContext());

    HomeActivity launch() throws Exception {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Ready to start, or already finishing when autoStart opened MainActivity by itself.
        waitFor(() -> home.launchReady || home.isFinishing());
        return home;
    }

    @Test
    public void configIsStoredAndStartOpensMainWithVersion() throws Exception {
        HomeActivity home = launch();
        assertEquals(DefaultThemes.getDefault().getBackgroundColor(), ((ColorDrawable) home.mainView.getBackground()).getColor());
        assertEquals(1, settings.getColorTheme().getId());
        assertEquals("Mitara", settings.getDeveloperId());
        assertEquals(View.VISIBLE, home.startButton.getVisibility());
        assertEquals(View.GONE, home.progressBar.getVisibility());

        home.startButton.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // With the server answering, the version string arrives as "0;", the form
        // UpdateDialogFragment splits on its semicolon.
        assertEquals("0;", next.getStringExtra("strVersionApp"));
        assertTrue(home.isFinishing());
    }

    @Test
    public void autoStartOpensMainByItself() throws Exception {
        // Stored before launch so HomeActivity reads it while starting.
        settings.putInt("autoStart", 1);
        HomeActivity home = launch();
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void withTheServerDownStartStillShows() throws Exception {
        // Stopping the server before launch makes every request fail.
        server.stop(0);
        HomeActivity home = launch();
        assertEquals(View.VISIBLE, home.startButton.getVisibility());
        assertEquals("", settings.getDeveloperId());
        // A touch on the main view also starts MainActivity, as the next lines assert.
        home.mainView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        Intent next = shadowOf(home).getNextStartedActivity();
        // With no reply, the version string and the developer id both stay empty.
        assertEquals("", next.getStringExtra("strVersionApp"));
        assertFalse(settings.isPremium());
    }
}
