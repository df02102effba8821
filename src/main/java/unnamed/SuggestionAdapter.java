/*
 * Lists search suggestions, each with a search icon and its query text, and reports taps to one
 * listener by position. setItems keeps the caller's list by reference and refreshes every row. The
 * ViewHolder defined here caches the icon and title views of item_text, and SettingsAdapter uses
 * it as well.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitara.songfree.R;

import java.util.ArrayList;
import java.util.List;

public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    public Context context;
    /**
     * Starts empty, so getItemCount is 0 until setItems is called.
     */
    public List<SuggestionItem> items = new ArrayList<>();
    public OnItemClickListener listener;

    public SuggestionAdapter(Context context) {
        this.context = context;
    }

    public List<SuggestionItem> getItems() {
        return items;
    }

    public void setItems(List<SuggestionItem> items) {
        // The caller's list is held directly, so later edits to it appear only after another
        // notify call.
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_text, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.icon.setImageResource(R.drawable.ic_search);
        holder.titleText.setText(items.get(position).getQuery());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time so it stays right if rows shift. It can be
                // RecyclerView.NO_POSITION, -1, while an update is pending, so the listener must
                // not index with it blindly.
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Static, so SettingsAdapter can create it without an adapter instance. It looks up both views
     * once per row instead of on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView titleText;

        public ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.img_icon);
            titleText = view.findViewById(R.id.txt_title);
        }
    }
}
