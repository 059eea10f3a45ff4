/*
 * Turns a downloaded JSON array of config objects into stored ad ids, an ad type list and on/off
 * flags, then reports the outcome by broadcast. parseResponse walks every key of every object: the
 * key equal to versionCode supplies app-specific settings, and the key "common" supplies shared
 * fallbacks. Each flag is kept as 1, 0, or -1 for absent, and the apply methods let a version
 * value win over the common one. The static helpers share state only through the AdConfig and
 * AdFlags singletons and AdPrefs.
 */
package app.ads.config.apply;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a helper class to parse config response and update ad ids in Application storage
 */
public class AdConfigParser {
    public static void sendFailureResponse(Context mContext) {
        sendResponse(mContext, false,0);
    }

    /**
     * Returns 0, 1 or 2 from parseUpdateStatus. A 2 stops at once with a success broadcast and
     * applies none of the collected settings, while a 1 lets the settings be applied as well. A
     * null array returns 0 with no broadcast. Any exception in the loop or the apply steps sends a
     * failure broadcast carrying the code reached so far. If several objects hold the versionCode
     * key, each is applied in turn and the last one read wins.
     */
    public static int parseResponse(Context mContext, JSONArray adIdsArray, String versionCode, int currentVersion) {
        //parse response
        int resultCode = 0;
        if (adIdsArray != null) {

            //store Ads List
            List<String> adsList = null;
            List<String> commonAdList = null;

            // -1 marks a key that was absent or not readable as boolean. The apply methods then
            // fall back to the common value, and do nothing when both are -1.
            int common_disable_sa = -1;
            int disable_sa = -1;

            int hide_ad_home = -1;
            int common_hide_ad_home = -1;

            int hide_my_ad = -1;
            int common_hide_my_ad = -1;

            try {
                for (int i = 0; i < adIdsArray.length(); i++) {
                    JSONObject adIdsObject = adIdsArray.getJSONObject(i);
                    Iterator<String> keysIterator = adIdsObject.keys();

                    while (keysIterator.hasNext()) {
                        String keyVal = keysIterator.next();

                        if (keyVal.equals(versionCode)) {

                            // This is checked before anything else in the object, so that a result
                            // of 2 returns before any ad ids are saved.
                            resultCode = parseUpdateStatus(adIdsObject, keyVal, currentVersion);
                            if (resultCode == 2) {
                                sendResponse(mContext, true, resultCode);
                                return resultCode;
                            }

                            parseAdConfig(mContext, adIdsObject, keyVal);
                            disable_sa = parseDisableSa(adIdsObject, keyVal);

                            adsList = parseAdsList(adIdsObject, keyVal);

                            hide_ad_home = parseHideAdHome(adIdsObject, keyVal);
                            hide_my_ad = parseHideMyAd(adIdsObject, keyVal);

                        } else if (keyVal.equals("common")) {
                            commonAdList = parseAdsList(adIdsObject, keyVal);
                            common_disable_sa = parseDisableSa(adIdsObject, keyVal);
                            common_hide_ad_home = parseHideAdHome(adIdsObject, keyVal);
                            common_hide_my_ad = parseHideMyAd(adIdsObject, keyVal);
                        }

                    }
                }
                // Order matters here: storeAdsList puts the new list on AdConfig before
                // applySaStatus may remove "sa" from it.
                storeAdsList(mContext,adsList, commonAdList);
                applySaStatus(mContext,disable_sa,common_disable_sa);
                applyHideAdState(hide_ad_home, common_hide_ad_home);
                applyHideMyAd(mContext,hide_my_ad, common_hide_my_ad);

                if (resultCode == -1) {
                    resultCode = 0;
                }
                sendResponse(mContext, true, resultCode);
            } catch (Exception e) {
                sendResponse(mContext, false, resultCode);
            }
        }
        return resultCode;

    }



    /**
     * A null or empty list leaves the previously saved JSON in place.
     */
    public static void saveAdsList(Context mContext, List<String> adList) {
        if (adList!=null && adList.size()>0) {
            app.ads.config.AdPrefs.saveAdTypeList(mContext, new Gson().toJson(adList));
        }
    }

