/*
 * Binds VideoObject rows to item_video views and turns taps into broadcasts. A row tap sends a
 * copy of the whole list plus the tapped position, so playback can continue through the list, and
 * the add button sends just that video for the add-to-playlist dialog. setItems replaces the
 * backing list and addItems appends to it; both refresh every row. getItems returns the live list,
 * not a copy.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitara.songfree.R;
import com.mitara.songfree.model.VideoObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

// Video rows of every list screen: a tap plays the list from that row, the add button offers my playlists
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {

    public Context context;
    /**
     * Starts empty, so getItemCount is 0 before any setItems or addItems call.
     */
    public ArrayList<VideoObject> items = new ArrayList<>();

    public VideoAdapter(Context context) {
        this.context = context;
    }

    public ArrayList<VideoObject> getItems() {
        return items;
    }

    public void setItems(ArrayList<VideoObject> items) {
        // Keeps the caller's list object itself, so later addItems calls append to that same list.
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(ArrayList<VideoObject> videos) {
        items.addAll(videos);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_video, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final VideoObject video = items.get(position);
        holder.titleText.setText(video.getTitle());
        holder.userText.setText(video.getUser());
        // Duration is in seconds; for example, 225 gives 225/60 = 3 and 225%60 = 45, shown as
        // "03:45".
        holder.durationText.setText(TimeFormatter.format(video.getDuration()));
        holder.viewsText.setText(video.getViews() + " views");
        // getImage must not return null here; an empty string skips the Picasso load.
        if (!video.getImage().isEmpty()) {
            Picasso.with(context).load(video.getImage()).placeholder(R.drawable.bg_custom).into(holder.thumbnail);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("action.playmp3.tubefree.item.INTENT_ITEM_VIDEO_CLICKED_PLAY");
                // A copy is sent, so the receiver's list is separate from the adapter's.
                intent.putParcelableArrayListExtra("videoLists", new ArrayList<>(items));
                // getAdapterPosition is read at tap time, so the index matches the list that is
                // sent.
                intent.putExtra("position", holder.getAdapterPosition());
                context.sendBroadcast(intent);
            }
        });
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("action.playmp3.tubefree.INTENT_SHOW_DIALOG_ADD_PLAYLIST");
                intent.putExtra("videoObject", video);
                context.sendBroadcast(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the item_video child views; TopMusicFragment's adapter also uses it, hides addButton
     * and leaves durationText unset.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public ImageView addButton;
        public TextView titleText;
        public TextView userText;
        public TextView durationText;
        public TextView viewsText;

        public ViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.img_thumbnail);
            addButton = view.findViewById(R.id.btn_add_playlist);
            titleText = view.findViewById(R.id.txt_title);
            userText = view.findViewById(R.id.txt_user);
            durationText = view.findViewById(R.id.txt_duration);
            viewsText = view.findViewById(R.id.txt_views);
        }
    }
}
