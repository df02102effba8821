/*
 * Turns search, playlist and continuation responses into lists of VideoObject or PlaylistObject,
 * and hands each list with a next-page address to a callback. There are two routes. The
 * server-backed methods fetch a page through PageFetcher and post its text as the "content" form
 * field to the address from AppUtils.getParseUrl. They then read back a flat "results" array. The
 * local methods walk the nested renderer JSON themselves, cutting it out of page text with a regex
 * where needed, and share extractText for every text node. The class keeps no state, and every
 * method ends by passing whatever it collected to its callback.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.mitara.songfree.model.PlaylistObject;
import com.mitara.songfree.model.VideoObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Holds static methods only and declares no fields, so separate calls share nothing; each
 * server-backed call builds its own OkHttpClient.
 */
public class YoutubeResultParser {

    /**
     * Receives one page of videos. nextPage is null from the server-backed methods when none was
     * read, and "" from the local parsers when no continuation was found, so callers should test
     * for both.
     */
    public interface VideoCallback {
        void onResult(ArrayList<VideoObject> videos, String nextPage);
    }

    /**
     * Playlist counterpart of VideoCallback, with the same null-versus-empty convention for
     * nextPage.
     */
    public interface PlaylistCallback {
        void onResult(ArrayList<PlaylistObject> playlists, String nextPage);
    }

    /**
     * Fetches url with PageFetcher.fetchJson and posts the body, plus searchQuery as "urlSearch",
     * to the parse server. Each result becomes a VideoObject that includes date and views. An
     * IOException or JSONException at any step is printed, and the callback still gets the videos
     * added so far. For example, if the third result lacks "view", the first two are delivered
     * with a null next page.
     */
    public static void searchVideos(Context context, String searchQuery, String url, VideoCallback callback) {
        ArrayList<VideoObject> videos = new ArrayList<>();
        String nextPageUrl = null;

        try {
            String parseUrl = AppUtils.getParseUrl("");
            String responseContent = PageFetcher.fetchJson(context, url);
            // A fresh client per call, so nothing is pooled or shared between searches.
            OkHttpClient client = new OkHttpClient();

            // The fetched content is posted to the parsing server, which answers with the results
            FormBody.Builder formBuilder = new FormBody.Builder();
            // Form fields are URL-encoded by FormBody, so the fetched text can hold any
            // characters.
            formBuilder.add("content", responseContent);
            formBuilder.add("urlSearch", searchQuery);
            FormBody formBody = formBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(parseUrl);
            requestBuilder.post(formBody);
            Request httpRequest = requestBuilder.build();

            // execute() blocks until the whole response arrives, so this method must not run on
            // the Android main thread. string() reads the entire body into memory.
            String responseString = client.newCall(httpRequest).execute().body().string();

            // An empty reply skips parsing, which leaves an empty list and a null next page.
            if (!TextUtils.isEmpty(responseString)) {
                JSONObject jsonResponse = new JSONObject(responseString);
                // getJSONArray throws if "results" is missing or is not an array; the catch then
                // delivers an empty list.
                JSONArray resultsArray = jsonResponse.getJSONArray("results");

                if (resultsArray.length() > 0) {
                    for (int i = 0; i < resultsArray.length(); i++) {
                        JSONObject mediaObject = resultsArray.getJSONObject(i);
                        // Every key is mandatory. A missing one throws, which ends the loop, and
                        // earlier items stay in the list.
                        String videoId = mediaObject.getString("id");
                        String title = mediaObject.getString("title");
                        String user = mediaObject.getString("user");
                        String image = mediaObject.getString("image");
                        // getInt accepts a number or a numeric string such as "225"; text like
                        // "3:45" throws JSONException.
                        int duration = mediaObject.getInt("duration");
                        String date = mediaObject.getString("date");
                        int view = mediaObject.getInt("view");

                        VideoObject video = new VideoObject();
                        video.setId(videoId);
                        video.setUser(user);
                        video.setDuration(duration);
                        video.setImage(image);
                        video.setTitle(title);
                        video.setDate(date);
                        video.setViews(view);
                        videos.add(video);
                    }
                }

                // This is read after the loop. A reply without "nextPageUrl" still delivers its
                // videos, but it throws here and the next page stays null.
                nextPageUrl = jsonResponse.getString("nextPageUrl");
            }
        } catch (IOException | JSONException e) {
            // Only IO and JSON failures are caught here; the stack trace is printed and execution
            // falls through to the callback.
            e.printStackTrace();
        }

        // Reached on success and after either caught failure, so in those cases the caller gets
        // exactly one callback.
        callback.onResult(videos, nextPageUrl);
    }

