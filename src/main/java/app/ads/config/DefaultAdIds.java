/*
 * Static lookups that read fallback ad unit ids from string resources through the Context they are
 * given. Each call reads the resource again and nothing is cached, so any Context that can resolve
 * the app's resources will do.
 */
package app.ads.config;

import android.content.Context;

import bigolive.filters.R;

/**
 * The ad unit ids used when the config gives none (string resources in ads_ids.xml).
 */
public class DefaultAdIds {

    /**
     * Each getter needs a non-null Context; the result is whatever the string resource holds.
     */
    public static String getAdMobBanner(Context mContext) {
        return mContext.getString(R.string.ads_default_admob_banner);
    }

    public static String getAdMobInterstitial(Context mContext) {
        return mContext.getString(R.string.ads_default_admob_interstitial);
    }

    public static String getAdMobNative(Context mContext) {
        return mContext.getString(R.string.ads_default_admob_native);
    }

    public static String getAdMobVideo(Context mContext) {
        return mContext.getString(R.string.ads_default_admob_video);
    }

    public static String getFacebookBanner(Context mContext) {
        return mContext.getString(R.string.ads_default_facebook_banner);
    }

    public static String getFacebookInterstitial(Context mContext) {
        return mContext.getString(R.string.ads_default_facebook_interstitial);
    }

    /**
     * Only the Facebook set has a rewarded id, while the AdMob set has a video id instead.
     */
    public static String getFacebookRewarded(Context mContext) {
        return mContext.getString(R.string.ads_default_facebook_rewarded);
    }

    public static String getFacebookNative(Context mContext) {
        return mContext.getString(R.string.ads_default_facebook_native);
    }
}
