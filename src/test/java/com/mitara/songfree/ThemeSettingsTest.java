/*
 * Tests the theme chooser and the drawer rows. text() flattens a view tree into each TextView's
 * text followed by a newline, in depth-first order, and other tests use it to read dialogs. tap()
 * clicks a list row and returns the next started activity, or null if none. STORE is the expected
 * store URL for the share, rate and update actions, which other test classes also check.
 */
package com.mitara.songfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mitara.songfree.ui.HomeActivity;
import com.mitara.songfree.ui.ThemeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import unnamed.ApiEndpoints;
import unnamed.AppUtils;
import unnamed.ColorTheme;
import unnamed.InfoDialogFragment;

public class ThemeSettingsTest extends AppTestSupport {

    static final String STORE = "https://play.google.com/store/apps/details?id=com.mitara.songfree";
    /**
     * Indexes 1 and 4 are the rows the chooser labels Blue and Dark.
     */
    ColorTheme blue = AppUtils.getThemes().get(1), dark = AppUtils.getThemes().get(4);
    Application app = RuntimeEnvironment.getApplication();

    static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Scrolling first binds the row, since findViewHolderForAdapterPosition returns null for a row
     * that is not bound.
     */
    static View row(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        idle(30);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Starts queued earlier would be returned first, so callers drain the queue when that matters.
     */
    Intent tap(RecyclerView list, int position) throws InterruptedException {
        row(list, position).performClick();
        idle(30);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * For example, a layout holding TextViews "About" and "Version" gives "About\nVersion\n";
     * views that hold no text add nothing.
     */
    static String text(View view) {
        String text = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    static String text(Dialog dialog) {
        return text(dialog.getWindow().getDecorView());
    }

    @Test
    public void homeStartResetsPerLaunchStateThatMainReads() throws Exception {
        // Preset as if left over from an earlier launch; the test expects Home's start to reset
        // what MainActivity reads.
        new ApiEndpoints(app).setLaunchCount(1);
        new ApiEndpoints(app).setFloatingState(1);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> home.startButton.getVisibility() == View.VISIBLE);
        home.startButton.performClick();
        ShadowSettings.setCanDrawOverlays(true);
        // Main is built from the intent Home started, so it receives whatever extras Home
        // attached.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle(100);
        // With no theme saved, the toolbar uses the first theme.
        assertEquals(AppUtils.getThemes().get(0).getToolbarColor(), color(main.toolbar));
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent("action.playmp3.tubefree.INTENT_SHOW_ADS_BACK_PLAYER"));
            idle(50);
        }
        // not premium: the launch interstitial, then one on the first return from the player
        assertEquals(2, Collections.frequency(ShadowDialog.getShownDialogs(), main.loadingDialog));
        shadowOf(app).clearBroadcastIntents();
        main.onBackPressed();
        // Back here sends no broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        // The fourth about row opens the developer page.
        Intent more = tap(main.findViewById(R.id.recycler_view_about), 3);
        assertEquals("https://play.google.com/store/apps/developer?id=Mitara", more.getDataString());
    }

    @Test
    public void themeRowsPreviewAndBackArrowLeavesUnsaved() throws Exception {
        ApiEndpoints settings = new ApiEndpoints(app);
        // Saved before the chooser opens, so Blue starts out marked as selected.
        settings.setColorTheme(blue);
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        RecyclerView list = activity.recyclerView;
        assertEquals(AppUtils.getThemes().size(), list.getAdapter().getItemCount());
        assertEquals("Blue (selected)\n", text(row(list, 1)));
        assertEquals(blue.getToolbarColor(), color(activity.toolbar));
        // Tapping Dark only previews it: the selected mark moves and the toolbar and status bar
        // recolour.
        tap(list, 4);
        assertEquals("Blue\n", text(row(list, 1)));
        assertEquals("Dark (selected)\n", text(row(list, 4)));
        assertEquals(dark.getToolbarColor(), color(activity.toolbar));
        assertEquals(dark.getStatusBarColor(), activity.getWindow().getStatusBarColor());
        // The navigation arrow finishes without saving: Blue stays saved and no toast shows.
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            if (activity.toolbar.getChildAt(i) instanceof ImageButton) {
                activity.toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
        assertEquals(blue.getId(), settings.getColorTheme().getId());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void doneSavesThemeAndRecoloursOpenMain() throws Exception {
        MainActivity main = startMain();
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        // Done saves the theme and recolours an already open main screen, including the drawer
        // icons' accent tint.
        tap(activity.recyclerView, 4);
        shadowOf(activity).clickMenuItem(R.id.action_done);
        idle(100);
        assertEquals("Change theme successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(dark.getId(), main.settings.getColorTheme().getId());
        assertEquals(dark.getToolbarColor(), color(main.toolbar));
        assertEquals(dark.getBottomMenuColor(), color(main.bottomMenuView));
        assertEquals(dark.getStatusBarColor(), main.getWindow().getStatusBarColor());
        ImageView icon = row(main.findViewById(R.id.recycler_view_setting), 0).findViewById(R.id.img_icon);
        assertEquals(new PorterDuffColorFilter(dark.getAccentColor(), PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());
    }

    @Test
    public void drawerRowsOpenTheirScreens() throws Exception {
        MainActivity main = startMain();
        RecyclerView settings = main.findViewById(R.id.recycler_view_setting), about = main.findViewById(R.id.recycler_view_about);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        assertEquals(ThemeActivity.class.getName(), tap(settings, 0).getComponent().getClassName());
        // Share opens a chooser wrapping a SEND intent whose text is the store URL.
        Intent chooser = tap(settings, 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(STORE, share.getStringExtra(Intent.EXTRA_TEXT));
        // The third settings row starts no activity; it shows an info dialog fragment instead.
        assertNull(tap(settings, 2));
        DialogFragment info = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(info instanceof InfoDialogFragment);
        assertTrue(text(info.getDialog()).contains("Song Free\nVersion 1.0"));
        info.dismiss();
        Intent rate = tap(about, 0);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(STORE, rate.getDataString());
        // With no matching handler installed, the rate intent has no package; after registering an
        // activity that handles https VIEW, the intent is aimed at that package.
        assertNull(rate.getPackage());
        ComponentName store = new ComponentName("com.android.vending", "Store");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
        assertEquals("com.android.vending", tap(about, 0).getPackage());
        assertEquals(STORE, tap(about, 1).getDataString());
        // Feedback is a mailto SENDTO whose subject names the app and its version.
        Intent feedback = tap(about, 2);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:", feedback.getDataString());
        assertTrue(feedback.getStringExtra(Intent.EXTRA_SUBJECT).contains("Song Free 1.0"));
        tap(about, 4);
        // The pattern lets text with no colons come before the app name and after the version
        // line.
        assertTrue(text(ShadowDialog.getLatestDialog()).matches("About\n[^:]*Song Free\nVersion : 1.0\n[^:]*"));
    }
}
