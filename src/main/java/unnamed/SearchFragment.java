/*
 * A VideoListFragment driven by a query string. search() stores the query and reloads. fetchVideos
 * builds the first page's results URL from the query through YoutubeUtils and ApiEndpoints, and
 * sends later pages to searchVideosPage. clearSearch resets the query, the pending task, the
 * next-page URL, the progress bar and the list, all of which except the query are fields inherited
 * from VideoListFragment.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitara.songfree.model.VideoObject;

import java.util.ArrayList;

// The Search tab: video results of a query through the parse server, page by page
public class SearchFragment extends VideoListFragment {

    public String query = "";

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // recyclerView is used right after this call, so it must already be set when super
        // returns.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // the list starts below the floating search bar (its 44 dp row and 6 dp margins); rows scroll up under it
        recyclerView.setPadding(0, (int) (56 * getResources().getDisplayMetrics().density), 0, 0);
        recyclerView.setClipToPadding(false);
        return view;
    }

    @Override
    public void fetchVideos(Context context, String pageUrl, YoutubeResultParser.VideoCallback callback) {
        if (pageUrl.isEmpty()) {
            // Uri.encode escapes the query. For example, "lo fi" becomes "lo%20fi", which gives
            // "/results?search_query=lo%20fi".
            String url = YoutubeUtils.buildUrl(new ApiEndpoints(context), "/results?search_query=" + Uri.encode(query));
            YoutubeResultParser.searchVideos(context, query, url, callback);
        } else {
            YoutubeResultParser.searchVideosPage(context, pageUrl, callback);
        }
    }

    public void search(String query) {
        this.query = query;
        loadVideos(true);
    }

    public void clearSearch() {
        query = "";
        // Cancels and drops any load still running before the list is emptied.
        if (task != null) {
            task.cancel();
            task = null;
        }
        // An empty page URL is the case fetchVideos treats as a first-page search.
        nextPageUrl = "";
        progressBar.setVisibility(View.GONE);
        adapter.setItems(new ArrayList<VideoObject>());
    }

    public boolean isSearchEmpty() {
        // True when the list holds no rows, for example right after clearSearch.
        return adapter.getItemCount() == 0;
    }

    public void hideSuggestions() {
        emptyText.setVisibility(View.GONE);
    }
}
