/*
 * Static helpers for server addresses, themes, device and permission checks, intent launching, and
 * loading and blurring bitmaps. The three host strings are read from system properties when the
 * class loads, falling back to built-in defaults, so a process can redirect every request by
 * setting those properties first. These strings are the only mutable state here.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class AppUtils {

    // The outside hosts, settings that runs and tests point at the stand-in server
    public static String serverUrl = System.getProperty("songfree.server", "http://localhost:8090");
    public static String siteUrl = System.getProperty("songfree.site", "https://www.youtube.com");
    public static String suggestUrl = System.getProperty("songfree.suggest", "https://suggestqueries.google.com");

    // the app's own signature permission: a receiver registered with it hears no other app's broadcasts
    public static final String BROADCAST_PERMISSION = "com.mitara.songfree.permission.BROADCAST";

    // the config server's address of a file
    public static String getServerUrl(String fileName) {
        // The name is appended without escaping, so config.json gives serverUrl +
        // /config/config.json.
        return serverUrl + "/config/" + fileName;
    }

    // the parse server's address
    public static String getParseUrl(String path) {
        // path is appended unchanged: /info gives serverUrl + /parse/info, and a path without a
        // leading slash runs straight into the word parse.
        return serverUrl + "/parse" + path;
    }

    public static String getThumbnailUrl(String url) {
        // Replaces a path segment of lower-case letters followed by default.jpg with
        // hqdefault.jpg, so both .../mqdefault.jpg and .../default.jpg become .../hqdefault.jpg.
        return url.replaceAll("/[a-z]*default\\.jpg", "/hqdefault.jpg");
    }

    public static void initApp(Context context) {
        ApiEndpoints settings = new ApiEndpoints(context);
        // Adds one to appOpenCount on each call, starting from 0 when the key is unset.
        settings.setAppOpenCount(settings.getAppOpenCount() + 1);
    }

    public static ArrayList<ColorTheme> getThemes() {
        ArrayList<ColorTheme> themes = new ArrayList<>();
        // The ids 1 to 5 are what ApiEndpoints stores under themeId, so a stored 0 never matches
        // and gives the fallback theme. The second number runs from 0 to 4 in list order.
        themes.add(new ColorTheme(1, 0, "Red", Color.parseColor("#B71C1C"), Color.parseColor("#D32F2F"), Color.parseColor("#C62828"),
                Color.parseColor("#E53935"), Color.parseColor("#D32F2F"), Color.WHITE, Color.WHITE, Color.parseColor("#212121"), Color.parseColor("#757575")));
        themes.add(new ColorTheme(2, 1, "Blue", Color.parseColor("#0D47A1"), Color.parseColor("#1976D2"), Color.parseColor("#1565C0"),
                Color.parseColor("#2979FF"), Color.parseColor("#1976D2"), Color.WHITE, Color.WHITE, Color.parseColor("#212121"), Color.parseColor("#757575")));
        themes.add(new ColorTheme(3, 2, "Green", Color.parseColor("#1B5E20"), Color.parseColor("#388E3C"), Color.parseColor("#2E7D32"),
                Color.parseColor("#00C853"), Color.parseColor("#388E3C"), Color.WHITE, Color.WHITE, Color.parseColor("#212121"), Color.parseColor("#757575")));
        themes.add(new ColorTheme(4, 3, "Purple", Color.parseColor("#4A148C"), Color.parseColor("#7B1FA2"), Color.parseColor("#6A1B9A"),
                Color.parseColor("#D500F9"), Color.parseColor("#7B1FA2"), Color.WHITE, Color.WHITE, Color.parseColor("#212121"), Color.parseColor("#757575")));
        themes.add(new ColorTheme(5, 4, "Dark", Color.BLACK, Color.parseColor("#212121"), Color.parseColor("#303030"),
                Color.parseColor("#FFC107"), Color.parseColor("#212121"), Color.parseColor("#212121"), Color.parseColor("#303030"), Color.WHITE, Color.parseColor("#BDBDBD")));
        return themes;
    }

    public static boolean hasStoragePermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    public static boolean isTablet(Context context) {
        // Masks out the size bits of screenLayout. LARGE and XLARGE both count as tablets because
        // their constants come after NORMAL.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static AlertDialog.Builder createDialogBuilder(Activity activity) {
        return new AlertDialog.Builder(activity);
    }

    public static void tintSeekBar(SeekBar seekBar, int color) {
        seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        // SRC_IN keeps each drawable's shape and replaces its colour, for both the track and the
        // thumb.
        seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static void openUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // the store app when there is one, else the web page
    public static void openStoreUrl(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage("com.android.vending");
        // resolveActivity returns null when no store app can open the URL. The package is then
        // cleared, so any handler, such as a browser, can open the link.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent.setPackage(null);
        }
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, "Share app"));
    }

    public static void sendFeedback(Context context) {
        String version = "";
        try {
            // If the package lookup fails, the subject carries no version text.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A bare mailto: URI with no recipient leaves the mail app to ask for one. NEW_TASK is
        // needed because context may not be an activity.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(context.getApplicationInfo().labelRes) + " " + version + " feedback");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Bitmap loadBitmap(Context context, String url) {
        try {
            // This is a blocking network call. On the main thread Android throws
            // NetworkOnMainThreadException, which the catch turns into null.
            byte[] bytes = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
            // decodeByteArray returns null for bytes that are not an image, so callers get null
            // for both network and decode failures.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // a box blur of the bitmap scaled by scale
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, float scale, int radius) {
        if (bitmap == null) {
            return null;
        }
        // The scaled size never drops below 1: a 100×50 bitmap at scale 0.1 gives 10×5, and at
        // 0.001 it gives 1×1.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        // The copy is mutable ARGB_8888, so setPixels can write back and each pixel is one packed
        // int.
        Bitmap result = Bitmap.createScaledBitmap(bitmap, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[width * height];
        // Results go to a separate array so that each average reads only original pixels and never
        // ones that are already blurred.
        int[] blurred = new int[width * height];
        result.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        // Neighbours past an edge are clamped to the nearest edge pixel, so every
                        // window takes (2·radius+1)² samples; radius 2 gives 25.
                        int c = pixels[Math.min(height - 1, Math.max(0, y + dy)) * width + Math.min(width - 1, Math.max(0, x + dx))];
                        // >>> keeps alpha in the range 0–255, where a signed shift would give
                        // negative values for alpha of 128 or more.
                        a += c >>> 24;
                        r += (c >> 16) & 0xFF;
                        g += (c >> 8) & 0xFF;
                        b += c & 0xFF;
                        n++;
                    }
                }
                // Integer division truncates each channel's average; with radius 1, a red sum of
                // 1000 over 9 samples gives 111.
                blurred[y * width + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        result.setPixels(blurred, 0, width, 0, 0, width, height);
        return result;
    }
}
