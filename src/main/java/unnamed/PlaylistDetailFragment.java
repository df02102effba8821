/*
 * A video list for a playlist on the video site, identified by the PlaylistObject in the
 * "playlistObject" argument. It loads once its view exists. The first fetch requests the site's
 * playlist path built from the id, and every later fetch passes its non-empty page URL to
 * getPlaylistVideos.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.mitara.songfree.model.PlaylistObject;

// A playlist of the site: its title and videos, page by page
public class PlaylistDetailFragment extends VideoListFragment {

    @Override
    public String getTitle() {
        return getPlaylist().getTitle();
    }

    public PlaylistObject getPlaylist() {
        return getArguments().getParcelable("playlistObject");
    }

    @Override
    public void fetchVideos(Context context, String pageUrl, YoutubeResultParser.VideoCallback callback) {
        // An empty pageUrl marks the first page. For example, a playlist id of abc builds the path
        // "/playlist?list=abc".
        if (pageUrl.isEmpty()) {
            YoutubeResultParser.getRelatedPlaylistsFromUrl(context, "/playlist?list=" + getPlaylist().getId(), callback);
        } else {
            YoutubeResultParser.getPlaylistVideos(context, pageUrl, callback);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadVideos(true);
    }
}
