/*
 * Process-wide holder for two ad switches: adsEnabled lives only in memory, while the hide-my-ad
 * flag is written straight to AdPrefs.
 */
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
     * Nothing is kept on this object; read the value back with AdPrefs.isHideMyAd.
     */
    public void setHideMyAd(Context mContext, boolean hideMyAd) {
        AdPrefs.setHideMyAd(mContext, hideMyAd);
    }

    /**
     * False once the config sets hide_ad_home: AdManager.loadBanner then shows no banner.
     */
    public boolean adsEnabled = true;

    public void setAdsEnabled(boolean enableAds) {
        adsEnabled = enableAds;
    }


}
