package unnamed;

import android.content.Context;

import okhttp3.OkHttpClient;
import okhttp3.Request;

// Fetches the video site's pages through the site setting; "" on failure
public class PageFetcher {

    public static String fetchPage(Context context, String url) {
        try {
            Request request = new Request.Builder().url(YoutubeUtils.buildUrl(new ApiEndpoints(context), url)).build();
            return new OkHttpClient().newCall(request).execute().body().string();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // the site's JSON form of a page
    public static String fetchJson(Context context, String url) {
        if (url == null || url.contains("pbj=1")) {
            return fetchPage(context, url);
        }
        return fetchPage(context, url + (url.contains("?") ? "&" : "?") + "pbj=1");
    }
}
