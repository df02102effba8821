// Stand-in for the outside services the app com.mitara.songfree talks to, for tests on this machine:
//  - the app's config server:      GET  /config...            -> catalogue "config" object
//  - its parse server:             POST /parse                -> results parsed from the posted page
//  - the video site's pages:       GET  /results, /watch, /channel/ID/playlists, /playlist (HTML, or JSON with pbj=1)
//                                  and their continuation JSON (any path with ctoken=..., e.g. /browse_ajax)
//  - the search-suggestion service: GET /complete/search?q=...
//  - thumbnails:                   GET  /vi/ID/NAME.jpg        -> small solid-colour PNG
// Every answer is computed from the request and the catalogue file (System property standin.catalogue).
package standin;

import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.imageio.ImageIO;
import org.json.*;

/**
 * Serves every listed endpoint from one handler over maps filled in the constructor and only read
 * afterwards, so the four pool threads share no mutable state. route() dispatches by path; the
 * video-site branch, site(), takes a listing kind and key from the path or from a continuation
 * token, gets the full list from items(), and serves five entries per page through render() and
 * continuation(). parse() goes the other way, walking posted HTML or JSON for renderer objects and
 * flattening them into plain results.
 */
public class StandInServer implements HttpHandler {
  static final int PAGE = 5;
  static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8;
  static final Pattern THUMB = Pattern.compile("/vi/([^/]+)/[^/]+\\.jpg");
  static final Pattern CHANNEL = Pattern.compile("/channel/([^/]+)(/playlists)?/?");
  static final String JSON = "application/json; charset=utf-8";

  final JSONObject cat, channel;
  final Map<String, JSONObject> videos = new LinkedHashMap<>(), lists = new LinkedHashMap<>();

  StandInServer(JSONObject cat) throws Exception {
    this.cat = cat;
    channel = cat.getJSONObject("channel");
    JSONArray a = cat.getJSONArray("videos");
    for (int i = 0; i < a.length(); i++) videos.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
    a = cat.getJSONArray("playlists");
    for (int i = 0; i < a.length(); i++) lists.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
  }

