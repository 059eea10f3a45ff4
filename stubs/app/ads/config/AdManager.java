// Stand-in for the app's ad manager (AdMob / Facebook / SA ad networks, not rebuilt here): shows no ad.
package app.ads.config;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import app.ads.config.apply.AdFlags;

public class AdManager {
    /** Banners requested while banners are not hidden; the container is left empty. */
    public static int bannerRequests;
    /** Calls of initSa. */
    public static int initSaCalls;

    public static void loadBanner(Activity activity, LinearLayout container, int type) {
        if (AdFlags.getInstance().adsEnabled) {
            bannerRequests++;
        }
    }

    /** Shows nothing and calls cb at once. */
    public static void showInterstitial(Activity activity, AdCompletionCallback cb) {
        if (cb != null) {
            cb.onComplete();
        }
    }

    public static void initSa(Context mContext) {
        initSaCalls++;
    }
}
