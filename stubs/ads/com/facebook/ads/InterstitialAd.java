// Stand-in for the Facebook Audience Network SDK (no ad server here).
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Unlike the Audience Network SDK, loadAd never requests an ad: it posts NO_FILL on the main
 * thread unless destroy() ran first, and withCacheFlags ignores its flag.
 */
public final class InterstitialAd implements Ad {
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
    }

    public InterstitialLoadAdConfigBuilder buildLoadAdConfig() {
        return new InterstitialLoadAdConfigBuilder();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        final InterstitialAdListener listener = config.listener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed) {
                listener.onError(this, AdError.NO_FILL);
            }
        });
    }

    public InterstitialShowAdConfigBuilder buildShowAdConfig() {
        return new InterstitialShowAdConfigBuilder();
    }

    /** Nothing is ever loaded, so nothing is shown. */
    public boolean show(InterstitialShowAdConfig config) {
        return false;
    }

    public void destroy() {
        destroyed = true;
    }

    public static final class InterstitialLoadAdConfigBuilder {
        private InterstitialAdListener listener;

        public InterstitialLoadAdConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialLoadAdConfigBuilder withCacheFlags(CacheFlag cacheFlag) {
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(listener);
        }
    }

    public static final class InterstitialLoadAdConfig {
        final InterstitialAdListener listener;

        InterstitialLoadAdConfig(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }

    public static final class InterstitialShowAdConfigBuilder {
        public InterstitialShowAdConfig build() {
            return new InterstitialShowAdConfig();
        }
    }

    public static final class InterstitialShowAdConfig {
        InterstitialShowAdConfig() {
        }
    }
}
