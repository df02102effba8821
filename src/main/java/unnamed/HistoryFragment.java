/*
 * A video list screen that reads the local history table. It calls loadVideos(true) once the view
 * exists. fetchVideos passes PlaylistHelper.getHistory's full list to the callback in a single
 * call, with an empty string as the next-page URL.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

// The videos played, newest first
public class HistoryFragment extends VideoListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadVideos(true);
    }

    @Override
    public void fetchVideos(Context context, String pageUrl, YoutubeResultParser.VideoCallback callback) {
        callback.onResult(PlaylistHelper.getHistory(context), "");
    }

    @Override
    public String getTitle() {
        return "History";
    }
}
