package unnamed;

import java.util.Locale;

public class TimeFormatter {

    // seconds as "mm:ss", or "h:mm:ss" from an hour on
    public static String format(int seconds) {
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