    /**
     * Follow-up page for a server-backed search. It posts only the fetched content with no
     * "urlSearch" field. Each VideoObject gets id, title, user, image and duration, and its date
     * and views are left unset.
     */
    public static void searchVideosPage(Context context, String url, VideoCallback callback) {
        ArrayList<VideoObject> videos = new ArrayList<>();
        String nextPageUrl = null;

        try {
            String responseContent = PageFetcher.fetchJson(context, url);
            String parseUrl = AppUtils.getParseUrl("");
            OkHttpClient client = new OkHttpClient();

            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("content", responseContent);
            FormBody formBody = formBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(parseUrl);
            requestBuilder.post(formBody);
            Request httpRequest = requestBuilder.build();

            // Same blocking request as in searchVideos, so this too must stay off the main thread.
            String responseString = client.newCall(httpRequest).execute().body().string();

            if (!TextUtils.isEmpty(responseString)) {
                JSONObject jsonResponse = new JSONObject(responseString);
                // The reply must have the same shape as in searchVideos: a "results" array and a
                // "nextPageUrl" string.
                JSONArray resultsArray = jsonResponse.getJSONArray("results");

                if (resultsArray.length() > 0) {
                    for (int i = 0; i < resultsArray.length(); i++) {
                        JSONObject mediaObject = resultsArray.getJSONObject(i);
                        String videoId = mediaObject.getString("id");
                        String title = mediaObject.getString("title");
                        String user = mediaObject.getString("user");
                        String image = mediaObject.getString("image");
                        int duration = mediaObject.getInt("duration");

                        VideoObject video = new VideoObject();
                        video.setId(videoId);
                        video.setUser(user);
                        video.setDuration(duration);
                        video.setImage(image);
                        video.setTitle(title);
                        videos.add(video);
                    }
                }

                nextPageUrl = jsonResponse.getString("nextPageUrl");
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        callback.onResult(videos, nextPageUrl);
    }

    /**
     * Resolves url into a full address with YoutubeUtils.buildUrl and the ApiEndpoints for this
     * context. It fetches that address with fetchPage instead of fetchJson and posts only the
     * content. Each result maps to id, title, user, image and duration.
     */
    public static void searchVideosFromUrl(Context context, String url, VideoCallback callback) {
        ArrayList<VideoObject> videos = new ArrayList<>();
        // Created outside the try, so anything its constructor throws propagates to the caller and
        // no callback fires.
        ApiEndpoints endpoints = new ApiEndpoints(context);
        String nextPageUrl = null;

        try {
            // Address building sits inside the try, so an IOException or JSONException from it
            // still leads to an empty callback.
            String fullUrl = YoutubeUtils.buildUrl(endpoints, url);
            String responseContent = PageFetcher.fetchPage(context, fullUrl);
            String parseUrl = AppUtils.getParseUrl("");
            OkHttpClient client = new OkHttpClient();

            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("content", responseContent);
            FormBody formBody = formBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(parseUrl);
            requestBuilder.post(formBody);
            Request httpRequest = requestBuilder.build();

            // Blocking call, as in the other server-backed methods.
            String responseString = client.newCall(httpRequest).execute().body().string();

            if (!TextUtils.isEmpty(responseString)) {
                JSONObject jsonResponse = new JSONObject(responseString);
                JSONArray resultsArray = jsonResponse.getJSONArray("results");

                if (resultsArray.length() > 0) {
                    for (int i = 0; i < resultsArray.length(); i++) {
                        JSONObject mediaObject = resultsArray.getJSONObject(i);
                        String videoId = mediaObject.getString("id");
                        String title = mediaObject.getString("title");
                        String user = mediaObject.getString("user");
                        String image = mediaObject.getString("image");
                        int duration = mediaObject.getInt("duration");

                        VideoObject video = new VideoObject();
                        video.setId(videoId);
                        video.setUser(user);
                        video.setDuration(duration);
                        video.setImage(image);
                        video.setTitle(title);
                        videos.add(video);
                    }
                }

                // As elsewhere, a missing key here keeps the parsed videos but leaves the next
                // page null.
                nextPageUrl = jsonResponse.getString("nextPageUrl");
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        callback.onResult(videos, nextPageUrl);
    }

    /**
     * Parses a continuation response on the device. pageContent, not url, is handed to
     * PageFetcher.fetchJson; url only serves as the base of the next-page address. The response is
     * a JSON array whose second element holds response.continuationContents, which comes in one of
     * two shapes.
     */
    public static void parseVideoContinuation(Context context, String url, String pageContent, VideoCallback callback) {
        ArrayList<VideoObject> videos = new ArrayList<>();
        // Starts as "" rather than null, so callers see an empty string when no continuation is
        // found or parsing fails.
        String nextPageUrl = "";

        // Fetched outside the try, so an unchecked exception from the fetch reaches the caller
        // instead of being printed.
        String content = PageFetcher.fetchJson(context, pageContent);

        // An empty fetch skips all parsing and delivers an empty list with "".
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONArray jsonArray = new JSONArray(content);
                // Index 1 must exist; an array with fewer than two elements throws JSONException,
                // which is caught below.
                JSONObject itemSectionContinue = jsonArray.getJSONObject(1)
                        .getJSONObject("response")
                        .getJSONObject("continuationContents");

                // Both stay null until one of the two shapes below matches.
                JSONArray resultsArray = null;
                JSONArray contentsNextPageArray = null;

                // In itemSectionContinuation the items sit directly in "contents". In
                // sectionListContinuation they sit one level deeper, inside the first
                // itemSectionRenderer. If neither key exists, resultsArray stays null, the loop
                // below throws, and the broad catch delivers an empty list with "".
                if (itemSectionContinue.has("itemSectionContinuation")) {
                    JSONObject itemSectionContinuation = itemSectionContinue.getJSONObject("itemSectionContinuation");
                    resultsArray = itemSectionContinuation.getJSONArray("contents");

                    // A response without "continuations" leaves the next-page address as "".
                    if (itemSectionContinuation.has("continuations")) {
                        contentsNextPageArray = itemSectionContinuation.getJSONArray("continuations");
                    }
                } else if (itemSectionContinue.has("sectionListContinuation")) {
                    JSONObject sectionListContinuationObj = itemSectionContinue.getJSONObject("sectionListContinuation");
                    // Only the first section is read; items in any later sections are not
                    // collected.
                    resultsArray = sectionListContinuationObj.getJSONArray("contents")
                            .getJSONObject(0)
                            .getJSONObject("itemSectionRenderer")
                            .getJSONArray("contents");

                    if (sectionListContinuationObj.has("continuations")) {
                        contentsNextPageArray = sectionListContinuationObj.getJSONArray("continuations");
                    }
                }

                // Only entries with a videoRenderer become videos; other renderer kinds in the
                // same array are passed over.
                for (int j = 0; j < resultsArray.length(); j++) {
                    JSONObject mediaRenderObj = resultsArray.getJSONObject(j);

                    if (mediaRenderObj.has("videoRenderer")) {
                        JSONObject videoRenderer = mediaRenderObj.getJSONObject("videoRenderer");
                        String videoId = videoRenderer.getString("videoId");
                        String title = extractText(videoRenderer.getJSONObject("title"));
                        // The first thumbnail is taken. An empty thumbnails array throws and ends
                        // the loop.
                        String image = videoRenderer.getJSONObject("thumbnail")
                                .getJSONArray("thumbnails")
                                .getJSONObject(0)
                                .getString("url");

                        if (!image.contains("http")) {
                            image = "https:" + image;
                        }

                        // Optional fields default to "", and that value then reaches
                        // YoutubeUtils.parseDuration or parseViews. title and longBylineText are
                        // required, and a missing one ends the loop with the earlier videos kept.
                        String date = videoRenderer.has("publishedTimeText") ? extractText(videoRenderer.getJSONObject("publishedTimeText")) : "";
                        String views = videoRenderer.has("viewCountText") ? extractText(videoRenderer.getJSONObject("viewCountText")) : "";
                        String duration = videoRenderer.has("lengthText") ? extractText(videoRenderer.getJSONObject("lengthText")) : "";
                        String user = extractText(videoRenderer.getJSONObject("longBylineText"));

                        VideoObject videoObject = new VideoObject();
                        videoObject.setId(videoId);
                        videoObject.setTitle(title);
                        videoObject.setUser(user);
                        videoObject.setImage(image);
                        videoObject.setDate(date);
                        // Duration and view text stay strings until this point, where YoutubeUtils
                        // converts them for the setters.
                        videoObject.setDuration(YoutubeUtils.parseDuration(duration));
                        videoObject.setViews(YoutubeUtils.parseViews(views));
                        videos.add(videoObject);
                    }
                }

                // Build the URL of the next page from the continuation token
                if (contentsNextPageArray != null) {
                    // Only the first continuation entry is used. With continuation "C1" and
                    // clickTrackingParams "T1" the result is url followed by
                    // "&pbj=1&ctoken=C1&continuation=C1&itct=T1". The token fills two parameters,
                    // and values are appended without URL encoding.
                    JSONObject contentsNextPage = contentsNextPageArray.getJSONObject(0).getJSONObject("nextContinuationData");
                    String continuation = contentsNextPage.getString("continuation");
                    nextPageUrl = url + "&pbj=1&ctoken=" + continuation + "&continuation=" + continuation + "&itct=" + contentsNextPage.getString("clickTrackingParams");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // After a caught exception the videos added before it are still delivered, with "" unless
        // the next-page address was already built.
        callback.onResult(videos, nextPageUrl);
    }

    /**
     * Reads a playlistVideoListContinuation page fetched from url and returns its videos. Each
     * item needs videoId and title, while thumbnail, duration and byline are optional. When a next
     * page exists, it is a browse_ajax address on the fixed video host and is not derived from
     * url.
     */
    public static void getPlaylistVideos(Context context, String url, VideoCallback callback) {
        ArrayList<VideoObject> videos = new ArrayList<>();
        String nextPageUrl = "";

        String content = PageFetcher.fetchJson(context, url);

        if (!TextUtils.isEmpty(content)) {
            try {
                JSONArray jsonArray = new JSONArray(content);
                // Requires the response array's second element to hold
                // response.continuationContents; anything else throws and yields an empty list.
                JSONObject jsonObject = jsonArray.getJSONObject(1).getJSONObject("response").getJSONObject("continuationContents");
                // Only this continuation type is handled; a different key throws JSONException.
                JSONObject playlistVideoListContinuation = jsonObject.getJSONObject("playlistVideoListContinuation");
                JSONArray contentsArray = playlistVideoListContinuation.getJSONArray("contents");

                for (int j = 0; j < contentsArray.length(); j++) {
                    JSONObject itemObj = contentsArray.getJSONObject(j);

                    // Entries of other renderer types are passed over without affecting the
                    // result.
                    if (itemObj.has("playlistVideoRenderer")) {
                        JSONObject playlistVideoRenderer = itemObj.getJSONObject("playlistVideoRenderer");
                        String videoId = playlistVideoRenderer.getString("videoId");
                        String title = extractText(playlistVideoRenderer.getJSONObject("title"));
                        // Starts empty so that an item with no usable thumbnail keeps "" instead
                        // of aborting the page.
                        String image = "";

                        // The inner try confines thumbnail failures to this one item.
                        try {
                            image = playlistVideoRenderer.getJSONObject("thumbnail")
                                    .getJSONArray("thumbnails")
                                    .getJSONObject(0)
                                    .getString("url");
                            if (!image.contains("http")) {
                                image = "https:" + image;
                            }
                        } catch (Exception ignored) {}

                        // Duration is optional and falls back to "" before parseDuration.
                        String duration = playlistVideoRenderer.has("lengthText") ? extractText(playlistVideoRenderer.getJSONObject("lengthText")) : "";
                        String user = playlistVideoRenderer.has("shortBylineText") ? extractText(playlistVideoRenderer.getJSONObject("shortBylineText")) : "";

                        VideoObject videoObject = new VideoObject();
                        videoObject.setId(videoId);
                        videoObject.setTitle(title);
                        videoObject.setUser(user);
                        videoObject.setImage(image);
                        // Playlist items carry no date or view count, so date is "" and parseViews
                        // is given "".
                        videoObject.setDate("");
                        videoObject.setDuration(YoutubeUtils.parseDuration(duration));
                        videoObject.setViews(YoutubeUtils.parseViews(""));

                        // Entries without an uploader (e.g. removed videos) are skipped
                        if (!TextUtils.isEmpty(user)) {
                            // The byline is read from shortBylineText here, so an item without
                            // that key is left out.
                            videos.add(videoObject);
                        }
                    }
                }

                if (playlistVideoListContinuation.has("continuations")) {
                    JSONArray contentsNextPage = playlistVideoListContinuation.getJSONArray("continuations");
                    JSONObject contentsNextPageObj = contentsNextPage.getJSONObject(0).getJSONObject("nextContinuationData");
                    String continuation = contentsNextPageObj.getString("continuation");
                    // With token "C1" and params "T1" this yields the fixed browse_ajax prefix
                    // followed by "?ctoken=C1&continuation=C1&itct=T1"; the url argument plays no
                    // part.
                    nextPageUrl = "https://www.youtube.com/browse_ajax?ctoken=" + continuation + "&continuation=" + continuation + "&itct=" + contentsNextPageObj.getString("clickTrackingParams");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Delivered once, after the parse or after any exception caught above.
        callback.onResult(videos, nextPageUrl);
    }

    /**
     * Server-backed search like searchVideos, except that the page comes from fetchPage and url
     * itself is sent as "urlSearch". Each result carries date and views too.
     */
    public static void searchVideosWithDetails(Context context, String url, VideoCallback callback) {
        ArrayList<VideoObject> videos = new ArrayList<>();
        String nextPageUrl = null;

        try {
            String responseContent = PageFetcher.fetchPage(context, url);
            String parseUrl = AppUtils.getParseUrl("");
            OkHttpClient client = new OkHttpClient();

            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("content", responseContent);
            formBuilder.add("urlSearch", url);
            FormBody formBody = formBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(parseUrl);
            requestBuilder.post(formBody);
            Request httpRequest = requestBuilder.build();

            // Blocking request; the calling thread waits for the parse server's reply.
            String responseString = client.newCall(httpRequest).execute().body().string();

            if (!TextUtils.isEmpty(responseString)) {
                JSONObject jsonResponse = new JSONObject(responseString);
                JSONArray resultsArray = jsonResponse.getJSONArray("results");

                if (resultsArray.length() > 0) {
                    for (int i = 0; i < resultsArray.length(); i++) {
                        JSONObject mediaObject = resultsArray.getJSONObject(i);
                        String videoId = mediaObject.getString("id");
                        String title = mediaObject.getString("title");
                        String user = mediaObject.getString("user");
                        String image = mediaObject.getString("image");
                        int duration = mediaObject.getInt("duration");
                        String date = mediaObject.getString("date");
                        int view = mediaObject.getInt("view");

                        VideoObject video = new VideoObject();
                        video.setId(videoId);
                        video.setUser(user);
                        video.setDuration(duration);
                        video.setImage(image);
                        video.setTitle(title);
                        video.setDate(date);
                        video.setViews(view);
                        videos.add(video);
                    }
                }

                // The videos are kept even when this lookup throws; the next page then stays null.
                nextPageUrl = jsonResponse.getString("nextPageUrl");
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        callback.onResult(videos, nextPageUrl);
    }

    /**
     * Gets related videos from a page fetched from url. The section-list JSON is cut out with a
     * regex, and the last top-level entry that mentions itemSectionRenderer supplies the items.
     * compactVideoRenderer entries become videos, and a continuation on that section builds the
     * next-page address.
     */
    public static void getRelatedVideos(Context context, String url, VideoCallback callback) {
        ArrayList<VideoObject> videos = new ArrayList<>();
        String nextPageUrl = "";

        String content = PageFetcher.fetchPage(context, url);
        // The page embeds its data as JSON; pull out the section list object
        String lookFor = "\\\"sectionListRenderer\\\":(.*)\\}\\;";
        Pattern pattern = Pattern.compile(lookFor);
        // Runs outside any try, so content must be non-null or the matcher throws to the caller.
        Matcher matcher = pattern.matcher(content);

        if (matcher.find()) {
            // The pattern consumes the closing brace, so one is added back. For
            // "sectionListRenderer":{"contents":[]}; the group is {"contents":[] and the appended
            // brace gives {"contents":[]}.
            String sectionListJson = matcher.group(1) + "}";

            try {
                JSONObject jsonObject = new JSONObject(sectionListJson);
                JSONArray contentsArray = jsonObject.getJSONArray("contents");
                JSONObject itemSectionRenderer = null;

                // The loop never breaks, so the last matching entry wins. The text test matches
                // the key anywhere inside an entry, but the lookup needs it at the entry's top
                // level or it throws.
                for (int j = 0; j < contentsArray.length(); j++) {
                    JSONObject itemObj = contentsArray.getJSONObject(j);
                    if (itemObj.toString().contains("itemSectionRenderer")) {
                        itemSectionRenderer = itemObj.getJSONObject("itemSectionRenderer");
                    }
                }

                // If no entry matched, itemSectionRenderer is still null, and the exception raised
                // here is caught below, which delivers an empty list.
                JSONArray resultsArray = itemSectionRenderer.getJSONArray("contents");
                for (int j = 0; j < resultsArray.length(); j++) {
                    JSONObject mediaRenderObj = resultsArray.getJSONObject(j);

                    if (mediaRenderObj.has("compactVideoRenderer")) {
                        JSONObject compactVideoRenderer = mediaRenderObj.getJSONObject("compactVideoRenderer");

                        String videoId = compactVideoRenderer.getString("videoId");
                        String title = extractText(compactVideoRenderer.getJSONObject("title"));
                        // Index 1 selects the second thumbnail. An entry with only one thumbnail
                        // throws, which stops the loop and keeps the videos already added.
                        String image = compactVideoRenderer.getJSONObject("thumbnail")
                                .getJSONArray("thumbnails")
                                .getJSONObject(1)
                                .getString("url");

                        if (!image.contains("http")) {
                            image = "https:" + image;
                        }

                        // Optional texts default to "" before conversion; title and longBylineText
                        // are required.
                        String date = compactVideoRenderer.has("publishedTimeText") ? extractText(compactVideoRenderer.getJSONObject("publishedTimeText")) : "";
                        String views = compactVideoRenderer.has("viewCountText") ? extractText(compactVideoRenderer.getJSONObject("viewCountText")) : "";
                        String duration = compactVideoRenderer.has("lengthText") ? extractText(compactVideoRenderer.getJSONObject("lengthText")) : "";
                        String user = extractText(compactVideoRenderer.getJSONObject("longBylineText"));

                        VideoObject videoObject = new VideoObject();
                        videoObject.setId(videoId);
                        videoObject.setTitle(title);
                        videoObject.setUser(user);
                        videoObject.setImage(image);
                        videoObject.setDate(date);
                        videoObject.setDuration(YoutubeUtils.parseDuration(duration));
                        videoObject.setViews(YoutubeUtils.parseViews(views));
                        videos.add(videoObject);
                    }
                }

                // Here the continuation sits on the item section itself; its token and tracking
                // params are appended to url in the same pattern as the other continuations.
                if (itemSectionRenderer.has("continuations")) {
                    JSONArray contentsNextPage = itemSectionRenderer.getJSONArray("continuations");
                    JSONObject contentsNextPageObj = contentsNextPage.getJSONObject(0).getJSONObject("nextContinuationData");
                    String continuation = contentsNextPageObj.getString("continuation");
                    nextPageUrl = url + "&pbj=1&ctoken=" + continuation + "&continuation=" + continuation + "&itct=" + contentsNextPageObj.getString("clickTrackingParams");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        callback.onResult(videos, nextPageUrl);
    }

    /**
     * Server-backed playlist search. It posts the page from fetchPage with url as "urlSearch", and
     * each result needs id, title, user, image and an integer videoCount.
     */
    public static void searchPlaylists(Context context, String url, PlaylistCallback callback) {
        ArrayList<PlaylistObject> playlists = new ArrayList<>();
        String nextPageUrl = null;
        String responseContent;

        try {
            String parseUrl = AppUtils.getParseUrl("");
            responseContent = PageFetcher.fetchPage(context, url);
            OkHttpClient client = new OkHttpClient();

            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("content", responseContent);
            formBuilder.add("urlSearch", url);
            FormBody formBody = formBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(parseUrl);
            requestBuilder.post(formBody);
            Request httpRequest = requestBuilder.build();

            // Blocking request, so the caller must be on a background thread.
            String responseString = client.newCall(httpRequest).execute().body().string();

            if (!TextUtils.isEmpty(responseString)) {
                JSONObject jsonResponse = new JSONObject(responseString);
                JSONArray resultsArray = jsonResponse.getJSONArray("results");

                if (resultsArray.length() > 0) {
                    for (int i = 0; i < resultsArray.length(); i++) {
                        JSONObject mediaObject = resultsArray.getJSONObject(i);
                        String playlistId = mediaObject.getString("id");
                        String title = mediaObject.getString("title");
                        String user = mediaObject.getString("user");
                        String image = mediaObject.getString("image");
                        // getInt throws on non-numeric text, which ends the loop and keeps earlier
                        // playlists.
                        int videoCount = mediaObject.getInt("videoCount");

                        PlaylistObject playlist = new PlaylistObject();
                        playlist.setId(playlistId);
                        playlist.setUser(user);
                        playlist.setVideoCount(videoCount);
                        playlist.setImage(image);
                        playlist.setTitle(title);
                        playlists.add(playlist);
                    }
                }

                // A missing "nextPageUrl" leaves the parsed playlists in place and the next page
                // null.
                nextPageUrl = jsonResponse.getString("nextPageUrl");
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        callback.onResult(playlists, nextPageUrl);
    }

    /**
     * Uses the same page extraction as getRelatedVideos but collects compactPlaylistRenderer
     * entries. When no item section is found, it delivers an empty list with "".
     */
    public static void getRelatedPlaylists(Context context, String url, PlaylistCallback callback) {
        ArrayList<PlaylistObject> playlists = new ArrayList<>();
        String nextPageUrl = "";

        String content = PageFetcher.fetchPage(context, url);
        String lookFor = "\\\"sectionListRenderer\\\":(.*)\\}\\;";
        Pattern pattern = Pattern.compile(lookFor);
        Matcher matcher = pattern.matcher(content);

        if (matcher.find()) {
            // As in getRelatedVideos, a closing brace is restored after the captured text.
            String sectionListJson = matcher.group(1) + "}";

            try {
                JSONObject jsonObject = new JSONObject(sectionListJson);
                JSONArray contentsArray = jsonObject.getJSONArray("contents");
                JSONObject itemSectionRenderer = null;

                for (int j = 0; j < contentsArray.length(); j++) {
                    JSONObject itemObj = contentsArray.getJSONObject(j);
                    if (itemObj.toString().contains("itemSectionRenderer")) {
                        itemSectionRenderer = itemObj.getJSONObject("itemSectionRenderer");
                    }
                }

                // When no entry matched, this check skips parsing and the next-page lookup.
                if (itemSectionRenderer != null) {
                    JSONArray resultsArray = itemSectionRenderer.getJSONArray("contents");
                    for (int j = 0; j < resultsArray.length(); j++) {
                        JSONObject mediaRenderObj = resultsArray.getJSONObject(j);

                        if (mediaRenderObj.has("compactPlaylistRenderer")) {
                            JSONObject compactPlaylistRenderer = mediaRenderObj.getJSONObject("compactPlaylistRenderer");

                            String playlistId = compactPlaylistRenderer.getString("playlistId");
                            String title = extractText(compactPlaylistRenderer.getJSONObject("title"));
                            // Index 1 requires at least two thumbnails; with only one the lookup
                            // throws and ends the loop.
                            String image = compactPlaylistRenderer.getJSONObject("thumbnail")
                                    .getJSONArray("thumbnails")
                                    .getJSONObject(1)
                                    .getString("url");

                            if (!image.contains("http")) {
                                image = "https:" + image;
                            }

                            // The short count text must be a plain integer, so "25" gives 25. Text
                            // with letters or separators throws NumberFormatException, and the
                            // broad catch ends the loop.
                            int videoCount = Integer.parseInt(extractText(compactPlaylistRenderer.getJSONObject("videoCountShortText")));
                            String user = extractText(compactPlaylistRenderer.getJSONObject("longBylineText"));

                            PlaylistObject playlistObject = new PlaylistObject();
                            playlistObject.setId(playlistId);
                            playlistObject.setTitle(title);
                            playlistObject.setUser(user);
                            playlistObject.setImage(image);
                            playlistObject.setVideoCount(videoCount);
                            playlists.add(playlistObject);
                        }
                    }

                    if (itemSectionRenderer.has("continuations")) {
                        JSONArray contentsNextPage = itemSectionRenderer.getJSONArray("continuations");
                        JSONObject contentsNextPageObj = contentsNextPage.getJSONObject(0).getJSONObject("nextContinuationData");
                        String continuation = contentsNextPageObj.getString("continuation");
                        // The next address is url with pbj, ctoken, continuation and itct
                        // appended, with the token repeated.
                        nextPageUrl = url + "&pbj=1&ctoken=" + continuation + "&continuation=" + continuation + "&itct=" + contentsNextPageObj.getString("clickTrackingParams");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        callback.onResult(playlists, nextPageUrl);
    }

    /**
     * Server-backed playlist search over fetchJson. searchQuery is sent as "urlSearch", and url is
     * only fetched.
     */
    public static void searchPlaylistsFromUrl(Context context, String searchQuery, String url, PlaylistCallback callback) {
        ArrayList<PlaylistObject> playlists = new ArrayList<>();
        String nextPageUrl = null;
        String responseContent;

        try {
            String parseUrl = AppUtils.getParseUrl("");
            responseContent = PageFetcher.fetchJson(context, url);
            OkHttpClient client = new OkHttpClient();

            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("content", responseContent);
            formBuilder.add("urlSearch", searchQuery);
            FormBody formBody = formBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(parseUrl);
            requestBuilder.post(formBody);
            Request httpRequest = requestBuilder.build();

            // Blocking request, as in the other server-backed methods.
            String responseString = client.newCall(httpRequest).execute().body().string();

            if (!TextUtils.isEmpty(responseString)) {
                JSONObject jsonResponse = new JSONObject(responseString);
                JSONArray resultsArray = jsonResponse.getJSONArray("results");

                if (resultsArray.length() > 0) {
                    for (int i = 0; i < resultsArray.length(); i++) {
                        JSONObject mediaObject = resultsArray.getJSONObject(i);
                        String playlistId = mediaObject.getString("id");
                        String title = mediaObject.getString("title");
                        String user = mediaObject.getString("user");
                        String image = mediaObject.getString("image");
                        int videoCount = mediaObject.getInt("videoCount");

                        PlaylistObject playlist = new PlaylistObject();
                        playlist.setId(playlistId);
                        playlist.setUser(user);
                        playlist.setVideoCount(videoCount);
                        playlist.setImage(image);
                        playlist.setTitle(title);
                        playlists.add(playlist);
                    }
                }

                // Read after the loop, so the playlists survive a missing key and only the next
                // page is lost.
                nextPageUrl = jsonResponse.getString("nextPageUrl");
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        callback.onResult(playlists, nextPageUrl);
    }

    /**
     * Continuation parser for playlistRenderer entries. Fetching and shape handling match
     * parseVideoContinuation, including that pageContent is fetched and url is only the base of
     * the next page.
     */
    public static void getChannelPlaylists(Context context, String url, String pageContent, PlaylistCallback callback) {
        ArrayList<PlaylistObject> playlists = new ArrayList<>();
        String nextPageUrl = "";

        String content = PageFetcher.fetchJson(context, pageContent);

        if (!TextUtils.isEmpty(content)) {
            try {
                JSONArray jsonArray = new JSONArray(content);
                JSONObject itemSectionContinue = jsonArray.getJSONObject(1)
                        .getJSONObject("response")
                        .getJSONObject("continuationContents");

                JSONArray resultsArray = null;
                JSONArray contentsNextPageArray = null;

                // The same two continuation shapes as in parseVideoContinuation. If neither is
                // present, the null array makes the loop throw, and the result is an empty list
                // with "".
                if (itemSectionContinue.has("itemSectionContinuation")) {
                    JSONObject itemSectionContinuation = itemSectionContinue.getJSONObject("itemSectionContinuation");
                    resultsArray = itemSectionContinuation.getJSONArray("contents");

                    if (itemSectionContinuation.has("continuations")) {
                        contentsNextPageArray = itemSectionContinuation.getJSONArray("continuations");
                    }
                } else if (itemSectionContinue.has("sectionListContinuation")) {
                    JSONObject sectionListContinuationObj = itemSectionContinue.getJSONObject("sectionListContinuation");
                    resultsArray = sectionListContinuationObj.getJSONArray("contents")
                            .getJSONObject(0)
                            .getJSONObject("itemSectionRenderer")
                            .getJSONArray("contents");

                    if (sectionListContinuationObj.has("continuations")) {
                        contentsNextPageArray = sectionListContinuationObj.getJSONArray("continuations");
                    }
                }

                for (int j = 0; j < resultsArray.length(); j++) {
                    JSONObject mediaRenderObj = resultsArray.getJSONObject(j);

                    if (mediaRenderObj.has("playlistRenderer")) {
                        JSONObject playlistRenderer = mediaRenderObj.getJSONObject("playlistRenderer");
                        // playlistId, title and shortBylineText are required; any one missing ends
                        // the loop.
                        String playlistId = playlistRenderer.getString("playlistId");
                        String title = extractText(playlistRenderer.getJSONObject("title"));
                        String user = extractText(playlistRenderer.getJSONObject("shortBylineText"));
                        // The thumbnail sits under an array of thumbnail sets; the first image of
                        // the first set is used.
                        String image = playlistRenderer.getJSONArray("thumbnails")
                                .getJSONObject(0)
                                .getJSONArray("thumbnails")
                                .getJSONObject(0)
                                .getString("url");

                        if (!image.startsWith("http")) {
                            image = "https:" + image;
                        }

                        // Read with getInt, which accepts a number or a numeric string.
                        int videoCount = playlistRenderer.getInt("videoCount");

                        PlaylistObject playlistObject = new PlaylistObject();
                        playlistObject.setId(playlistId);
                        playlistObject.setTitle(title);
                        playlistObject.setUser(user);
                        playlistObject.setImage(image);
                        playlistObject.setVideoCount(videoCount);
                        playlists.add(playlistObject);
                    }
                }

                if (contentsNextPageArray != null) {
                    JSONObject contentsNextPage = contentsNextPageArray.getJSONObject(0).getJSONObject("nextContinuationData");
                    String continuation = contentsNextPage.getString("continuation");
                    // The first continuation supplies both token and params, appended to url
                    // unencoded.
                    nextPageUrl = url + "&pbj=1&ctoken=" + continuation + "&continuation=" + continuation + "&itct=" + contentsNextPage.getString("clickTrackingParams");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        callback.onResult(playlists, nextPageUrl);
    }

    /**
     * Gets the videos of a playlist page. It builds the address with YoutubeUtils.buildUrl and
     * cuts out the section list with the regex. The first item of the item section must be a
     * playlistVideoListRenderer, and its playlistVideoRenderer entries become VideoObjects
     * delivered through a VideoCallback.
     */
    public static void getRelatedPlaylistsFromUrl(Context context, String url, VideoCallback callback) {
        ArrayList<VideoObject> videos = new ArrayList<>();
        String nextPageUrl = "";
        ApiEndpoints endpoints = new ApiEndpoints(context);

        // Both address building and fetching run outside any try, so their unchecked exceptions
        // reach the caller.
        String content = PageFetcher.fetchPage(context, YoutubeUtils.buildUrl(endpoints, url));
        String lookFor = "\\\"sectionListRenderer\\\":(.*)\\}\\;";
        Pattern pattern = Pattern.compile(lookFor);
        Matcher matcher = pattern.matcher(content);

        if (matcher.find()) {
            // Restores the closing brace consumed by the pattern, as in getRelatedVideos.
            String sectionListJson = matcher.group(1) + "}";

            try {
                JSONObject jsonObject = new JSONObject(sectionListJson);
                JSONArray contentsArray = jsonObject.getJSONArray("contents");
                JSONObject itemSectionRenderer = null;

                for (int j = 0; j < contentsArray.length(); j++) {
                    JSONObject itemObj = contentsArray.getJSONObject(j);
                    if (itemObj.toString().contains("itemSectionRenderer")) {
                        itemSectionRenderer = itemObj.getJSONObject("itemSectionRenderer");
                    }
                }

                // Only the first element is examined; if it is not a playlistVideoListRenderer,
                // the lookup throws and an empty list is delivered.
                JSONObject playlistVideoListObject = itemSectionRenderer.getJSONArray("contents")
                        .getJSONObject(0)
                        .getJSONObject("playlistVideoListRenderer");

                JSONArray playlistContentsArray = playlistVideoListObject.getJSONArray("contents");
                for (int j = 0; j < playlistContentsArray.length(); j++) {
                    JSONObject mediaRenderObj = playlistContentsArray.getJSONObject(j);

                    if (mediaRenderObj.has("playlistVideoRenderer")) {
                        JSONObject playlistVideoRenderer = mediaRenderObj.getJSONObject("playlistVideoRenderer");

                        String videoId = playlistVideoRenderer.getString("videoId");
                        String title = extractText(playlistVideoRenderer.getJSONObject("title"));
                        String image = "";

                        // The index-1 thumbnail lookup sits inside the inner try, so an item with
                        // a single thumbnail keeps "" and is still listed.
                        try {
                            image = playlistVideoRenderer.getJSONObject("thumbnail")
                                    .getJSONArray("thumbnails")
                                    .getJSONObject(1)
                                    .getString("url");
                            if (!image.contains("http")) {
                                image = "https:" + image;
                            }
                        } catch (Exception ignored) {}

                        // Duration and byline are optional; date and views are not present on
                        // these items.
                        String duration = playlistVideoRenderer.has("lengthText") ? extractText(playlistVideoRenderer.getJSONObject("lengthText")) : "";
                        String user = playlistVideoRenderer.has("shortBylineText") ? extractText(playlistVideoRenderer.getJSONObject("shortBylineText")) : "";

                        VideoObject videoObject = new VideoObject();
                        videoObject.setId(videoId);
                        videoObject.setTitle(title);
                        videoObject.setUser(user);
                        videoObject.setImage(image);
                        videoObject.setDate("");
                        videoObject.setDuration(YoutubeUtils.parseDuration(duration));
                        videoObject.setViews(YoutubeUtils.parseViews(""));

                        // Items without a byline are dropped, as in getPlaylistVideos.
                        if (!TextUtils.isEmpty(user)) {
                            videos.add(videoObject);
                        }
                    }
                }

                if (playlistVideoListObject.has("continuations")) {
                    JSONArray contentsNextPage = playlistVideoListObject.getJSONArray("continuations");
                    JSONObject contentsNextPageObj = contentsNextPage.getJSONObject(0).getJSONObject("nextContinuationData");
                    String continuation = contentsNextPageObj.getString("continuation");
                    // The next page points at the fixed browse_ajax address, not at url.
                    nextPageUrl = "https://www.youtube.com/browse_ajax?ctoken=" + continuation + "&continuation=" + continuation + "&itct=" + contentsNextPageObj.getString("clickTrackingParams");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        callback.onResult(videos, nextPageUrl);
    }

    // Reads a text node given either as "simpleText" or as a list of "runs"
    public static String extractText(JSONObject object) {
        // simpleText wins when both keys exist. Runs are joined with no separator, so
        // [{"text":"Foo "},{"text":"Bar"}] yields "Foo Bar", and an object with neither key yields
        // "".
        StringBuilder text = new StringBuilder();

        try {
            if (object.has("simpleText")) {
                text.append(object.getString("simpleText"));
            } else if (object.has("runs")) {
                JSONArray jsonArray = object.getJSONArray("runs");

                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // A run without "text" throws; the catch then returns the runs joined so
                        // far, for example just "Foo " when the second run is malformed.
                        text.append(jsonArray.getJSONObject(i).getString("text"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return text.toString();
    }
}
