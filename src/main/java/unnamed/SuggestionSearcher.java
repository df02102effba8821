/*
 * Fetches search-completion suggestions for a query over HTTP and turns each string in the reply's
 * second array element into a SuggestionItem.
 */
package unnamed;

import android.net.Uri;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

// Search suggestions from the suggestion service: ["query",["suggestion",...]]
public class SuggestionSearcher {

    public static List<SuggestionItem> search(String query) {
        List<SuggestionItem> items = new ArrayList<>();
        try {
            // Uri.encode keeps spaces and symbols in the query from breaking the URL.
            Request request = new Request.Builder().url(AppUtils.suggestUrl + "/complete/search?client=firefox&ds=yt&q=" + Uri.encode(query)).build();
            // Element 1 of the top-level array holds the suggestion strings.
            JSONArray suggestions = new JSONArray(new OkHttpClient().newCall(request).execute().body().string()).getJSONArray(1);
            for (int i = 0; i < suggestions.length(); i++) {
                items.add(new SuggestionItem(suggestions.getString(i)));
            }
        } catch (Exception e) {
            // Network, body and JSON failures are only logged, so the caller gets an empty list,
            // or the items parsed before the failure.
            e.printStackTrace();
        }
        return items;
    }
}
