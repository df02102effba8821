/*
 * Checks that each YoutubeResultParser call turns a fetched page into VideoObject or
 * PlaylistObject items plus a next-page URL, and that following that URL yields the final page
 * with an empty next value. Results reach the test through take, passed as the callback, which
 * stores the items and the next page in fields that ids, video and playlist format for comparison.
 * Stopping the inherited server, or pointing AppUtils.siteUrl at a closed port, checks that every
 * call still answers with an empty list. The YoutubeUtils duration and view parsers and the
 * PageFetcher failure result are covered too.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.Context;
import android.text.TextUtils;

import androidx.test.core.app.ApplicationProvider;

import com.mitara.songfree.AppTestSupport;
import com.mitara.songfree.model.PlaylistObject;
import com.mitara.songfree.model.VideoObject;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class YoutubeResultParserTest extends AppTestSupport {

    static final String SEARCH = "/results?search_query=love";
    static final String WATCH = "/watch?v=kT3mLp9QwEr";
    /**
     * The channel path is taken from TopMusicFragment, so these tests fetch the same page the Top
     * Music tab loads.
     */
    static final String CHANNEL = TopMusicFragment.TOP_MUSIC_URL;
    static final String PLAYLIST = "/playlist?list=PLr9kQ2xLoV3sT7uWbN5mC8dE1fG4hJ6pA";

    Context context = ApplicationProvider.getApplicationContext();
    List<Object> items = new ArrayList<>();
    String next;

    <T> void take(ArrayList<T> result, String nextPage) {
        // Copies any result type into a list of Object, so video and playlist results share one
        // field. next keeps the page URL for the following call.
        items = new ArrayList<Object>(result);
        next = nextPage;
    }

    /**
     * Joins the ids in order with single spaces, reading each item as a video or else as a
     * playlist.
     */
    String ids() {
        StringBuilder ids = new StringBuilder();
        for (Object item : items) {
            ids.append(item instanceof VideoObject ? ((VideoObject) item).getId() : ((PlaylistObject) item).getId()).append(' ');
        }
        return ids.toString().trim();
    }

    /**
     * Formats a video as id|title|user|duration|views with the duration in seconds, so FIRST is a
     * 252-second video with 1234567 views.
     */
    String video(int i) {
        VideoObject v = (VideoObject) items.get(i);
        return v.getId() + "|" + v.getTitle() + "|" + v.getUser() + "|" + v.getDuration() + "|" + v.getViews();
    }

    static final String LOVE1 = "kT3mLp9QwEr Zx8Nb2Vc5Lo Qa1Ws2Ed3Rf Lv7_Dy4Ok-Q Rm3Lv8At6Ar";
    static final String FIRST = "kT3mLp9QwEr|Endless Love - Acoustic Cover|Mia Harper|252|1234567";

    @Test
    public void videoCallsReturnPagesAndTheirNextPages() {
        // searchVideos is the one call given a full URL; the others here take a path or a
        // continuation URL.
        String site = AppUtils.siteUrl;
        YoutubeResultParser.searchVideos(context, "love", site + SEARCH, this::take);
        assertEquals(LOVE1, ids());
        assertEquals(FIRST, video(0));
        // The first page leaves a continuation URL. Passing it back returns the last page, a
        // single video, with an empty next.
        assertTrue(next, next.startsWith("https://www.youtube.com/browse_ajax?ctoken="));
        YoutubeResultParser.searchVideosPage(context, next, this::take);
        assertEquals("Jz5Cf2Sm9Bt", ids());
        assertEquals("", next);

        YoutubeResultParser.searchVideosWithDetails(context, SEARCH, this::take);
        assertEquals(LOVE1, ids());
        assertEquals(FIRST, video(0));
        YoutubeResultParser.searchVideosFromUrl(context, next, this::take);
        assertEquals("Jz5Cf2Sm9Bt", ids());

        // Given the page path as the second argument, it parses the first page; given the
        // continuation URL, it returns the next page.
        YoutubeResultParser.parseVideoContinuation(context, SEARCH, SEARCH, this::take);
        assertEquals(LOVE1, ids());
        assertEquals(FIRST, video(0));
        YoutubeResultParser.parseVideoContinuation(context, SEARCH, next, this::take);
        assertEquals("Jz5Cf2Sm9Bt", ids());
        assertEquals("", next);

        // Related videos from a watch page start with a different first item but share the other
        // four with the search results.
        YoutubeResultParser.getRelatedVideos(context, WATCH, this::take);
        assertEquals("Fs3Bf6Fr9Qz Zx8Nb2Vc5Lo Qa1Ws2Ed3Rf Lv7_Dy4Ok-Q Rm3Lv8At6Ar", ids());
        assertEquals("Fs3Bf6Fr9Qz|Folk Song by the Fire|Mia Harper|284|33000", video(0));
        YoutubeResultParser.parseVideoContinuation(context, WATCH, next, this::take);
        assertEquals("Jz5Cf2Sm9Bt Cr4Bl6Mx1Ks Mt9Rf2Cp7Yn Pn6Rx3Sl8Dz Vp0Dt4Hw7Gu", ids());

        YoutubeResultParser.getRelatedPlaylistsFromUrl(context, PLAYLIST, this::take);
        assertEquals(LOVE1, ids());
        // Videos read from a playlist page carry 0 views.
        assertEquals("kT3mLp9QwEr|Endless Love - Acoustic Cover|Mia Harper|252|0", video(0));
        YoutubeResultParser.getPlaylistVideos(context, next, this::take);
        assertEquals("Jz5Cf2Sm9Bt Fs3Bf6Fr9Qz", ids());
        assertEquals("", next);
        // Both the playlist path and its continuation URL work as input to getPlaylistVideos.
        YoutubeResultParser.getPlaylistVideos(context, PLAYLIST, this::take);
        assertEquals(LOVE1, ids());
        assertTrue(next, next.startsWith("https://www.youtube.com/browse_ajax?ctoken="));
    }

    static final String LISTS1 = "PLr9kQ2xLoV3sT7uWbN5mC8dE1fG4hJ6pA PLb4Rk7cM1nZ8qX2wY5vT0sU3pO6iL9eDh "
            + "PLp2Ia5No8Rl1Ka3Xz6Yc9Vb4Nm7Qw0Ert PLm6Ix3Hd9Gf2Sa5Jk8Lq1Wp4Zt7Yc0Bvk PLd3Ht8Gx5Jw1Qe7Ry4Uo2Ip9As6Df3Gh";
    static final String LAST = "PLf5Ks2Lm8Nb4Vc1Xz7Aq3Ws9Ed6Rf0Tg";

    String playlist(int i) {
        PlaylistObject p = (PlaylistObject) items.get(i);
        return p.getTitle() + "|" + p.getUser() + "|" + p.getVideoCount();
    }

    @Test
    public void playlistCallsReturnPagesAndTheirNextPages() {
        // Channel playlists come five to the first page and one, LAST, on the next. Each is
        // formatted as title|user|video count.
        YoutubeResultParser.getRelatedPlaylists(context, CHANNEL, this::take);
        assertEquals(LISTS1, ids());
        assertEquals("Love Songs Collection|Music|7", playlist(0));
        YoutubeResultParser.getChannelPlaylists(context, CHANNEL, next, this::take);
        assertEquals(LAST, ids());
        assertEquals("Folk and Acoustic|Music|3", playlist(0));
        assertEquals("", next);

        // Passing the channel path as the page argument returns the first page again.
        YoutubeResultParser.getChannelPlaylists(context, CHANNEL, CHANNEL, this::take);
        assertEquals(LISTS1, ids());
        assertEquals("Love Songs Collection|Music|7", playlist(0));

        YoutubeResultParser.searchPlaylists(context, CHANNEL, this::take);
        assertEquals(LISTS1, ids());
        assertEquals("Love Songs Collection|Music|7", playlist(0));
        // searchPlaylistsFromUrl continues from the next URL left by searchPlaylists and ends with
        // an empty next.
        YoutubeResultParser.searchPlaylistsFromUrl(context, "music", next, this::take);
        assertEquals(LAST, ids());
        assertEquals("", next);
    }

    @Test
    public void everyCallIsEmptyWhenFetchFails() throws Exception {
        int closed;
        // Binding port 0 gets a free port from the system. Closing the socket at once leaves a
        // port where connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        AppUtils.siteUrl = "http://localhost:" + closed;
        assertAllEmpty();
        // All calls run twice: once against the closed port, and once more with the test's server
        // stopped.
        server.stop(0);
        assertAllEmpty();
    }

    void assertAllEmpty() {
        String page = "https://www.youtube.com/browse_ajax?ctoken=x";
        List<Runnable> calls = new ArrayList<>();
        calls.add(() -> YoutubeResultParser.searchVideos(context, "love", AppUtils.siteUrl + SEARCH, this::take));
        calls.add(() -> YoutubeResultParser.searchVideosPage(context, page, this::take));
        calls.add(() -> YoutubeResultParser.searchVideosFromUrl(context, SEARCH, this::take));
        calls.add(() -> YoutubeResultParser.parseVideoContinuation(context, SEARCH, SEARCH, this::take));
        calls.add(() -> YoutubeResultParser.getPlaylistVideos(context, page, this::take));
        calls.add(() -> YoutubeResultParser.searchVideosWithDetails(context, SEARCH, this::take));
        calls.add(() -> YoutubeResultParser.getRelatedVideos(context, WATCH, this::take));
        calls.add(() -> YoutubeResultParser.searchPlaylists(context, CHANNEL, this::take));
        calls.add(() -> YoutubeResultParser.getRelatedPlaylists(context, CHANNEL, this::take));
        calls.add(() -> YoutubeResultParser.searchPlaylistsFromUrl(context, "music", CHANNEL, this::take));
        calls.add(() -> YoutubeResultParser.getChannelPlaylists(context, CHANNEL, CHANNEL, this::take));
        calls.add(() -> YoutubeResultParser.getRelatedPlaylistsFromUrl(context, PLAYLIST, this::take));
        for (int i = 0; i < calls.size(); i++) {
            // Setting items to null first makes a call that never invokes the callback fail on
            // items.size().
            items = null;
            calls.get(i).run();
            assertEquals("call " + i, 0, items.size());
            // next must be null or "" after a failure.
            assertTrue("call " + i, TextUtils.isEmpty(next));
        }
    }

    @Test
    public void durationsViewsAndFetchFailure() {
        // Hours, minutes and seconds: 1*3600 + 2*60 + 3 = 3723. "3:45" is 3*60 + 45 = 225, and an
        // empty string gives 0.
        assertEquals(3723, YoutubeUtils.parseDuration("1:02:03"));
        assertEquals(225, YoutubeUtils.parseDuration("3:45"));
        assertEquals(0, YoutubeUtils.parseDuration(""));
        // The comma is dropped from the digits, so "1,234 views" gives 1234. Text with no digits,
        // or no text at all, gives 0.
        assertEquals(1234, YoutubeUtils.parseViews("1,234 views"));
        assertEquals(0, YoutubeUtils.parseViews("No views"));
        assertEquals(0, YoutubeUtils.parseViews(""));
        // fetchJson returns a JSON array whose first element marks a browse page.
        assertTrue(PageFetcher.fetchJson(context, PLAYLIST).startsWith("[{\"page\":\"browse\"}"));
        // Once the server is stopped, both fetchers return an empty string instead of throwing.
        server.stop(0);
        assertEquals("", PageFetcher.fetchPage(context, PLAYLIST));
        assertEquals("", PageFetcher.fetchJson(context, PLAYLIST));
    }
}
