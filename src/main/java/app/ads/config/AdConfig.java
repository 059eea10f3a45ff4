/*
 * Holds one shared set of ad unit ids on a lazily created instance and answers each id request by
 * returning the DefaultAdIds value when the stored id is null or empty, otherwise passing the id
 * through AdIdResolver. The apply methods form a chain: applyAll hands off to applyWithFacebook,
 * which runs applyAdIds for the admob ids and then stores the facebook ids. Each stage pushes the
 * effective interstitial or video id to its helper. The ad type list is held alongside and is set
 * and trimmed by AdConfigParser.
 */
package app.ads.config;

import android.content.Context;

import app.ads.config.facebook.FacebookInterstitialHelper;
import app.ads.util.AdIdResolver;

import java.util.List;

/**
 * AdConfig is a utility class that contains the ad unit ids parsed from the ad config,
 * falling back to the default ids when none were set.
 */


public class AdConfig {
    /**
     * Public, so any code may replace or clear it; getInstance then builds a fresh, empty instance
     * when it is null.
     */
    public static AdConfig instance;

    /**
     * Raw ids as last applied. A null or empty value makes the matching getter return the
     * DefaultAdIds value instead.
     */
    public String admobBannerId;
    public String admobInterstitialId;
    public String admobNativeId;
    public String admobVideoId;

    public String facebookBannerId;
    public String facebookInterstitialId;
    public String facebookNativeId;
    public String facebookRewardedId;

    /**
     * This is the same list object that setAdList received, so removals made through getAdList
     * also change the caller's list.
     */
    public List<String> adList;

    public AdConfig() {

    }

    public static AdConfig getInstance() {
        if (instance == null) {
            instance = new AdConfig();
        }
        return instance;
    }

    public List<String> getAdList() {
        return adList;
    }


    /**
     * Returns false for both a null list and an empty one, so callers can test this before using
     * getAdList.
     */
    public boolean hasAdList() {
        return adList != null && adList.size() > 0;
    }

    /**
     * Null and empty string are treated alike: an admobBannerId of "" yields the DefaultAdIds
     * banner, and any other value goes to AdIdResolver. The other getters follow the same pattern
     * for their own field.
     */
    public String getAdMobBanner(Context mContext) {
        if (admobBannerId == null || admobBannerId.equals("")) {
            return DefaultAdIds.getAdMobBanner(mContext);
        }
        return AdIdResolver.getInstance().resolve(mContext, admobBannerId);
    }


    public String getAdMobInterstitial(Context mContext) {
        if (admobInterstitialId == null || admobInterstitialId.equals("")) {
            return DefaultAdIds.getAdMobInterstitial(mContext);
        }
        return AdIdResolver.getInstance().resolve(mContext, admobInterstitialId);
    }


    public String getAdMobNative(Context mContext) {
        if (admobNativeId == null || admobNativeId.equals("")) {
            return DefaultAdIds.getAdMobNative(mContext);
        }
        return AdIdResolver.getInstance().resolve(mContext, admobNativeId);
    }


    public String getAdMobVideo(Context mContext) {
        if (admobVideoId == null || admobVideoId.equals("")) {
            return DefaultAdIds.getAdMobVideo(mContext);
        }

        return AdIdResolver.getInstance().resolve(mContext, admobVideoId);
    }


    public String getFacebookBanner(Context mContext) {
        if (facebookBannerId == null || facebookBannerId.equals("")) {
            return DefaultAdIds.getFacebookBanner(mContext);
        }

        return AdIdResolver.getInstance().resolve(mContext, facebookBannerId);
    }


    public String getFacebookInterstitial(Context mContext) {
        if (facebookInterstitialId == null || facebookInterstitialId.equals("")) {
            return DefaultAdIds.getFacebookInterstitial(mContext);
        }
        return AdIdResolver.getInstance().resolve(mContext, facebookInterstitialId);
    }

    public String getFacebookRewarded(Context mContext) {
        if (facebookRewardedId == null || facebookRewardedId.equals("")) {
            return DefaultAdIds.getFacebookRewarded(mContext);
        }
        return AdIdResolver.getInstance().resolve(mContext, facebookRewardedId);
    }


    public String getFacebookNative(Context mContext) {
        if (facebookNativeId == null || facebookNativeId.equals("")) {
            return DefaultAdIds.getFacebookNative(mContext);
        }
        return AdIdResolver.getInstance().resolve(mContext, facebookNativeId);
    }

    public void setAdList(List<String> adList) {
        this.adList = adList;
    }

    /**
     * The fields must be assigned before the getters run, because the getters read them. The video
     * and interstitial helpers then receive the effective id, whether default or resolved, and are
     * left untouched when that id is null or empty. Banner and native ids are only stored here.
     */
    public void applyAdIds(Context mContext,
                           String admobBannerId, String admobInterstitialId,
                           String admobVideoId, String admobNativeId) {
        this.admobBannerId = admobBannerId;
        this.admobInterstitialId = admobInterstitialId;
        this.admobVideoId = admobVideoId;
        this.admobNativeId = admobNativeId;

        String adMobVideoId = getAdMobVideo(mContext);
        if (!(adMobVideoId == null || adMobVideoId.equals(""))) {
            VideoAdHelper.getInstance(mContext).setAdUnitId(adMobVideoId);
        }

        String adMobInterstitial = getAdMobInterstitial(mContext);
        if (!(adMobInterstitial == null || adMobInterstitial.equals(""))) {
            InterstitialAdHelper.setAdUnitId(mContext, adMobInterstitial);
        }
    }

    /**
     * The admob half must run first, through applyAdIds. Only the facebook interstitial id is
     * pushed to a helper; the banner, rewarded and native ids are kept for their getters.
     */
    public void applyWithFacebook(Context mContext,
                                  String admobBannerId, String admobInterstitialId,
                                  String admobVideoId, String admobNativeId,
                                  String facebookBannerId, String facebookRewardedId,
                                  String facebookInterstitialId, String facebookVideoId,
                                  String facebookNativeId) {

        applyAdIds(mContext, admobBannerId, admobInterstitialId, admobVideoId, admobNativeId);


        this.facebookBannerId = facebookBannerId;
        this.facebookInterstitialId = facebookInterstitialId;
        this.facebookRewardedId = facebookRewardedId;
        this.facebookNativeId = facebookNativeId;

        String facebookInterstitial = getFacebookInterstitial(mContext);
        if (facebookInterstitial != null && !facebookInterstitial.equals("")) {
            FacebookInterstitialHelper.setAdUnitId(mContext, getFacebookInterstitial(mContext));
        }
    }

    /**
     * Entry point called by AdConfigParser. It delegates to applyWithFacebook, so the same order
     * of steps applies.
     */
    public void applyAll(Context mContext, String admobBannerId, String admobInterstitialId, String admobVideoId, String admobNativeId,
                         String facebookBannerId, String facebookRewardedId, String facebookInterstitialId, String facebookVideoId,
                         String facebookNativeId, String saId) {

        applyWithFacebook(mContext, admobBannerId, admobInterstitialId, admobVideoId, admobNativeId,
                facebookBannerId,facebookRewardedId, facebookInterstitialId, facebookVideoId,facebookNativeId);


    }

}
