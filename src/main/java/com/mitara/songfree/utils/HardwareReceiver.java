/*
 * Listens for the close-system-dialogs broadcast and reads its reason extra. It calls onHostHidden
 * for the home key and onHostClosed for the recent-apps key. register and unregister must be
 * called as a pair on the same context, and nothing happens until a listener is set.
 */
package com.mitara.songfree.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

// Tells its listener when the home or the recent-apps key hides the app
public class HardwareReceiver extends BroadcastReceiver {

    public interface HardwareListener {
        void onHostHidden();

        void onHostClosed();
    }

    public Context context;
    public HardwareListener listener;

    public HardwareReceiver(Context context) {
        this.context = context;
    }

    public void setListener(HardwareListener listener) {
        this.listener = listener;
    }

    public void register() {
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String reason = intent.getStringExtra("reason");
        // A broadcast with no reason, or with any other reason, is ignored.
        if (listener == null || reason == null) {
            return;
        }
        if (reason.equals("homekey")) {
            listener.onHostHidden();
        } else if (reason.equals("recentapps")) {
            listener.onHostClosed();
        }
    }
}
