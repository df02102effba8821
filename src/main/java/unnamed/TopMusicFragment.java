/*
 * Lists the playlists of one fixed channel path in a RecyclerView, one page at a time, appending
 * each page to the shared playlists list. onCreateView builds an inline adapter, adds a scroll
 * listener and starts the first load. loadPlaylists fetches on a BackgroundTask; in onPostExecute
 * it clears task, stores the next-page token and refreshes the adapter. Because the scroll
 * listener only loads while task is null, at most one scroll-started load runs at a time, and an
 * empty nextPageUrl means no further page. Tapping a row broadcasts the chosen PlaylistObject with
 * a detail-request action.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitara.songfree.R;
import com.mitara.songfree.model.PlaylistObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

// The Top Music tab: the music channel's playlists from the site, page by page
public class TopMusicFragment extends Fragment {

    /**
     * Site-relative path; YoutubeUtils.buildUrl prefixes it with the configured site address.
     */
    public static final String TOP_MUSIC_URL = "/channel/UC-9-kyTW8ZkZNDHQJ6FgpwQ/playlists?view=1";

    public ArrayList<PlaylistObject> playlists = new ArrayList<>();
    public RecyclerView.Adapter<VideoAdapter.ViewHolder> adapter;
    public LinearLayoutManager layoutManager;
    public View progressBar;
    public BackgroundTask task;
    /**
     * Empty both before the first load and after the last page; loadPlaylists reads empty as a
     * request for the first page.
     */
    public String nextPageUrl = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_list, container, false);
        // The shared layout's detail toolbar is not used on this tab.
        view.findViewById(R.id.toolbar_detail).setVisibility(View.GONE);
        progressBar = view.findViewById(R.id.progressBar);
        adapter = new RecyclerView.Adapter<VideoAdapter.ViewHolder>() {
            @Override
            public VideoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new VideoAdapter.ViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_video, parent, false));
            }

            @Override
            public void onBindViewHolder(VideoAdapter.ViewHolder holder, int position) {
                final PlaylistObject playlist = playlists.get(position);
                holder.titleText.setText(playlist.getTitle());
                holder.userText.setText(playlist.getUser());
                holder.viewsText.setText(playlist.getVideoCount() + " videos");
                holder.addButton.setVisibility(View.GONE);
                // The placeholder drawable shows until Picasso has loaded the thumbnail.
                Picasso.with(getActivity()).load(playlist.getImage()).placeholder(R.drawable.bg_custom).into(holder.thumbnail);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent("INTENT_GET_DETAIL_FOR_PLAYLIST_BY_ID");
                        intent.putExtra("playlistObject", playlist);
                        getActivity().sendBroadcast(intent);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return playlists.size();
            }
        };
        layoutManager = new LinearLayoutManager(getActivity());
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Loads the next page only when no load is running, a next-page token exists and
                // the last row is visible; for example, with 20 playlists the load starts once row
                // 19 shows.
                if (task == null && !TextUtils.isEmpty(nextPageUrl)
                        && layoutManager.findLastVisibleItemPosition() >= playlists.size() - 1) {
                    loadPlaylists();
                }
            }
        });
        // First page: nextPageUrl is still empty here, so getRelatedPlaylists is used.
        loadPlaylists();
        return view;
    }

    public void loadPlaylists() {
        // Captured before the task starts, so the background side reads a fixed token even if
        // nextPageUrl changes meanwhile.
        final String pageUrl = nextPageUrl;
        progressBar.setVisibility(View.VISIBLE);
        task = new BackgroundTask(getActivity()) {
            // Written by the callback on the background side and read in onPostExecute; if the
            // callback never fires, the defaults add no rows and stop paging.
            ArrayList<PlaylistObject> result = new ArrayList<>();
            String nextPage = "";

            @Override
            public void doInBackground() {
                YoutubeResultParser.PlaylistCallback callback = new YoutubeResultParser.PlaylistCallback() {
                    @Override
                    public void onResult(ArrayList<PlaylistObject> items, String next) {
                        result = items;
                        nextPage = next;
                    }
                };
                String url = YoutubeUtils.buildUrl(new ApiEndpoints(context), TOP_MUSIC_URL);
                // An empty token fetches the first page with getRelatedPlaylists; otherwise
                // getChannelPlaylists continues from the token.
                if (pageUrl.isEmpty()) {
                    YoutubeResultParser.getRelatedPlaylists(context, url, callback);
                } else {
                    YoutubeResultParser.getChannelPlaylists(context, url, pageUrl, callback);
                }
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                // Cleared so the scroll listener may start the next page.
                task = null;
                // A null token becomes empty, which stops further paging.
                nextPageUrl = nextPage == null ? "" : nextPage;
                progressBar.setVisibility(View.GONE);
                // Appends rather than replaces, so earlier pages stay in the list.
                playlists.addAll(result);
                adapter.notifyDataSetChanged();
            }
        };
        task.start();
    }
}
