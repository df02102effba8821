/*
 * Sets the inherited titles and icons to the five about rows. titles[i] goes with icons[i], so the
 * two arrays must keep the same length and order.
 */
package unnamed;

import android.content.Context;

import com.mitara.songfree.R;

// The drawer's about rows
public class AboutAdapter extends SettingsAdapter {

    public AboutAdapter(Context context) {
        super(context);
        titles = new String[]{"Rate", "Store page", "Feedback", "More apps", "About"};
        icons = new int[]{R.drawable.ic_favorite, R.drawable.ic_play, R.drawable.ic_share, R.drawable.ic_playlist, R.drawable.ic_more};
    }
}
