package app.ads.config.apply;

import android.content.Context;

import app.ads.config.AdPrefs;

public class AdFlags {
    public static AdFlags instance;

    public AdFlags() {

    }

    public static AdFlags getInstance() {
        if (instance == null) {
            instance = new AdFlags();
        }
        return instance;
    }

    /**
     * Persists the flag through AdPrefs under hide_my_ad, which is read back by
     * AdPrefs.isHideMyAd.
     */
    public void setHideMyAd(Context mContext, boolean hideMyAd) {
        AdPrefs.setHideMyAd(mContext, hideMyAd);
    }

    /**
     * Despite the names, AdConfigParser.applyHideAdState passes hide_ad_home itself here, so the
     * flag is kept as given and true means "hide the banners": AdManager.loadBanner shows none.
     */
    public boolean hideAdHome;

    public void setAdsEnabled(boolean enableAds) {
        hideAdHome = enableAds;
    }


}
