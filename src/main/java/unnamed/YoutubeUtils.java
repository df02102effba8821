package unnamed;

public class YoutubeUtils {

    // a site path, or a URL on the site's real address, against the site setting
    public static String buildUrl(ApiEndpoints endpoints, String url) {
        if (url.startsWith("http")) {
            return url.replace("https://www.youtube.com", AppUtils.siteUrl);
        }
        return AppUtils.siteUrl + url;
    }

    // "1:02:03", "3:45" or "" to seconds
    public static int parseDuration(String duration) {
        int seconds = 0;
        for (String part : duration.trim().split(":")) {
            if (!part.isEmpty()) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        }
        return seconds;
    }

    // "1,234 views", "No views" or "" to a number
    public static long parseViews(String views) {
        String digits = views.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
