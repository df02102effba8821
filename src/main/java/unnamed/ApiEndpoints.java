/*
 * Wraps the private settings preferences file with typed getters and setters keyed by fixed
 * strings. Each write is applied asynchronously. Most values are ints, strings or booleans that
 * read as 0, empty or false when they are absent. The theme is stored by id and looked up in
 * AppUtils.getThemes, and the playing queue is stored as one JSON array string. Some getters read
 * keys that are set under other names; for example, getAdsMode reads tag6.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.mitara.songfree.model.VideoObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

// The app's settings, kept in SharedPreferences
public class ApiEndpoints {

    public SharedPreferences preferences;

    public ApiEndpoints(Context context) {
        // Every instance opens the same private file, so the service and the activities see the
        // same values.
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as 0, so callers cannot tell an unset value from a stored 0.
     */
    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        // apply() writes to disk in the background, but readers of the same preferences see the
        // new value at once.
        preferences.edit().putInt(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    // the saved theme, by id; a theme with id 0 when none is saved
    public ColorTheme getColorTheme() {
        int id = getInt("themeId");
        for (ColorTheme theme : AppUtils.getThemes()) {
            if (theme.getId() == id) {
                return theme;
            }
        }
        // An id that is stored but not found in the list also gets this fallback, not the first
        // theme in the list.
        return new ColorTheme(0, 0, "", 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    public void setColorTheme(ColorTheme theme) {
        putInt("themeId", theme.getId());
    }

    // the per-launch count: the interstitial on the first return from the player shows once a launch
    public void setStartCounter(int count) {
        setLaunchCount(count);
    }

    public int getLaunchCount() {
        return getInt("launchCount");
    }

    public void setLaunchCount(int count) {
        putInt("launchCount", count);
    }

    // the floating player's state: above 0 while a video plays
    public void setStartState(int state) {
        // Writes floatingState, which PlayerService sets to 1 on play and to 0 on close.
        setFloatingState(state);
    }

    public int getFloatingState() {
        return getInt("floatingState");
    }

    public void setFloatingState(int state) {
        putInt("floatingState", state);
    }

    public void setLarge(int value) {
        putInt("large", value);
    }

    public void setSmall(int value) {
        putInt("small", value);
    }

    public void setIsHD(int value) {
        putInt("isHD", value);
    }

    public void setIsParserOnlineGD(int value) {
        putInt("isParserOnlineGD", value);
    }

    public void setIsDownload(int value) {
        putInt("isDownload", value);
    }

    public void setDeveloper(String developer) {
        putString("developer", developer);
    }

    public String getDeveloperId() {
        return preferences.getString("developer", "");
    }

    public void setTag1(String value) {
        putString("tag1", value);
    }

    public void setTag2(String value) {
        putString("tag2", value);
    }

    public void setTag3(int value) {
        putInt("tag3", value);
    }

    public void setTag4(int value) {
        putInt("tag4", value);
    }

    public void setTag5(String value) {
        putString("tag5", value);
    }

    public void setTag6(int value) {
        putInt("tag6", value);
    }

    public void setTag7(int value) {
        putInt("tag7", value);
    }

    public void setTag8(String value) {
        putString("tag8", value);
    }

    public void setTag9(String value) {
        putString("tag9", value);
    }

    public void setTag10(int value) {
        putInt("tag10", value);
    }

    public int getAutoStart() {
        return getInt("autoStart");
    }

    public int getAdsMode() {
        // setTag6 stores this value; in the same way, tag3 and tag4 below hold the interstitial
        // config and type.
        return getInt("tag6");
    }

    public int getInterstitialConfig() {
        return getInt("tag3");
    }

    public int getInterstitialType() {
        return getInt("tag4");
    }

    public String getFacebookInterstitialId() {
        return preferences.getString("tag1", "");
    }

    public String getFacebookBannerId() {
        return preferences.getString("tag2", "");
    }

    // a purchase check: nothing in the app sets it
    public boolean isPremium() {
        return preferences.getBoolean("isPremium", false);
    }

    public int getAppOpenCount() {
        return getInt("appOpenCount");
    }

    public void setAppOpenCount(int count) {
        putInt("appOpenCount", count);
    }

    public void setAppVisible(boolean visible) {
        preferences.edit().putBoolean("appVisible", visible).apply();
    }

    /**
     * nextIndex reads shuffle and repeat mode on each call, so a change takes effect at the next
     * track.
     */
    public boolean isShuffle() {
        return preferences.getBoolean("shuffle", false);
    }

    public void setShuffle(boolean shuffle) {
        preferences.edit().putBoolean("shuffle", shuffle).apply();
    }

    // 0 off, 1 repeat one, 2 repeat all
    public int getRepeatMode() {
        return getInt("repeatMode");
    }

    public void setRepeatMode(int mode) {
        putInt("repeatMode", mode);
    }

    public String getPlayingTitle() {
        return preferences.getString("playingTitle", "");
    }

    public void setPlayingTitle(String title) {
        putString("playingTitle", title);
    }

    public ArrayList<VideoObject> getPlayingList() {
        ArrayList<VideoObject> videos = new ArrayList<>();
        try {
            // A missing key parses as an empty array, which gives an empty list.
            JSONArray array = new JSONArray(preferences.getString("playingList", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                VideoObject video = new VideoObject();
                // getString, getInt and getLong throw if a field is missing. The catch then
                // returns only the videos read before that entry, so the bad entry and every entry
                // after it are dropped.
                video.setId(object.getString("id"));
                video.setTitle(object.getString("title"));
                video.setUser(object.getString("user"));
                video.setImage(object.getString("image"));
                video.setDate(object.getString("date"));
                video.setDuration(object.getInt("duration"));
                video.setViews(object.getLong("views"));
                videos.add(video);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videos;
    }

    public void setPlayingList(ArrayList<VideoObject> videos) {
        JSONArray array = new JSONArray();
        try {
            // Each video becomes an object with the seven keys that getPlayingList reads. A null
            // list throws inside the try, and an empty array is stored instead.
            for (VideoObject video : videos) {
                array.put(new JSONObject().put("id", video.getId()).put("title", video.getTitle()).put("user", video.getUser())
                        .put("image", video.getImage()).put("date", video.getDate()).put("duration", video.getDuration())
                        .put("views", video.getViews()));
            }
        } catch (Exception e) {
            // On a JSON error the entries built so far are still saved by the line below.
            e.printStackTrace();
        }
        putString("playingList", array.toString());
    }
}
