/*
 * Shows ColorTheme entries using SuggestionAdapter's ViewHolder and the item_text layout. Each row
 * takes its background from the theme's toolbar colour and tints its icon with the accent colour.
 * The caller marks one row through setSelectedPosition, which rebinds every row. Taps reach the
 * registered OnItemClickListener with the row's position at tap time.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mitara.songfree.R;

import java.util.ArrayList;

// Rows of the themes, each in its colour with its name; the selected one is marked
public class ThemeAdapter extends RecyclerView.Adapter<SuggestionAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    public Context context;
    public ArrayList<ColorTheme> themes;
    /**
     * Defaults to 0, so the first theme is marked until setSelectedPosition is called.
     */
    public int selectedPosition;
    public OnItemClickListener listener;

    public ThemeAdapter(Context context, ArrayList<ColorTheme> themes) {
        this.context = context;
        this.themes = themes;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // A full refresh is used because both the old and the new selected row change their icon
        // and label.
        notifyDataSetChanged();
    }

    @Override
    public SuggestionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SuggestionAdapter.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_text, parent, false));
    }

    @Override
    public void onBindViewHolder(final SuggestionAdapter.ViewHolder holder, int position) {
        ColorTheme theme = themes.get(position);
        // The selected row gets the heart icon and the others a plain drawable; both are tinted
        // with the accent colour on the next line.
        holder.icon.setImageResource(position == selectedPosition ? R.drawable.ic_favorite : R.drawable.bg_custom);
        holder.icon.setColorFilter(theme.getAccentColor());
        holder.itemView.setBackgroundColor(theme.getToolbarColor());
        holder.titleText.setTextColor(context.getResources().getColor(R.color.white));
        holder.titleText.setText(position == selectedPosition ? theme.getName() + " (selected)" : theme.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener is used without a null check, so setOnItemClickListener has to be
                // called before a row can be tapped; getAdapterPosition gives the row's position
                // at tap time, not the bound one.
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return themes.size();
    }
}
