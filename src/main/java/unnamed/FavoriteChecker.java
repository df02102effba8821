package unnamed;

import android.content.Context;

// Whether a video is in favorites (the player's heart icon)
public class FavoriteChecker {

    public Context context;

    public FavoriteChecker(Context context) {
        this.context = context;
    }

    public boolean isFavorite(String id) {
        return PlaylistHelper.isFavorite(context, id);
    }
}
