/*
 * Base for Robolectric tests. Before each test it starts a local HTTP server from StandInServer on
 * a free port and points AppUtils' server, site and suggestion addresses at it; after each test it
 * stops the server. The static helpers drive the main looper by hand: idle runs queued work for a
 * span of real time so background threads can post back, waitFor polls a condition, and settle
 * repeatedly calls computeScroll.
 */
package com.mitara.songfree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.Callable;

import standin.StandInServer;
import unnamed.AppUtils;

// Starts the stand-in server for each test and points the app's host settings at it
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    public HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back on the next line.
        server = StandInServer.start(0);
        AppUtils.serverUrl = AppUtils.siteUrl = AppUtils.suggestUrl = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    public static MainActivity startMain() throws Exception {
        // Grants the draw-over-other-apps permission before MainActivity starts.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        idle(100);
        return controller.get();
    }

    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            // Runs all work due on the main looper, then sleeps so other threads can post their
            // results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 polls of at least 10 ms each, five seconds or more in all, before the final
        // check fails the test.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            idle(10);
        }
        if (!condition.call()) {
            throw new AssertionError("condition not reached");
        }
    }

    // drag animations advance in computeScroll(), which the host calls while drawing
    public static void settle(View view) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            idle(10);
            view.computeScroll();
        }
    }
}
