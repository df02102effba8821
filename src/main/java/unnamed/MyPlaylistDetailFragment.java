/*
 * A video list screen for one user-made playlist. It loads once its view exists. Each fetch reads
 * the MyPlayListObject argument, queries that playlist's stored videos by id, and returns all of
 * them in one callback with an empty next-page URL.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.mitara.songfree.model.MyPlayListObject;

// The videos of one of my playlists, given as the argument "playlistObject"
public class MyPlaylistDetailFragment extends VideoListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadVideos(true);
    }

    @Override
    public void fetchVideos(Context context, String pageUrl, YoutubeResultParser.VideoCallback callback) {
        // Requires the "playlistObject" argument. If no arguments were set, getArguments() is null
        // and this line throws.
        MyPlayListObject playlist = getArguments().getParcelable("playlistObject");
        callback.onResult(PlaylistHelper.getPlaylistVideos(context, playlist.getId()), "");
    }

    @Override
    public String getTitle() {
        // Reads the same argument again, so the title is the playlist's stored name.
        MyPlayListObject playlist = getArguments().getParcelable("playlistObject");
        return playlist.getName();
    }
}
