/*
 * Base activity that reacts to app-wide broadcasts: it recolors the status bar from the stored
 * color theme, toggles fullscreen and rotation, and closes the screen or the whole process on
 * request. onCreate must create the color manager first, because applyStatusBarColor reads its
 * theme. It then applies the color, starts the hardware receiver with this activity as listener,
 * and registers the broadcast receiver. onDestroy undoes both registrations. The isScreen and
 * lockScreen flags are state shared by the fullscreen and rotation methods.
 */
package com.mitara.songfree.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mitara.songfree.player.PlayerService;
import com.mitara.songfree.utils.HardwareReceiver;

import unnamed.BackgroundTask;
import unnamed.ApiEndpoints;
import unnamed.AppUtils;

@SuppressLint("LongLogTag")
public abstract class BaseAppCompatActivity2 extends AppCompatActivity implements HardwareReceiver.HardwareListener {

    /**
     * Set to this in onCreate, and used as the toast context in toggleRotation.
     */
    public Activity activity;
    /**
     * Set from the INTENT_IS_SCREEN extra; fullscreen is applied only while this is true.
     */
    public boolean isScreen = false;
    public HardwareReceiver hardwareReceiver;
    /**
     * While true, toggleRotation shows a toast instead of rotating.
     */
    public boolean lockScreen = false;

    public ApiEndpoints colorManager;

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.playmp3.tubefree.INTENT_CHANGE_STATUSBAR_COLOR".equals(action)) {
                // nothing
            } else if ("action.playmp3.tubefree.INTENT_IS_SCREEN".equals(action)) {
                isScreen = intent.getBooleanExtra("isScreen", false);
                applyFullScreen();
            } else if ("action.playmp3.tubefree.INTENT_CHANGE_SCREEN".equals(action)) {
                boolean change = intent.getBooleanExtra("change", false);
                if (change) {
                    delayChangeScreen(2000);
                }
            } else if ("action.playmp3.tubefree.ACTION_NOTIFICATION_CLOSE".equals(action)) {
                // A failure to stop PlayerService is only logged, so finish still runs.
                try {
                    stopService(new Intent(getApplicationContext(), PlayerService.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                finish();
            } else if ("action.playmp3.tubefree.INTENT_SLEEP_TIMER_CLOSE_APP".equals(action)) {
                // Same steps as the notification close branch: stop PlayerService, then finish
                // even if stopping failed.
                try {
                    stopService(new Intent(getApplicationContext(), PlayerService.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                finish();
            } else if ("action.playmp3.tubefree.INTENT_BACK_ROTATE_SCREEN".equals(action)) {
                // nothing
            } else if ("action.playmp3.tubefree.INTENT_CHANGE_COLOR_STYLE".equals(action)) {
                applyStatusBarColor();
            } else if ("action.playmp3.tubefree.INTENT_CHANGE_FULL_SCREEN".equals(action)) {
                boolean isFull = intent.getBooleanExtra("full", false);
                toggleRotation(isFull);
            } else if ("action.playmp3.tubefree.ACTION_FORCE".equals(action)) {
                finish();
                System.exit(0);
            }
        }
    };

    /**
     * Flips between portrait and landscape based on the current configuration. From landscape it
     * requests portrait and then unspecified, so the screen turns upright and afterwards follows
     * the sensor and user settings again. Any orientation other than these two leaves the request
     * unchanged.
     */
    public final void toggleRotation(boolean isFull) {
        if (!lockScreen) {
            int currentOrientation = this.getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } else {
            Toast.makeText(activity, "In lock screen mode", Toast.LENGTH_SHORT).show();
        }
    }

    public final void delayChangeScreen(int delay) {
        // Sleeps off the main thread for delay milliseconds, then sends the reset broadcast from
        // onPostExecute. With delay 2000, the change=false broadcast goes out about two seconds
        // after the request.
        new BackgroundTask(this) {
            @Override
            public void doInBackground() {
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                Intent intent = new Intent("action.playmp3.tubefree.INTENT_CHANGE_SCREEN");
                intent.putExtra("change", false);
                BaseAppCompatActivity2.this.sendBroadcast(intent);
            }
        }.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation arrives here as a configuration change, so fullscreen is reapplied to match the
        // new orientation.
        this.applyFullScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activity = this;

        colorManager = new ApiEndpoints(this);

        this.applyStatusBarColor();
        this.initHardwareReceiver();
        this.registerReceivers();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceivers in onCreate.
        this.unregisterReceiver(receiver);

        if (hardwareReceiver != null) {
            hardwareReceiver.unregister();
            // Cleared so that a later initHardwareReceiver call would create and register a fresh
            // receiver.
            hardwareReceiver = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs from the INTENT_IS_SCREEN branch and after each configuration change. Every call either
     * sets or clears the flag, so repeated calls always leave the window matching isScreen and the
     * current orientation.
     */
    public final void applyFullScreen() {
        // full screen only when requested and in landscape
        if (isScreen) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public final void initHardwareReceiver() {
        // The null guard keeps repeated calls from registering a second hardware receiver.
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    public final void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.playmp3.tubefree.INTENT_CHANGE_STATUSBAR_COLOR");
        filter.addAction("action.playmp3.tubefree.INTENT_IS_SCREEN");
        filter.addAction("action.playmp3.tubefree.INTENT_CHANGE_SCREEN");
        filter.addAction("action.playmp3.tubefree.INTENT_BACK_ROTATE_SCREEN");
        filter.addAction("action.playmp3.tubefree.INTENT_CHANGE_FULL_SCREEN");
        filter.addAction("action.playmp3.tubefree.ACTION_FORCE");
        filter.addAction("action.playmp3.tubefree.INTENT_SLEEP_TIMER_CLOSE_APP");
        filter.addAction("action.playmp3.tubefree.ACTION_NOTIFICATION_CLOSE");
        filter.addAction("action.playmp3.tubefree.INTENT_CHANGE_COLOR_STYLE");
        // Delivery is limited to senders holding AppUtils.BROADCAST_PERMISSION.
        this.registerReceiver(receiver, filter, AppUtils.BROADCAST_PERMISSION, null);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void applyStatusBarColor() {
        Window window = this.getWindow();
        // Drawing system bar backgrounds and clearing translucent status are both needed for
        // setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The theme is read at call time, so after INTENT_CHANGE_COLOR_STYLE a newly saved theme
        // is picked up.
        window.setStatusBarColor(colorManager.getColorTheme().getStatusBarColor());
    }
}
