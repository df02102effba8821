/*
 * Commands from the rest of the app arrive as broadcasts in receiver and become JavaScript calls
 * on a local player page through runJs. The page answers through PlayerBridge, whose callbacks
 * move to the main thread and then update state or rebroadcast time and buffer progress. A video
 * id waits in pendingId until the page has called onReady, so loadPending is where every video
 * load is sent. The queue lives in videos and position, and it is saved through ApiEndpoints so
 * onCreate can restore it.
 */
package com.mitara.songfree.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.mitara.songfree.MainActivity;
import com.mitara.songfree.model.VideoObject;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;
import java.util.Scanner;

import unnamed.ApiEndpoints;
import unnamed.AppUtils;
import unnamed.PlaylistHelper;

// Plays the queue in the video site's embeddable player inside a WebView, shown in a draggable floating window
public class PlayerService extends Service {

    public ApiEndpoints settings;
    public WindowManager windowManager;
    public WindowManager.LayoutParams params;
    public FrameLayout floatingView;
    public WebView webView;
    /**
     * The page calls this object as Bridge. Its methods run on a WebView background thread, which
     * is why each one posts to handler.
     */
    public PlayerBridge bridge = new PlayerBridge();
    /**
     * Every bridge callback is posted to this main-thread handler before it touches fields or
     * views. onDestroy clears the handler so that no late callback runs after teardown.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public Random random = new Random();

    public ArrayList<VideoObject> videos = new ArrayList<>();
    /**
     * Holds the index into videos of the current video, or -1 before anything has played.
     * nextIndex counts from this value.
     */
    public int position = -1;
    /**
     * Holds the last state number the page reported, or -1 before the first report. The play/pause
     * toggle reads it.
     */
    public int state = -1;
    public boolean ready;
    /**
     * Holds the id that is waiting to load, or null. playVideo sets it, and it is cleared once
     * sent or when the player closes.
     */
    public String pendingId;
    /**
     * Records whether the window is meant to be visible, so the window can be restored correctly
     * after an ad hides it.
     */
    public boolean shown;

