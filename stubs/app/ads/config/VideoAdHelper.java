// Stand-in for the AdMob rewarded video helper (ad network not rebuilt here): keeps the unit id, loads nothing.
package app.ads.config;

import android.content.Context;

public class VideoAdHelper {
    public static VideoAdHelper instance;
    public String adUnitId;

    public static VideoAdHelper getInstance(Context mContext) {
        if (instance == null) {
            instance = new VideoAdHelper();
        }
        return instance;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }
}
