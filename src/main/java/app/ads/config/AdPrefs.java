/*
 * Stores ad unit ids, the ad type list, an sa id and a hide flag as entries in one private
 * SharedPreferences file, whose name is held in a static field. Each typed getter and saver
 * forwards a fixed short key to four generic helpers, so each getX reads exactly what the matching
 * saveX wrote. Call setPrefsName before any read or write, because every helper opens the file by
 * its current name.
 */
package app.ads.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * AdPrefs is a utility class that reads or writes from SharedPreferences .
 */


public class AdPrefs {

    /**
     * Changing this later points all helpers at a different file, and values written under the old
     * name are no longer read back.
     */
    public static String prefsName = "FRM";
    /**
     * Public and mutable. setHideMyAd and isHideMyAd both read this field at call time, so
     * changing it between the two calls splits them across different keys.
     */
    public static String hideMyAdKey = "hide_my_ad";

    public static void setPrefsName(String prefsName) {
        AdPrefs.prefsName = prefsName;
    }

    /**
     * Returns the JSON text that AdConfigParser.saveAdsList writes with Gson, or null when nothing
     * has been saved.
     */
    public static String getAdTypeList(Context mContext) {
        return getString(mContext, "ad_type_list");
    }

    public static void saveAdTypeList(Context mContext, String ad_list) {
        saveString(mContext, "ad_type_list", ad_list);
    }

    public static void saveSaId(Context mContext, String saId) {
        saveString(mContext, "sa_id", saId);
    }

    public static String getSaId(Context mContext) {
        return getString(mContext, "sa_id");
    }

    public static String getAdMobBanner(Context mContext) {
        return getString(mContext, "am_ba");
    }

    public static void saveAdMobBanner(Context mContext, String adMobBannerId) {
        saveString(mContext, "am_ba", adMobBannerId);
    }

    public static String getAdMobInterstitial(Context mContext) {
        return getString(mContext, "am_in");
    }

    public static void saveAdMobInterstitial(Context mContext, String adMobInterstitialId) {
        saveString(mContext, "am_in", adMobInterstitialId);
    }


    public static String getAdMobNative(Context mContext) {
        return getString(mContext, "am_na");
    }

    public static void saveAdMobNative(Context mContext, String adMobNativeId) {
        saveString(mContext, "am_na", adMobNativeId);
    }


    public static String getAdMobVideo(Context mContext) {
        return getString(mContext, "am_vi");
    }

    public static void saveAdMobVideo(Context mContext, String adMobVideoId) {
        saveString(mContext, "am_vi", adMobVideoId);
    }


    public static String getFacebookBanner(Context mContext) {
        return getString(mContext, "fb_ba");
    }

    public static void saveFacebookBanner(Context mContext, String fbBanner) {
        saveString(mContext, "fb_ba", fbBanner);
    }

    public static String getFacebookInterstitial(Context mContext) {
        return getString(mContext, "fb_in");
    }

    public static void saveFacebookInterstitial(Context mContext, String fbInterstitial) {
        saveString(mContext, "fb_in", fbInterstitial);
    }

    public static String getFacebookRewarded(Context mContext) {
        return getString(mContext, "fb_re");
    }

    public static void saveFacebookRewarded(Context mContext, String fbRewarded) {
        saveString(mContext, "fb_re", fbRewarded);
    }

    public static String getFacebookNative(Context mContext) {
        return getString(mContext, "fb_na");
    }

    public static void saveFacebookNative(Context mContext, String fbNative) {
        saveString(mContext, "fb_na", fbNative);
    }

    public static String getFacebookVideo(Context mContext) {
        return getString(mContext, "fb_vi");
    }

    public static void saveFacebookVideo(Context mContext, String fbVideo) {
        saveString(mContext, "fb_vi", fbVideo);
    }

    public static void setHideMyAd(Context mContext, boolean isHidden) {
        saveBoolean(mContext, hideMyAdKey, isHidden);
    }

    public static boolean isHideMyAd(Context mContext) {
        return getBoolean(mContext, hideMyAdKey);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background. A
     * following getString sees the new value, but a process kill right after the call may lose it.
     */
    public static void saveString(Context mContext, String key, String value) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void saveBoolean(Context mContext, String key, boolean value) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Returns null for a missing key, so the typed id getters return null rather than an empty
     * string.
     */
    public static String getString(Context mContext, String key) {
        return mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * A flag that was never saved reads as false.
     */
    public static boolean getBoolean(Context mContext, String key) {
        return mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(key, false);
    }


}
