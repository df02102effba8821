/*
 * Builds a plain ad request with nothing added to the builder, for any ad load.
 */
package unnamed;

import com.google.android.gms.ads.AdRequest;

public final class AdRequestFactory {
    private AdRequestFactory() {
    }

    public static AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }
}
