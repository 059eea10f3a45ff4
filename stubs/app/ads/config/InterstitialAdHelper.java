// Stand-in for the AdMob interstitial helper (ad network not rebuilt here): keeps the unit id, loads nothing.
package app.ads.config;

import android.content.Context;

public class InterstitialAdHelper {
    public static String adUnitId;

    public static void setAdUnitId(Context mContext, String id) {
        adUnitId = id;
    }
}