    // the drag of the floating window
    public float touchX, touchY;
    /**
     * These are the window's coordinates at ACTION_DOWN. Each move places the window at these
     * values plus the finger's offset from touchX and touchY.
     */
    public int startX, startY;
    /**
     * moved turns true once the finger passes the touch slop, which separates a tap from a drag.
     * overBottom lets the enter and leave broadcasts for the dismiss area fire only when the state
     * changes.
     */
    public boolean moved, overBottom;

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.playmp3.tubefree.item.INTENT_ITEM_VIDEO_CLICKED_PLAY".equals(action)) {
                ArrayList<VideoObject> list = intent.getParcelableArrayListExtra("videoLists");
                if (list != null) {
                    videos = list;
                    // Saves the new queue so that onCreate can restore it if the service is
                    // created again.
                    settings.setPlayingList(list);
                    // The position extra defaults to 0, and playVideo ignores an index outside the
                    // list.
                    playVideo(intent.getIntExtra("position", 0));
                }
            } else if ("action.playmp3.tubefree.ACTION_PLAY_PAUSE_VIDEO".equals(action)) {
                // States 1 and 3 send a pause; any other value, including the starting -1, asks
                // the page to play.
                runJs(state == 1 || state == 3 ? "pauseVideo()" : "playVideo()");
            } else if ("action.playmp3.tubefree.ACTION_PLAY_NEXT_VIDEO".equals(action)) {
                playNext(true);
            } else if ("action.playmp3.tubefree.ACTION_PLAY_BACK_VIDEO".equals(action)) {
                playNext(false);
            } else if ("action.playmp3.tubefree.INTENT_CLOSE_PLAYER_VIDEO".equals(action)) {
                closePlayer();
            } else if ("action.playmp3.tubefree.INTENT_SEEKBAR_TRACKING_UPDATE_TIME".equals(action)) {
                runJs("seekTo(" + intent.getIntExtra("cTime", 0) + ")");
            } else if ("action.playmp3.tubefree.INTENT_FLOAT_SHOW".equals(action)) {
                if (intent.getIntExtra("showFloat", 0) > 0) {
                    // Only a positive showFloat shows the window. The home screen is then started
                    // so the overlay sits above it.
                    showFloating(true);
                    Intent home = new Intent(Intent.ACTION_MAIN);
                    home.addCategory(Intent.CATEGORY_HOME);
                    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(home);
                }
            } else if ("action.playmp3.tubefree.INTENT_HIDE_FLOATING_FOR_SHOW_ADS".equals(action)) {
                floatingView.setVisibility(View.GONE);
            } else if ("action.playmp3.tubefree.INTENT_SHOW_FLOATING_AFTER_ADS_CLOSE".equals(action)) {
                // Restores visibility from shown instead of always making the window visible, so a
                // window that was closed during the ad stays hidden.
                floatingView.setVisibility(shown ? View.VISIBLE : View.GONE);
            }
        }
    };

    // what the page reports, posted to the main thread
    public class PlayerBridge {

        @JavascriptInterface
        public void onReady() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ready = true;
                    loadPending();
                }
            });
        }

        @JavascriptInterface
        public void onState(final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onPageState(newState);
                }
            });
        }

        @JavascriptInterface
        public void onTime(final double current, final double duration) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("action.playmp3.tubefree.INTENT_VIDEO_PLAYER_TIMER_UPDATE");
                    // Seconds arrive as doubles and are truncated to whole numbers, so 83.9
                    // becomes 83.
                    intent.putExtra("KEY_CURRENT_TIME", (int) current);
                    intent.putExtra("KEY_TOTAL_TIME", (int) duration);
                    sendBroadcast(intent);
                }
            });
        }

        @JavascriptInterface
        public void onBuffer(final double fraction) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Turns a fraction between 0 and 1 into a whole percent: 0.457 × 100 = 45.7,
                    // which is cast to 45.
                    sendBroadcast(new Intent("action.playmp3.tubefree.buffer.update").putExtra("percent", (int) (fraction * 100)));
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new ApiEndpoints(this);
        // Restores the last saved queue. position stays -1, so nothing plays until a command
        // arrives.
        videos = settings.getPlayingList();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        float density = getResources().getDisplayMetrics().density;

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.addJavascriptInterface(bridge, "Bridge");
        // The asset text loads with siteUrl as its base URL, so the page runs as if it were served
        // from that site.
        webView.loadDataWithBaseURL(AppUtils.siteUrl, readAsset("player.html"), "text/html", "utf-8", null);

        // the root takes every touch to drag the window
        floatingView = new FrameLayout(this) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                return true;
            }
        };
        // The WebView is fixed at 200×120 dp; at density 2.0, for example, that is 400×240 pixels.
        floatingView.addView(webView, new FrameLayout.LayoutParams((int) (200 * density), (int) (120 * density)));
        floatingView.setVisibility(View.GONE);
        floatingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onDrag(event);
            }
        });

        // WRAP_CONTENT makes the window take the WebView's size. TYPE_APPLICATION_OVERLAY is
        // required from Android O and TYPE_PHONE is used before it. FLAG_NOT_FOCUSABLE leaves key
        // input to whatever is underneath.
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With top-left gravity, params.x and params.y are offsets from the screen's top-left
        // corner, which is what onDrag relies on.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        try {
            // Adding an overlay can throw, for example when the overlay permission is missing; the
            // error is logged and the service keeps running.
            windowManager.addView(floatingView, params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("action.playmp3.tubefree.item.INTENT_ITEM_VIDEO_CLICKED_PLAY");
        filter.addAction("action.playmp3.tubefree.ACTION_PLAY_PAUSE_VIDEO");
        filter.addAction("action.playmp3.tubefree.ACTION_PLAY_NEXT_VIDEO");
        filter.addAction("action.playmp3.tubefree.ACTION_PLAY_BACK_VIDEO");
        filter.addAction("action.playmp3.tubefree.INTENT_CLOSE_PLAYER_VIDEO");
        filter.addAction("action.playmp3.tubefree.INTENT_SEEKBAR_TRACKING_UPDATE_TIME");
        filter.addAction("action.playmp3.tubefree.INTENT_FLOAT_SHOW");
        filter.addAction("action.playmp3.tubefree.INTENT_HIDE_FLOATING_FOR_SHOW_ADS");
        filter.addAction("action.playmp3.tubefree.INTENT_SHOW_FLOATING_AFTER_ADS_CLOSE");
        // From Android 13 the not-exported flag limits the receiver to this app's own broadcasts.
        // Earlier versions instead require every sender to hold BROADCAST_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, AppUtils.BROADCAST_PERMISSION, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        handler.removeCallbacksAndMessages(null);
        try {
            windowManager.removeView(floatingView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        webView.destroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public String readAsset(String name) {
        try {
            InputStream in = getAssets().open(name);
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // stream as one token. An empty file has no token and gives empty text.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            String text = scanner.hasNext() ? scanner.next() : "";
            in.close();
            return text;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public void runJs(String script) {
        webView.evaluateJavascript(script, null);
    }

    public void loadPending() {
        if (ready && pendingId != null) {
            // JSONObject.quote turns the id into a quoted, escaped JavaScript string literal, so
            // quotes inside the id cannot break the call. Clearing pendingId afterwards means each
            // id loads only once.
            runJs("loadVideo(" + JSONObject.quote(pendingId) + ")");
            pendingId = null;
        }
    }

    public void playVideo(int index) {
        // An index out of range, including any index into an empty queue, returns without changing
        // anything or sending any broadcast.
        if (index < 0 || index >= videos.size()) {
            return;
        }
        position = index;
        VideoObject video = videos.get(index);
        settings.setPlayingTitle(video.getTitle());
        settings.setFloatingState(1);
        sendBroadcast(new Intent("action.playmp3.tubefree.INTENT_CURRENT_VIDEO_PLAYING").putExtra("videoObject", video));
        // the player's heart shows whether this video is a favorite
        sendBroadcast(new Intent("action.playmp3.tubefree.ACTION_REFRESH_FAVORITE"));
        PlaylistHelper.addToHistory(this, video);
        // The id is queued here. loadPending sends it at once if the page is ready; otherwise
        // onReady sends it later. A newer call replaces an id that has not been sent yet.
        pendingId = video.getId();
        loadPending();
    }

    // the next (or previous) index by the shuffle and repeat settings, -1 for none
    public int nextIndex(boolean forward) {
        int size = videos.size();
        if (size == 0) {
            return -1;
        }
        if (settings.isShuffle() && size > 1) {
            // Shuffle ignores forward and chooses among the other size-1 indexes, shifting any at
            // or past position up by one so the current video is skipped. With size 5 and position
            // 2, nextInt(4)=2 gives 3 and nextInt(4)=1 gives 1.
            int index = random.nextInt(size - 1);
            return index >= position ? index + 1 : index;
        }
        int repeat = settings.getRepeatMode();
        if (repeat == 1) {
            // Repeat-one replays the current position, or index 0 when nothing has played yet.
            return Math.max(position, 0);
        }
        int index = position + (forward ? 1 : -1);
        if (index >= size) {
            // Past the end, repeat-all wraps to 0; otherwise the result is -1 and playNext stops.
            // For example, size 5 and position 4 going forward gives 5, so the result is 0 or -1.
            return repeat == 2 ? 0 : -1;
        }
        if (index < 0) {
            // Before the start, repeat-all wraps to the last index; otherwise the result stays at
            // 0, so going backward from position 0 with repeat off replays the first video.
            return repeat == 2 ? size - 1 : 0;
        }
        return index;
    }

    public void playNext(boolean forward) {
        int index = nextIndex(forward);
        if (index >= 0) {
            playVideo(index);
        } else {
            // When there is no next video, the page's player stops but position and the window
            // stay as they are.
            runJs("stopVideo()");
        }
    }

    public void onPageState(int newState) {
        state = newState;
        // Only states 0, 1 and 2 update the play button, and KEY_PLAYING is true only for state 1.
        // Any other state, such as 3, changes only the state field.
        if (newState == 0 || newState == 1 || newState == 2) {
            sendBroadcast(new Intent("action.playmp3.tubefree.INTENT_CHANGE_STATE_VIDEO_UPDATE_PLAY_BUTTON").putExtra("KEY_PLAYING", newState == 1));
        }
        if (newState == 1) {
            sendBroadcast(new Intent("action.playmp3.tubefree.INTENT_HIDDEN_ADS_WHEN_PLAYING"));
        } else if (newState == 0) {
            // State 0 moves the queue on by the shuffle and repeat rules, which is how playback
            // continues from one video to the next.
            playNext(true);
        }
    }

    public void showFloating(boolean show) {
        shown = show;
        floatingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void closePlayer() {
        // Stops the page, drops any unsent id, and clears the title and floating state. The queue
        // and position are kept.
        runJs("stopVideo()");
        pendingId = null;
        showFloating(false);
        settings.setPlayingTitle("");
        settings.setFloatingState(0);
    }

    public boolean onDrag(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getRawX();
                touchY = event.getRawY();
                startX = params.x;
                startY = params.y;
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (event.getRawX() - touchX);
                int dy = (int) (event.getRawY() - touchY);
                // Until the finger moves past the slop on either axis, the gesture may still be a
                // tap and the window does not move. With a slop of 24 px, for example, a 10 px
                // shift stays a tap.
                int slop = ViewConfiguration.get(this).getScaledTouchSlop();
                if (!moved && Math.abs(dx) < slop && Math.abs(dy) < slop) {
                    return true;
                }
                if (!moved) {
                    moved = true;
                    sendBroadcast(new Intent("action.playmp3.tubefree.INTENT_SHOW_DELETE_FLOATING"));
                }
                params.x = startX + dx;
                params.y = startY + dy;
                windowManager.updateViewLayout(floatingView, params);
                // The window counts as over the dismiss area when its vertical centre passes 80%
                // of the screen height. On a 2000 px screen the limit is 1600, so y 1500 with a
                // 240 px window gives 1620, which is over.
                boolean bottom = params.y + floatingView.getHeight() / 2 > getResources().getDisplayMetrics().heightPixels * 0.8f;
                if (bottom != overBottom) {
                    overBottom = bottom;
                    sendBroadcast(new Intent(bottom ? "action.playmp3.tubefree.INTENT_MOVE_TO_FLOATING_BOTTOM" : "action.playmp3.tubefree.INTENT_REMOVE_TO_FLOATING_BOTTOM"));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    // a tap: back to the app
                    showFloating(false);
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    sendBroadcast(new Intent("action.playmp3.tubefree.INTENT_SHOW_ADS_BACK_PLAYER"));
                    return true;
                }
                // After a drag the dismiss-area hint is always hidden, whether or not the window
                // was dropped on it.
                sendBroadcast(new Intent("action.playmp3.tubefree.INTENT_HIDDEN_DELETE_FLOATING"));
                if (overBottom) {
                    // dropped on the dismiss area: the window goes back to the top for next time
                    overBottom = false;
                    sendBroadcast(new Intent("action.playmp3.tubefree.INTENT_REMOVE_TO_FLOATING_BOTTOM"));
                    closePlayer();
                    params.x = 0;
                    params.y = 0;
                    windowManager.updateViewLayout(floatingView, params);
                    sendBroadcast(new Intent("action.playmp3.tubefree.INTENT_STOP_VIDEO_PLAYING_AND_HIDE_SLIDING"));
                }
                return true;
        }
        // Other actions, such as ACTION_CANCEL, return false and leave moved and overBottom as
        // they were.
        return false;
    }
}