    /**
     * The status extra is 1 for success and 2 for failure. The update_app extra carries the
     * parseUpdateStatus code, which is 0 on a plain failure.
     */
    public static void sendResponse(Context mContext, boolean status, int result_code) {

        Intent intent = new Intent();
        intent.setAction("com.frmart.photoframe.PROCESS_RESPONSE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("status", status ? 1 : 2);
        intent.putExtra("update_app", result_code);
        mContext.sendBroadcast(intent);
    }


    /**
     * For example, hide_ad_home -1 with common 1 disables ads, while hide_ad_home 0 enables them
     * whatever common says. When both are -1, the current AdFlags value is kept.
     */
    public static void applyHideAdState(int hide_ad_home, int common_hide_ad_home) {
        if (hide_ad_home == 1) {
            app.ads.config.apply.AdFlags.getInstance().setAdsEnabled(false);
        } else if (hide_ad_home == 0) {
            app.ads.config.apply.AdFlags.getInstance().setAdsEnabled(true);
        } else {
            if (common_hide_ad_home == 1) {
                app.ads.config.apply.AdFlags.getInstance().setAdsEnabled(false);
            } else if (common_hide_ad_home == 0) {
                app.ads.config.apply.AdFlags.getInstance().setAdsEnabled(true);
            }
        }
    }

    /**
     * Uses the same precedence as applyHideAdState, but the result is persisted through AdPrefs
     * rather than held in memory.
     */
    public static void applyHideMyAd(Context mContext, int hide_my_ad, int common_hide_my_ad) {
        if (hide_my_ad == 1) {
            app.ads.config.apply.AdFlags.getInstance().setHideMyAd(mContext, true);
        } else if (hide_my_ad == 0) {
            app.ads.config.apply.AdFlags.getInstance().setHideMyAd(mContext, false);
        } else {
            if (common_hide_my_ad == 1) {
                app.ads.config.apply.AdFlags.getInstance().setHideMyAd(mContext, true);
            } else if (common_hide_my_ad == 0) {
                app.ads.config.apply.AdFlags.getInstance().setHideMyAd(mContext, false);
            }
        }
    }



    /**
     * A version list with at least one entry wins. An empty version list counts as missing, so the
     * common list is used instead. When neither has entries, AdConfig and the stored JSON keep
     * their old values.
     */
    public static void storeAdsList(Context mContext,List<String> adsList, List<String> commonAdList) {
        if (adsList!=null && adsList.size()>0) {
            app.ads.config.AdConfig.getInstance().setAdList(adsList);
            saveAdsList(mContext,adsList);
        }else  {
            if (commonAdList!=null &&
                    commonAdList.size()>0) {
                app.ads.config.AdConfig.getInstance().setAdList(commonAdList);
                saveAdsList(mContext,commonAdList);
            }
        }
    }


    /**
     * Removal acts on the list AdConfig holds, which is the one storeAdsList set, and drops only
     * the first "sa" entry. The JSON saved by saveAdsList was written before this step and still
     * contains "sa". A value of 0 calls AdManager.initSa instead.
     */
    public static void applySaStatus(Context mContext,int disable_sa, int common_disable_sa) {
        if(disable_sa == 1) {
            if(app.ads.config.AdConfig.getInstance().hasAdList()) {
                app.ads.config.AdConfig.getInstance().getAdList().remove("sa");
            }
        } else if(disable_sa == 0) {
            app.ads.config.AdManager.initSa(mContext);
        } else  {
            if(common_disable_sa == 1) {
                if(app.ads.config.AdConfig.getInstance().hasAdList()) {
                    app.ads.config.AdConfig.getInstance().getAdList().remove("sa");
                }
            } else if(common_disable_sa == 0){
                app.ads.config.AdManager.initSa(mContext);
            }

        }
    }

    /**
     * Every value is written, including null and empty strings, overwriting whatever was stored
     * under each key.
     */
    public static void saveAdIds(Context mContext,String admobBannerId, String admobInterstitialId,
                                  String admobVideoId, String admobNativeId, String facebookBannerId,
                                  String facebookRewardedId, String facebookInterstitialId, String facebookVideoId,
                                  String facebookNativeId, String saId) {
        app.ads.config.AdPrefs.saveAdMobBanner(mContext, admobBannerId);
        app.ads.config.AdPrefs.saveAdMobInterstitial(mContext, admobInterstitialId);
        app.ads.config.AdPrefs.saveAdMobNative(mContext, admobNativeId);
        app.ads.config.AdPrefs.saveAdMobVideo(mContext, admobVideoId);


        app.ads.config.AdPrefs.saveFacebookBanner(mContext, facebookBannerId);
        app.ads.config.AdPrefs.saveFacebookInterstitial(mContext,facebookInterstitialId);
        app.ads.config.AdPrefs.saveFacebookNative(mContext,facebookNativeId);
        app.ads.config.AdPrefs.saveFacebookRewarded(mContext,facebookRewardedId);
        app.ads.config.AdPrefs.saveFacebookVideo(mContext,facebookVideoId);

        app.ads.config.AdPrefs.saveSaId(mContext,saId);
    }

    /**
     * optString gives "" for a missing key, so absent ids are stored as empty strings, and
     * AdConfig's getters then return the defaults. Null is passed where a facebook video id would
     * go. Ids are saved to AdPrefs before being applied in memory.
     */
    public static void parseAdConfig(Context mContext, JSONObject adIdsObject, String keyVal) {

        try {
            JSONObject keyObj = adIdsObject.getJSONObject(keyVal);
            String am_ba = keyObj.optString("am_ba");
            String am_in = keyObj.optString("am_in");
            String am_vi = keyObj.optString("am_vi");
            String am_na = keyObj.optString("am_na");
            String fb_ba = keyObj.optString("fb_ba");
            String fb_in = keyObj.optString("fb_in");
            String fb_re = keyObj.optString("fb_re");
            String fb_na = keyObj.optString("fb_na");
            String sa_id = keyObj.optString("sa_id");

            saveAdIds(mContext,am_ba, am_in, am_vi, am_na, fb_ba, fb_re, fb_in,null, fb_na, sa_id);
            app.ads.config.AdConfig.getInstance().applyAll(mContext,am_ba, am_in, am_vi, am_na, fb_ba, fb_re,
                    fb_in, null, fb_na,sa_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * A non-zero result requires a version_code higher than currentVersion. For example,
     * version_code 12, currentVersion 10 and status 2 return 2. An equal version, any other
     * status, or a missing or non-numeric field returns 0.
     */
    public static int parseUpdateStatus(JSONObject adIdsObject, String keyVal, int currentVersion) {
        try {
            JSONObject keyObj = adIdsObject.getJSONObject(keyVal);

            int status = keyObj.getInt("status");
            if (keyObj.getInt("version_code") > currentVersion) {

                //immediate
                if (status == 1) {
                    return 1;

                }

                //later
                else if (status == 2) {
                    return 2;

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Maps true to 1 and false to 0. A missing object or key, or a value getBoolean cannot read as
     * a boolean, gives -1.
     */
    public static int parseDisableSa(JSONObject adIdsObject, String keyVal) {
        try {
            JSONObject keyObj = adIdsObject.getJSONObject(keyVal);
            boolean disable_sa = keyObj.getBoolean("disable_sa");
            return disable_sa ? 1 : 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Uses the same 1, 0, -1 encoding as parseDisableSa, applied to hide_ad_home.
     */
    public static int parseHideAdHome(JSONObject adIdsObject, String keyVal) {
        try {
            JSONObject keyObj = adIdsObject.getJSONObject(keyVal);
            boolean hide_ad_home = keyObj.getBoolean("hide_ad_home");
            return hide_ad_home ? 1 : 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static int parseHideMyAd(JSONObject adIdsObject, String keyVal) {
        try {
            JSONObject keyObj = adIdsObject.getJSONObject(keyVal);
            boolean hide_my_ad = keyObj.getBoolean("hide_my_ad");
            return hide_my_ad ? 1 : 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * Each element is converted with optString, so numbers become their text form. A missing
     * ads_list yields null, while an empty array yields an empty list, which storeAdsList treats
     * as absent.
     */
    public static List<String> parseAdsList(JSONObject adIdsObject, String keyVal) {
        try {
            JSONObject keyObj = adIdsObject.getJSONObject(keyVal);
            JSONArray arr = keyObj.getJSONArray("ads_list");
            List<String> adsList = new ArrayList<>();
            if (arr != null) {
                for (int k = 0; k < arr.length(); k++) {
                    adsList.add(arr.optString(k));
                }
            }
            return adsList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }



}
