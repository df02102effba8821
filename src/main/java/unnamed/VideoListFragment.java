/*
 * Base for screens that show a paged list of videos: subclasses supply fetchVideos and an optional
 * title, and this class owns the layout, the VideoAdapter and the paging. onCreateView shows the
 * toolbar only when getTitle is non-null, sends its navigation tap to the HostCallback, and adds a
 * scroll listener that asks for the next page. loadVideos cancels any running task, optionally
 * goes back to the first page, runs fetchVideos on a BackgroundTask and appends the result when it
 * finishes, showing the empty text if no rows exist. Nothing here starts the first load; that is
 * left to subclasses or the host.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitara.songfree.R;
import com.mitara.songfree.model.VideoObject;

import java.util.ArrayList;

// A screen of video rows, loaded page by page off the main thread; a title shows its toolbar with a back arrow
public abstract class VideoListFragment extends Fragment {

    /**
     * Set through setHostCallback before the back arrow is tapped; the click handler calls it
     * without a check.
     */
    public HostCallback hostCallback;
    public Toolbar toolbar;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public ProgressBar progressBar;
    public TextView emptyText;
    public VideoAdapter adapter;
    public BackgroundTask task;
    /**
     * Next-page token; empty means either that the first page comes next or that there are no more
     * pages.
     */
    public String nextPageUrl = "";

    // the page after pageUrl ("" for the first) handed to the callback; called off the main thread
    public abstract void fetchVideos(Context context, String pageUrl, YoutubeResultParser.VideoCallback callback);

    public abstract String getTitle();

    public void setHostCallback(HostCallback hostCallback) {
        this.hostCallback = hostCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_list, container, false);
        toolbar = view.findViewById(R.id.toolbar_detail);
        // A null title hides the toolbar entirely, so such screens have no back arrow.
        if (getTitle() == null) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setTitle(getTitle());
            // Reads the saved theme from ApiEndpoints each time the view is created.
            toolbar.setBackgroundColor(new ApiEndpoints(getActivity()).getColorTheme().getToolbarColor());
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hostCallback.closeCurrentFragment();
                }
            });
        }
        progressBar = view.findViewById(R.id.progressBar);
        emptyText = view.findViewById(R.id.txt_empty);
        adapter = new VideoAdapter(getActivity());
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Same trigger as TopMusicFragment, measured against the adapter's count: with 15
                // rows, loading starts once row 14 is visible, provided no load is running and a
                // token exists.
                if (task == null && !TextUtils.isEmpty(nextPageUrl)
                        && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    loadVideos(false);
                }
            }
        });
        return view;
    }

    public void loadVideos(boolean reset) {
        // A running load is cancelled before task is replaced by the new one.
        if (task != null) {
            task.cancel();
        }
        // reset goes back to the first page and clears the rows before fetching.
        if (reset) {
            nextPageUrl = "";
            adapter.setItems(new ArrayList<VideoObject>());
        }
        // Captured so the background side reads the token as it was when this load started.
        final String pageUrl = nextPageUrl;
        progressBar.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        task = new BackgroundTask(getActivity()) {
            ArrayList<VideoObject> videos = new ArrayList<>();
            String nextPage = "";

            @Override
            public void doInBackground() {
                fetchVideos(context, pageUrl, new YoutubeResultParser.VideoCallback() {
                    @Override
                    public void onResult(ArrayList<VideoObject> result, String next) {
                        videos = result;
                        nextPage = next;
                    }
                });
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                // Cleared so the scroll listener can ask for the next page; the tests also wait
                // for this to be null.
                task = null;
                // A null token becomes empty, which ends paging.
                nextPageUrl = nextPage == null ? "" : nextPage;
                progressBar.setVisibility(View.GONE);
                adapter.addItems(videos);
                // Checked after appending, so the empty text shows only when no page has produced
                // any rows.
                emptyText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        };
        task.start();
    }
}
