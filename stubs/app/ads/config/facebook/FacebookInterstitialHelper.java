// Stand-in for the Facebook Audience Network interstitial helper (not rebuilt here): keeps the unit id, loads nothing.
package app.ads.config.facebook;

import android.content.Context;

public class FacebookInterstitialHelper {
    public static String adUnitId;

    public static void setAdUnitId(Context mContext, String id) {
        adUnitId = id;
    }
}
