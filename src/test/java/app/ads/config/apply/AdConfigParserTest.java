/*
 * Runs AdConfigParser.parseResponse on small JSON arrays and checks four things: what it stores in
 * AdPrefs, what AdConfig, the ad helpers and AdFlags end up holding, and which broadcast it sends.
 * Entries are keyed "common" or by the version code. The tests show the version entry overriding
 * common, an update status stopping the parse, a bad element changing the broadcast, and empty ids
 * falling back to defaults. Static singletons are cleared before each test so no state leaks in.
 */
package app.ads.config.apply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.ads.config.AdConfig;
import app.ads.config.AdManager;
import app.ads.config.AdPrefs;
import app.ads.config.InterstitialAdHelper;
import app.ads.config.VideoAdHelper;
import app.ads.config.facebook.FacebookInterstitialHelper;
import com.editor.core.shared.lib.common.AdPolicy;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives AdConfigParser.parseResponse as the config fetcher does: app version code "40", installed version 40. */
@RunWith(RobolectricTestRunner.class)
public class AdConfigParserTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resetSingletons();
    }

    /**
     * These statics outlive a single test, so every test and loop pass starts with no config, no
     * flags, no ad unit ids and a zero count of SA start calls.
     */
    private static void resetSingletons() {
        AdConfig.instance = null;
        AdFlags.instance = null;
        VideoAdHelper.instance = null;
        InterstitialAdHelper.adUnitId = null;
        FacebookInterstitialHelper.adUnitId = null;
        AdManager.initSaCalls = 0;
    }

    private int parse(String json) throws Exception {
        // org.json's lenient tokenizer accepts the single-quoted strings used here; the return
        // value is the update status the parser reports.
        return AdConfigParser.parseResponse(app, new JSONArray(json), "40", 40);
    }

    /** Checks the last broadcast and returns how many were sent. */
    private int assertBroadcast(int status, int updateApp) {
        // Robolectric records every broadcast the application sent; only the last one is checked.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.frmart.photoframe.PROCESS_RESPONSE", last.getAction());
        assertEquals(status, last.getIntExtra("status", -1));
        assertEquals(updateApp, last.getIntExtra("update_app", -1));
        return sent.size();
    }

    @Test
    public void parseResponse_storesIdsListAndFlags_andBroadcastsResult() throws Exception {
        // version_code 41 is above the installed 40, so the entry's status 1 comes back both as
        // the result and as update_app.
        int result = parse("[{'common':{'ads_list':['am']}},{'40':{'am_ba':'ba','am_in':'in','am_vi':'vi',"
                + "'am_na':'na','fb_ba':'fba','fb_in':'fin','fb_re':'fre','fb_na':'fna','sa_id':'sa1',"
                + "'version_code':41,'status':1,'ads_list':['fb','sa'],'hide_ad_home':true,'hide_my_ad':true}}]");

        assertEquals(1, result);
        // One broadcast, status 1 for a parse that met no bad element.
        assertEquals(1, assertBroadcast(1, 1));
        assertEquals(Arrays.asList("ba", "in", "vi", "na", "fba", "fin", "fre", "fna", "sa1"), Arrays.asList(
                AdPrefs.getAdMobBanner(app), AdPrefs.getAdMobInterstitial(app), AdPrefs.getAdMobVideo(app),
                AdPrefs.getAdMobNative(app), AdPrefs.getFacebookBanner(app), AdPrefs.getFacebookInterstitial(app),
                AdPrefs.getFacebookRewarded(app), AdPrefs.getFacebookNative(app), AdPrefs.getSaId(app)));
        // No video id was given for that network, so nothing is stored.
        assertNull(AdPrefs.getFacebookVideo(app));
        AdConfig config = AdConfig.getInstance();
        assertEquals(Arrays.asList("ba", "in", "vi", "na", "fba", "fin", "fre", "fna"), Arrays.asList(
                config.getAdMobBanner(app), config.getAdMobInterstitial(app), config.getAdMobVideo(app),
                config.getAdMobNative(app), config.getFacebookBanner(app), config.getFacebookInterstitial(app),
                config.getFacebookRewarded(app), config.getFacebookNative(app)));
        assertEquals("vi", VideoAdHelper.getInstance(app).adUnitId);
        assertEquals("in", InterstitialAdHelper.adUnitId);
        assertEquals("fin", FacebookInterstitialHelper.adUnitId);
        // The version entry's ads_list wins over common's ['am'] and is also stored as JSON text.
        assertEquals(Arrays.asList("fb", "sa"), config.getAdList());
        assertEquals("[\"fb\",\"sa\"]", AdPrefs.getAdTypeList(app));
        // hide_ad_home true turns ads off in AdFlags; hide_my_ad true makes AdPolicy report the
        // app as ad-free.
        assertFalse(AdFlags.getInstance().adsEnabled);
        assertTrue(AdPolicy.isAdFree(app));
    }

    @Test
    public void versionEntryWinsOverCommon_inEitherOrder_commonFillsWhatItLacks() throws Exception {
        String common = "{'common':{'ads_list':['c'],'disable_sa':true,'hide_ad_home':true,'hide_my_ad':true}}";
        String version = "{'40':{'ads_list':['v','sa'],'disable_sa':false,'hide_ad_home':false}}";
        // Both orders must give the same outcome, so the version entry wins by key, not by
        // position.
        for (String json : new String[]{"[" + common + "," + version + "]", "[" + version + "," + common + "]"}) {
            resetSingletons();
            // Stored preferences persist between loop passes; clearing the flag keeps the first
            // pass's value from satisfying the second pass's check.
            AdPrefs.setHideMyAd(app, false);

            // Neither entry has version_code, so the result is 0.
            assertEquals(0, parse(json));

            assertEquals(Arrays.asList("v", "sa"), AdConfig.getInstance().getAdList());
            assertEquals("[\"v\",\"sa\"]", AdPrefs.getAdTypeList(app));
            // disable_sa false in the version entry overrides common's true, so SA is started
            // exactly once.
            assertEquals(1, AdManager.initSaCalls);
            assertTrue(AdFlags.getInstance().adsEnabled);
            assertTrue("hide_my_ad missing in the version entry: common's value", AdPolicy.isAdFree(app));
        }
    }

    @Test
    public void updateStatus2_broadcastsAndStopsBeforeApplyingAnything() throws Exception {
        // status 2 with a newer version_code, and the common entry placed after it.
        int result = parse("[{'40':{'am_ba':'ba','version_code':41,'status':2,'ads_list':['v']}},"
                + "{'common':{'ads_list':['c'],'hide_my_ad':true}}]");

        assertEquals(2, result);
        // Still one broadcast with status 1, now carrying update_app 2.
        assertEquals(1, assertBroadcast(1, 2));
        // Neither the version entry's id nor the common entry's list or hide_my_ad was applied.
        assertNull(AdPrefs.getAdMobBanner(app));
        assertNull(AdConfig.getInstance().getAdList());
        assertNull(AdPrefs.getAdTypeList(app));
        assertFalse(AdPolicy.isAdFree(app));
    }

    @Test
    public void badInput_nonObjectElementBroadcastsFailure_nullArraySendsNothing() throws Exception {
        // A null array returns 0 without broadcasting.
        assertEquals(0, AdConfigParser.parseResponse(app, null, "40", 40));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // The string 'oops' is not an object: the broadcast status becomes 2, yet the result is
        // still the first entry's update status, and its id, read before the bad element, stays
        // stored.
        assertEquals(1, parse("[{'40':{'am_ba':'ba','version_code':41,'status':1}},'oops']"));
        assertEquals(1, assertBroadcast(2, 1));
        assertEquals("ba", AdPrefs.getAdMobBanner(app));
    }

    @Test
    public void disableSa_trueRemovesSaFromTheList_falseStartsSa() throws Exception {
        // With disable_sa true, "sa" is dropped from the in-memory list, but the stored text keeps
        // the list as received and SA is not started.
        parse("[{'common':{'ads_list':['am','sa'],'disable_sa':true}}]");
        assertEquals(Arrays.asList("am"), AdConfig.getInstance().getAdList());
        assertEquals("stored before the removal", "[\"am\",\"sa\"]", AdPrefs.getAdTypeList(app));
        assertEquals(0, AdManager.initSaCalls);

        resetSingletons();
        parse("[{'common':{'ads_list':['am','sa'],'disable_sa':false}}]");
        assertEquals(Arrays.asList("am", "sa"), AdConfig.getInstance().getAdList());
        assertEquals(1, AdManager.initSaCalls);
    }

    @Test
    public void emptyOrMissingIds_fallBackToDefaultIds() throws Exception {
        // An empty id is stored as given, but the getters and helpers treat empty and missing ids
        // alike and use the default ids; fb_in shows a given id reaching both config and helper.
        parse("[{'40':{'am_ba':'','fb_in':'fin'}}]");

        AdConfig config = AdConfig.getInstance();
        assertEquals("", AdPrefs.getAdMobBanner(app));
        assertEquals("default-admob-banner", config.getAdMobBanner(app));
        assertEquals("default-facebook-native", config.getFacebookNative(app));
        assertEquals("fin", config.getFacebookInterstitial(app));
        assertEquals("default-admob-interstitial", InterstitialAdHelper.adUnitId);
        assertEquals("default-admob-video", VideoAdHelper.getInstance(app).adUnitId);
        assertEquals("fin", FacebookInterstitialHelper.adUnitId);
    }
}
