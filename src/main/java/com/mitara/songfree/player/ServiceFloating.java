/*
 * Keeps a full-screen overlay with a dismiss area on screen while the service runs, and lets other
 * components drive it only through broadcasts. onCreate registers the receiver, inflates the
 * dismiss layout, paints its bottom strip in the normal color and adds the overlay hidden. Show
 * and hide broadcasts toggle its visibility, and the bottom move and remove broadcasts switch the
 * strip between the focused and normal colors. onDestroy removes the overlay and unregisters the
 * receiver.
 */
package com.mitara.songfree.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.mitara.songfree.R;

import unnamed.AppUtils;

public class ServiceFloating extends Service {

    public RelativeLayout dismissView;
    public RelativeLayout bottomView;
    public WindowManager windowManager;
    public LayoutInflater inflater;

    /**
     * Dispatches on the action string. An action that is in the filter but not matched here has no
     * effect. Needs dismissView and bottomView, which exist once onCreate has run.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.playmp3.tubefree.INTENT_SHOW_DELETE_FLOATING")) {
                dismissView.setVisibility(View.VISIBLE);
            } else if (action.equals("action.playmp3.tubefree.INTENT_HIDDEN_DELETE_FLOATING")) {
                dismissView.setVisibility(View.GONE);
            } else if (action.equals("action.playmp3.tubefree.INTENT_MOVE_TO_FLOATING_BOTTOM")) {
                // Moving onto the bottom area passes false, which selects the focused color;
                // removing passes true to restore the normal color.
                updateBottomColor(false);
            } else if (action.equals("action.playmp3.tubefree.INTENT_REMOVE_TO_FLOATING_BOTTOM")) {
                updateBottomColor(true);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        this.registerActions();
        windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

        WindowManager.LayoutParams params;
        // The overlay window type depends on the platform level: TYPE_PHONE below Android O, and
        // TYPE_APPLICATION_OVERLAY from O on. Both variants cover the whole screen, take no input
        // focus and let touches outside the window reach the windows behind it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
        }

        // Inflated with no parent, because the overlay gets its layout from params when it is
        // added to the window manager.
        dismissView = (RelativeLayout) inflater.inflate(R.layout.view_dismiss_floating, null);
        bottomView = dismissView.findViewById(R.id.view_bottom);

        // bottomView must be found before this call, and painting here gives the strip its normal
        // color before the first show broadcast.
        this.updateBottomColor(true);

        // Attached while invisible, so a later show broadcast only has to flip visibility.
        dismissView.setVisibility(View.GONE);
        windowManager.addView(dismissView, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dismissView != null)
            windowManager.removeView(dismissView);

        if (receiver != null)
            this.unregisterReceiver(receiver);
    }

    /**
     * Sets the background color of the dismiss area's bottom view.
     *
     * @param isTop true for the normal color, false for the focused color
     */
    public final void updateBottomColor(boolean isTop) {
        if (isTop) {
            bottomView.setBackgroundColor(getResources().getColor(R.color.floating_bg));
        } else
            bottomView.setBackgroundColor(getResources().getColor(R.color.floating_bg_focus));
    }

    public void registerActions() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.playmp3.tubefree.INTENT_SHOW_DELETE_FLOATING");
        intentFilter.addAction("action.playmp3.tubefree.INTENT_HIDDEN_DELETE_FLOATING");
        intentFilter.addAction("action.playmp3.tubefree.INTENT_MOVE_TO_FLOATING_TOP");
        intentFilter.addAction("action.playmp3.tubefree.INTENT_REMOVE_TO_FLOATING_TOP");
        intentFilter.addAction("action.playmp3.tubefree.INTENT_MOVE_TO_FLOATING_BOTTOM");
        intentFilter.addAction("action.playmp3.tubefree.INTENT_REMOVE_TO_FLOATING_BOTTOM");

        // Only broadcasts from senders holding AppUtils.BROADCAST_PERMISSION reach the receiver.
        this.registerReceiver(receiver, intentFilter, AppUtils.BROADCAST_PERMISSION, null);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is only started.
        return null;
    }
}
