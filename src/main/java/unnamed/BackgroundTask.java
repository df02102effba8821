/*
 * A base class for one-shot work. A subclass supplies doInBackground(), and start() runs it on a
 * new plain thread, then posts a final step to the main looper. cancel() sets a shared flag that
 * only that final step reads, so cancelling never stops the background work itself; it only stops
 * onPostExecute() from running.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

// Runs doInBackground() off the main thread, then onPostExecute() on it unless cancelled
public abstract class BackgroundTask {

    public Context context;
    /**
     * Volatile because it may be written on one thread and is read on the main thread inside the
     * posted Runnable.
     */
    public volatile boolean cancelled = false;
    public Handler handler = new Handler(Looper.getMainLooper());

    public BackgroundTask(Context context) {
        this.context = context;
    }

    public abstract void doInBackground();

    public void onPostExecute() {
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                doInBackground();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            onPostExecute();
                        }
                    }
                });
            }
        }).start();
    }

    public void cancel() {
        cancelled = true;
    }
}
