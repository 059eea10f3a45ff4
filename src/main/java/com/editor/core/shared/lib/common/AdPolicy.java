/*
 * Reports whether ads are hidden by reading the stored hide_my_ad flag through AdPrefs for the
 * given context.
 */
package com.editor.core.shared.lib.common;

import android.content.Context;

import app.ads.config.AdPrefs;

public class AdPolicy {

    /**
     * True when the app runs without ads: the hide_my_ad flag stored from the ad config.
     */
    public static boolean isAdFree(Context context) {
        return AdPrefs.isHideMyAd(context);
    }
}