  public static HttpServer start(int port) throws IOException {
    System.setProperty("java.awt.headless", "true");
    String file = System.getProperty("standin.catalogue", "stubs/server/catalogue.json");
    StandInServer handler;
    try {
      handler = new StandInServer(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), UTF8)));
    } catch (Exception e) {
      throw new IOException("bad catalogue " + file, e);
    }
    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    s.createContext("/", handler);
    s.setExecutor(Executors.newFixedThreadPool(4, r -> { // daemon threads: never keep the test JVM alive
      Thread t = new Thread(r, "standin-http");
      t.setDaemon(true);
      return t;
    }));
    s.start();
    return s;
  }

  public static void main(String[] args) throws IOException {
    HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
    System.out.println("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + s.getAddress().getPort());
  }

  @Override
  public void handle(HttpExchange x) throws IOException {
    try {
      route(x);
    } catch (Throwable e) {
      try { // 400 for a bad token or number, else 500; fails harmlessly if headers went out already
        send(x, e instanceof IllegalArgumentException ? 400 : 500, "text/plain; charset=utf-8", String.valueOf(e));
      } catch (Throwable ignored) {
      }
    } finally {
      x.close();
    }
  }

  void route(HttpExchange x) throws Exception {
    String path = x.getRequestURI().getPath();
    Map<String, String> q = form(x.getRequestURI().getRawQuery());
    String host = x.getRequestHeaders().getFirst("Host");
    String base = "http://" + (host != null ? host : "localhost:" + x.getLocalAddress().getPort());
    Matcher m;
    if (path.startsWith("/config")) {
      send(x, 200, JSON, cat.getJSONObject("config").toString());
    } else if (path.equals("/parse")) {
      if (!"POST".equals(x.getRequestMethod())) { send(x, 405, JSON, "{}"); return; }
      String body = new String(x.getRequestBody().readAllBytes(), UTF8);
      send(x, 200, JSON, parse(form(body).get("content")).toString());
    } else if (path.equals("/complete/search")) {
      String term = q.getOrDefault("q", "");
      JSONArray hits = new JSONArray();
      for (JSONObject v : videos.values()) {
        String t = v.getString("title").toLowerCase(Locale.ROOT);
        if (hits.length() < 8 && t.contains(term.toLowerCase(Locale.ROOT))) hits.put(t);
      }
      send(x, 200, JSON, new JSONArray().put(term).put(hits).toString());
    } else if ((m = THUMB.matcher(path)).matches()) {
      BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
      int rgb = m.group(1).hashCode() & 0xFFFFFF;
      for (int y = 0; y < 90; y++) for (int i = 0; i < 120; i++) img.setRGB(i, y, rgb);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(img, "png", out);
      send(x, 200, "image/png", out.toByteArray());
    } else {
      site(x, path, q, base);
    }
  }

  /** The video site's pages; a ctoken parameter on any path selects the continuation JSON. */
  void site(HttpExchange x, String path, Map<String, String> q, String base) throws Exception {
    String kind, key, tok = q.get("ctoken");
    int off = 0;
    Matcher m;
    if (tok != null) {
      // Tokens are this server's own Base64url text kind|key|offset, split at the first and last
      // bar so a key may itself hold bars; a bad token or a non-numeric offset throws
      // IllegalArgumentException and so gives 400.
      String s = new String(Base64.getUrlDecoder().decode(tok), UTF8);
      int a = s.indexOf('|'), b = s.lastIndexOf('|');
      if (a < 0 || a == b) throw new IllegalArgumentException("bad ctoken " + s);
      kind = s.substring(0, a);
      key = s.substring(a + 1, b);
      off = Integer.parseInt(s.substring(b + 1));
    } else if (path.equals("/results")) {
      kind = "search"; key = q.getOrDefault("search_query", "");
    } else if (path.equals("/watch")) {
      kind = "related"; key = q.get("v");
    } else if ((m = CHANNEL.matcher(path)).matches()) {
      kind = "channel"; key = m.group(1);
    } else if (path.equals("/playlist")) {
      kind = "playlist"; key = q.get("list");
    } else {
      kind = key = null;
    }
    List<JSONObject> all = kind == null ? null : items(kind, key);
    if (all == null) { send(x, 404, "text/plain; charset=utf-8", "not found"); return; }
    // Without a token, pbj=1 selects the JSON form; otherwise the first page comes wrapped in HTML
    // as a ytInitialData script.
    if (tok == null && !"1".equals(q.get("pbj"))) { send(x, 200, "text/html; charset=utf-8", html(kind, key, all, base)); return; }
    JSONObject c = new JSONObject().put("contents", render(kind, all, off, false, base));
    continuation(c, kind, key, off, all.size());
    String name = kind.equals("channel") ? "sectionListContinuation"
        : kind.equals("playlist") ? "playlistVideoListContinuation" : "itemSectionContinuation";
    String page = kind.equals("search") ? "search" : kind.equals("related") ? "watch" : "browse";
    JSONArray r = new JSONArray().put(new JSONObject().put("page", page))
        .put(new JSONObject().put("response", new JSONObject().put("continuationContents", new JSONObject().put(name, c))));
    send(x, 200, JSON, r.toString());
  }

  /** All entries of a listing (videos or playlists), or null when the key names nothing. */
  List<JSONObject> items(String kind, String key) throws Exception {
    if (key == null) return null;
    List<JSONObject> r = new ArrayList<>();
    if (kind.equals("search")) {
      for (JSONObject v : videos.values()) {
        String hay = (v.getString("title") + " " + v.getString("user")).toLowerCase(Locale.ROOT);
        boolean ok = true;
        // Every whitespace-separated word must occur in title plus user; an empty query splits to
        // one empty word and so matches all videos.
        for (String w : key.toLowerCase(Locale.ROOT).trim().split("\\s+")) ok &= hay.contains(w);
        if (ok) r.add(v);
      }
    } else if (kind.equals("related")) {
      JSONObject v = videos.get(key);
      if (v == null) return null;
      for (JSONObject o : videos.values()) if (o != v && o.getString("user").equals(v.getString("user"))) r.add(o);
      for (JSONObject o : videos.values()) if (o != v && !r.contains(o)) r.add(o);
    } else if (kind.equals("channel")) {
      if (!channel.getString("id").equals(key)) return null;
      JSONArray ids = channel.getJSONArray("playlistIds");
      for (int i = 0; i < ids.length(); i++) if (lists.containsKey(ids.getString(i))) r.add(lists.get(ids.getString(i)));
    } else if (kind.equals("playlist")) {
      JSONObject p = lists.get(key);
      if (p == null) return null;
      JSONArray ids = p.getJSONArray("videoIds");
      for (int i = 0; i < ids.length(); i++) if (videos.containsKey(ids.getString(i))) r.add(videos.get(ids.getString(i)));
    } else {
      return null;
    }
    return r;
  }

  String html(String kind, String key, List<JSONObject> all, String base) throws Exception {
    JSONObject inner = new JSONObject().put("contents", render(kind, all, 0, true, base));
    continuation(inner, kind, key, 0, all.size());
    if (kind.equals("playlist"))
      inner = new JSONObject().put("contents", new JSONArray().put(new JSONObject().put("playlistVideoListRenderer", inner)));
    JSONObject section = new JSONObject().put("contents", new JSONArray().put(new JSONObject().put("itemSectionRenderer", inner)));
    return "<html><body><script>var ytInitialData = {\"contents\":{\"sectionListRenderer\":" + section
        + "}};</script></body></html>";
  }

  /** One page (PAGE entries from off) of renderers; html selects the HTML page's renderer types. */
  JSONArray render(String kind, List<JSONObject> all, int off, boolean html, String base) throws Exception {
    JSONArray out = new JSONArray(), section = new JSONArray();
    for (int i = Math.max(off, 0); i < Math.min(all.size(), off + PAGE); i++) {
      if (!kind.equals("channel")) {
        String type = kind.equals("playlist") ? "playlistVideoRenderer" : html ? "compactVideoRenderer" : "videoRenderer";
        out.put(video(type, all.get(i), base));
      } else if (html) {
        out.put(playlist("compactPlaylistRenderer", all.get(i), base));
      } else {
        section.put(playlist("playlistRenderer", all.get(i), base));
      }
    }
    if (section.length() > 0) out.put(new JSONObject().put("itemSectionRenderer", new JSONObject().put("contents", section)));
    return out;
  }

  void continuation(JSONObject o, String kind, String key, int off, int size) throws Exception {
    // Example with 12 entries: offset 0 gets a token for 5, offset 5 one for 10, and offset 10
    // none since 15 >= 12.
    if (off + PAGE >= size) return;
    String tok = Base64.getUrlEncoder().withoutPadding()
        .encodeToString((kind + "|" + key + "|" + (off + PAGE)).getBytes(UTF8));
    JSONObject d = new JSONObject().put("continuation", tok).put("clickTrackingParams", "ct");
    o.put("continuations", new JSONArray().put(new JSONObject().put("nextContinuationData", d)));
  }

  JSONObject video(String type, JSONObject v, String base) throws Exception {
    String id = v.getString("id");
    JSONObject r = new JSONObject().put("videoId", id)
        .put("title", type.equals("compactVideoRenderer") ? simple(v.getString("title")) : runs(v.getString("title")))
        .put("thumbnail", thumbs(base, id));
    if (type.equals("playlistVideoRenderer")) {
      r.put("lengthText", simple(v.getString("duration"))).put("shortBylineText", runs(v.getString("user")));
    } else {
      r.put("publishedTimeText", simple(v.getString("date")))
          .put("viewCountText", simple(String.format(Locale.US, "%,d views", v.getLong("views"))))
          .put("lengthText", simple(v.getString("duration")))
          .put("longBylineText", runs(v.getString("user")));
    }
    return new JSONObject().put(type, r);
  }

  JSONObject playlist(String type, JSONObject p, String base) throws Exception {
    List<JSONObject> vs = items("playlist", p.getString("id"));
    String first = vs.isEmpty() ? "none" : vs.get(0).getString("id");
    JSONObject r = new JSONObject().put("playlistId", p.getString("id")).put("title", simple(p.getString("title")));
    if (type.equals("compactPlaylistRenderer")) {
      r.put("thumbnail", thumbs(base, first)).put("videoCountShortText", simple(String.valueOf(vs.size())))
          .put("longBylineText", runs(p.getString("user")));
    } else {
      JSONArray t = new JSONArray().put(new JSONObject().put("url", base + "/vi/" + first + "/mqdefault.jpg"));
      r.put("shortBylineText", runs(p.getString("user")))
          .put("thumbnails", new JSONArray().put(new JSONObject().put("thumbnails", t)))
          .put("videoCount", vs.size());
    }
    return new JSONObject().put(type, r);
  }

  static JSONObject thumbs(String base, String id) throws Exception {
    return new JSONObject().put("thumbnails", new JSONArray()
        .put(new JSONObject().put("url", base + "/vi/" + id + "/default.jpg"))
        .put(new JSONObject().put("url", base + "/vi/" + id + "/mqdefault.jpg")));
  }

  static JSONObject simple(String s) throws Exception {
    return new JSONObject().put("simpleText", s);
  }

  static JSONObject runs(String s) throws Exception {
    return new JSONObject().put("runs", new JSONArray().put(new JSONObject().put("text", s)));
  }

  // ---- parse server ----

  JSONObject parse(String content) throws Exception {
    JSONArray results = new JSONArray();
    String[] next = new String[2];
    try {
      String s = content == null ? "" : content.trim();
      Object root = null;
      if (s.startsWith("[")) {
        root = new JSONArray(s);
      } else if (s.startsWith("{")) {
        root = new JSONObject(s);
      } else {
        int a = s.indexOf("ytInitialData");
        a = a < 0 ? -1 : s.indexOf('{', a);
        int b = a < 0 ? -1 : s.indexOf(";</script>", a);
        if (b > a) root = new JSONObject(s.substring(a, b));
      }
      walk(root, results, next);
    } catch (Exception e) {
      // Any failure while reading or walking yields empty results and an empty nextPageUrl rather
      // than an error status.
      results = new JSONArray();
      next[0] = null;
    }
    // The next-page URL points at the public site's host, not at this server.
    String url = next[0] == null ? "" : "https://www.youtube.com/browse_ajax?ctoken=" + next[0]
        + "&continuation=" + next[0] + "&itct=" + next[1];
    return new JSONObject().put("results", results).put("nextPageUrl", url);
  }

  void walk(Object o, JSONArray out, String[] next) throws Exception {
    if (o instanceof JSONArray) {
      JSONArray a = (JSONArray) o;
      for (int i = 0; i < a.length(); i++) walk(a.get(i), out, next);
    } else if (o instanceof JSONObject) {
      JSONObject j = (JSONObject) o;
      for (Iterator<String> it = j.keys(); it.hasNext(); ) {
        String k = it.next();
        Object v = j.get(k);
        JSONObject r = v instanceof JSONObject ? (JSONObject) v : null;
        if (r != null && (k.equals("videoRenderer") || k.equals("compactVideoRenderer") || k.equals("playlistVideoRenderer"))) {
          out.put(new JSONObject().put("id", r.optString("videoId")).put("title", text(r.opt("title")))
              .put("user", user(r)).put("image", image(r))
              .put("duration", seconds(text(r.opt("lengthText"))))
              .put("date", text(r.opt("publishedTimeText")))
              .put("view", number(text(r.opt("viewCountText")))));
        } else if (r != null && (k.equals("playlistRenderer") || k.equals("compactPlaylistRenderer"))) {
          Object n = r.has("videoCount") ? r.get("videoCount") : text(r.opt("videoCountShortText"));
          out.put(new JSONObject().put("id", r.optString("playlistId")).put("title", text(r.opt("title")))
              .put("user", user(r)).put("image", image(r)).put("videoCount", number(String.valueOf(n))));
        } else if (r != null && k.equals("nextContinuationData")) {
          // Only the first continuation met in key order is kept.
          if (next[0] == null && r.has("continuation")) {
            next[0] = r.getString("continuation");
            next[1] = r.optString("clickTrackingParams", "ct");
          }
        } else {
          walk(v, out, next);
        }
      }
    }
  }

  static String text(Object o) throws Exception {
    if (o instanceof String) return (String) o;
    if (!(o instanceof JSONObject)) return "";
    JSONObject j = (JSONObject) o;
    if (j.has("simpleText")) return j.getString("simpleText");
    JSONArray runs = j.optJSONArray("runs");
    StringBuilder b = new StringBuilder();
    for (int i = 0; runs != null && i < runs.length(); i++) b.append(runs.getJSONObject(i).optString("text"));
    return b.toString();
  }

  static String user(JSONObject r) throws Exception {
    for (String k : new String[] {"longBylineText", "shortBylineText", "ownerText"})
      if (r.has(k)) return text(r.get(k));
    return "";
  }

  static String image(JSONObject r) throws Exception {
    JSONObject t = r.optJSONObject("thumbnail");
    if (t == null && r.optJSONArray("thumbnails") != null && r.getJSONArray("thumbnails").length() > 0)
      t = r.getJSONArray("thumbnails").optJSONObject(0);
    JSONArray a = t == null ? null : t.optJSONArray("thumbnails");
    return a == null || a.length() == 0 ? "" : a.getJSONObject(0).optString("url");
  }

  static int seconds(String s) {
    int total = 0;
    for (String part : s.trim().split(":")) {
      if (!part.matches("\\d+")) return 0;
      // Example: 3:25 gives 205; any part that is not all digits, including an empty string, gives
      // 0.
      total = total * 60 + Integer.parseInt(part);
    }
    return total;
  }

  static int number(String s) {
    String d = s.replaceAll("[^0-9]", "");
    // Example: 1,234 views gives 1234; more than nine digits gives Integer.MAX_VALUE instead of
    // overflowing.
    return d.isEmpty() ? 0 : d.length() > 9 ? Integer.MAX_VALUE : Integer.parseInt(d);
  }

  // ---- plumbing ----

  static Map<String, String> form(String s) throws Exception {
    Map<String, String> m = new HashMap<>();
    if (s == null) return m;
    for (String p : s.split("&")) {
      if (p.isEmpty()) continue;
      int i = p.indexOf('=');
      String k = URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8");
      // Only the first value of a repeated key is kept.
      if (!m.containsKey(k)) m.put(k, i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "UTF-8"));
    }
    return m;
  }

  static void send(HttpExchange x, int code, String type, String body) throws IOException {
    send(x, code, type, body.getBytes(UTF8));
  }

  static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    if (body.length > 0) x.getResponseBody().write(body);
  }
}
