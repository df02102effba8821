/*
 * A fixed three-row adapter. Titles and icons are parallel arrays indexed by position. Rows reuse
 * SuggestionAdapter's ViewHolder and the item_text layout. Each click reports the row's current
 * adapter position to the single listener set by setOnItemClickListener.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mitara.songfree.R;

// The drawer's settings rows, their icons in the theme's accent colour
public class SettingsAdapter extends RecyclerView.Adapter<SuggestionAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    public Context context;
    public String[] titles = {"Theme", "Share app", "Info"};
    /**
     * Must keep the same length and order as titles, because getItemCount uses titles alone.
     */
    public int[] icons = {R.drawable.ic_setting, R.drawable.ic_share, R.drawable.ic_more};
    public OnItemClickListener listener;

    public SettingsAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public SuggestionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SuggestionAdapter.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_text, parent, false));
    }

    @Override
    public void onBindViewHolder(final SuggestionAdapter.ViewHolder holder, int position) {
        holder.icon.setImageResource(icons[position]);
        // Builds a new ApiEndpoints on every bind to read the current theme, so a theme change
        // appears once the list rebinds.
        holder.icon.setColorFilter(new ApiEndpoints(context).getColorTheme().getAccentColor());
        holder.titleText.setText(titles[position]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than taken from the bind. The listener
                // must be set before any tap; otherwise this call throws a NullPointerException.
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }
}
