/*
 * Shows one RecyclerView with two fixed header rows, History and Favorites, followed by the user's
 * stored playlists, which are offset by two positions. Every onResume re-reads the playlists from
 * PlaylistHelper, so video counts reflect additions made elsewhere. A tap never opens a screen
 * directly; it sends a broadcast whose action names the screen to show. A playlist row also
 * carries its MyPlayListObject as the "playlistObject" extra, the same key
 * MyPlaylistDetailFragment reads from its arguments.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitara.songfree.R;
import com.mitara.songfree.model.MyPlayListObject;

import java.util.ArrayList;

// The More tab: History, Favorites, then my playlists with their video counts
public class MoreFragment extends Fragment {

    /**
     * Replaced as a whole on each resume. The adapter reads this field at bind time, so it binds
     * against whatever list was loaded last.
     */
    public ArrayList<MyPlayListObject> playlists = new ArrayList<>();
    public RecyclerView recyclerView;

    public RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract. The row's
            // views are looked up again on every bind rather than cached.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_more, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView nameText = holder.itemView.findViewById(R.id.txt_name);
            TextView countText = holder.itemView.findViewById(R.id.txt_count);
            // Final so the click listener below can capture it. Each bind sets a new listener, so
            // a recycled row never keeps the previous row's intent.
            final Intent intent;
            if (position == 0) {
                nameText.setText("History");
                countText.setVisibility(View.GONE);
                intent = new Intent("INTENT_SHOW_HISTORY_FRAGMENT");
            } else if (position == 1) {
                nameText.setText("Favorites");
                countText.setVisibility(View.GONE);
                intent = new Intent("INTENT_SHOW_FAVORITE_FRAGMENT");
            } else {
                // Positions 0 and 1 are the fixed rows, so position 2 maps to playlist index 0,
                // and position 5 to index 3.
                MyPlayListObject playlist = playlists.get(position - 2);
                int count = playlist.getVideoCount();
                nameText.setText(playlist.getName());
                // A count of 1 reads "1 video"; counts of 0 or 3 read "0 videos" and "3 videos".
                countText.setText(count + (count == 1 ? " video" : " videos"));
                countText.setVisibility(View.VISIBLE);
                intent = new Intent("INTENT_GET_DETAIL_OF_PLAYLIST_VIDEO");
                intent.putExtra("playlistObject", playlist);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment itself opens nothing; what happens next depends on a receiver
                    // registered for this action.
                    v.getContext().sendBroadcast(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Two fixed rows plus one per playlist. With no playlists, the list still shows
            // History and Favorites.
            return playlists.size() + 2;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_more, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reading here rather than once in onCreateView picks up playlists created or filled while
        // the tab was off screen. The database query runs on the main thread.
        playlists = PlaylistHelper.getMyPlaylists(getActivity());
        adapter.notifyDataSetChanged();
    }
}
