/*
 * Checks the splash screen's logo frames, its remote config fetch, the ad load, the consent dialog
 * and the hand-off to the start screen. The fetch goes to the config.url system property. That
 * property points either at a MockWebServer or at a port where nothing listens, which forces a
 * failure. launchAndAwaitFetch then runs real time and the looper until the ad manager or the
 * dialog shows that the fetch has finished. Cached ids live in the bdcPref preferences and
 * recorded consent in consentpreff, so tests fill those in before launching.
 */
package com.bribero.microphonemicannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Port 1 on loopback normally refuses connections, so a fetch aimed here fails quickly instead
     * of timing out.
     */
    private static final String NOTHING_LISTENING = "http://127.0.0.1:1/";

    /**
     * The rule starts the server before each test and shuts it down afterwards.
     */
    @Rule
    public MockWebServer server = new MockWebServer();

    /**
     * The Robolectric application is the manifest's MyApplication, so its ad manager is the same
     * one the splash uses.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Test
    public void launchShowsLogoAndCyclesFrames() {
        System.setProperty("config.url", NOTHING_LISTENING);
        COM_BRIBERO_SplashActivity splash = Robolectric.buildActivity(COM_BRIBERO_SplashActivity.class).setup().get();
        ImageView logo = splash.findViewById(R.id.txtlogo);
        // Each second of simulated time is expected to move the logo to the next frame, p1 and
        // then p2.
        advance(1000);
        assertEquals(R.drawable.p1, shadowOf(logo.getDrawable()).getCreatedFromResId());
        advance(1000);
        assertEquals(R.drawable.p2, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void servedConfigSetsKnownKeysAndKeepsTheRest() throws Exception {
        prefs("bdcPref").edit().putString("banner_recording", "cachedBanner").commit();
        // The body holds key$value pairs joined by #. Known keys are set and saved, the unknown
        // key is dropped, and keys the body leaves out keep the cached value or the default 11.
        serve("pubid$abc#appopen$xyz#unknown$q");
        launchAndAwaitFetch();

        // The fetch asks for one fixed file name at the server root.
        assertEquals("/com.bribero.microphonemicannouncernew.txt", server.takeRequest().getPath());
        assertEquals("abc", COM_BRIBERO_SplashActivity.pubid);
        assertEquals("xyz", COM_BRIBERO_SplashActivity.appopen);
        assertEquals("cachedBanner", COM_BRIBERO_SplashActivity.banner_recording);
        assertEquals("11", COM_BRIBERO_SplashActivity.nativeid_start);
        SharedPreferences saved = prefs("bdcPref");
        assertEquals("abc", saved.getString("pubid", null));
        assertEquals("xyz", saved.getString("appopen", null));
        assertEquals("cachedBanner", saved.getString("banner_recording", null));
        assertEquals("11", saved.getString("fullscreen_splash", null));
        assertEquals("11", saved.getString("fullscreen_start", null));
        assertEquals("11", saved.getString("nativeid_start", null));
    }

    @Test
    public void knownKeysWithoutValueKeepCachedIdsAndGoOn() throws Exception {
        prefs("bdcPref").edit().putString("appopen", "cachedAppOpen").commit();
        // appopen has an empty value, and banner_recording has no $ at all. Neither may overwrite
        // the cache, or stop the pubid after them from being read.
        serve("appopen$#banner_recording#pubid$abc");
        launchAndAwaitFetch();
        assertEquals("cachedAppOpen", COM_BRIBERO_SplashActivity.appopen);
        assertEquals("abc", COM_BRIBERO_SplashActivity.pubid);
        assertStartScreenOpensAfterAboutThreeSeconds();
    }

    @Test
    public void offlineSkipsFetchKeepsCachedIdsAndGoesOn() {
        prefs("bdcPref").edit().putString("appopen", "cachedAppOpen").commit();
        serve("appopen$served");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the splash must skip the server entirely, and the request count
        // stays 0.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(COM_BRIBERO_SplashActivity.class).setup();

        assertEquals("cachedAppOpen", COM_BRIBERO_SplashActivity.appopen);
        assertStartScreenOpensAfterAboutThreeSeconds();
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void failedFetchAndFailedAdGoOnAfterAboutThreeSeconds() throws Exception {
        System.setProperty("config.url", NOTHING_LISTENING);
        launchAndAwaitFetch();
        // The ad load still runs after a failed fetch, and its failure is what ends the waiting
        // loop. The default locale is not in the EEA, so no dialog is shown.
        assertTrue(app.appOpenAdManager.isFaildLoadingAd());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertStartScreenOpensAfterAboutThreeSeconds();
    }

    @Test
    public void missingConfigFileKeepsCachedIdsAndGoesOn() throws Exception {
        prefs("bdcPref").edit().putString("pubid", "cachedPub").commit();
        // A 404 counts as a failed fetch: cached ids stay and the hand-off still happens.
        server.enqueue(new MockResponse().setResponseCode(404));
        System.setProperty("config.url", server.url("/").toString());
        launchAndAwaitFetch();
        assertEquals("cachedPub", COM_BRIBERO_SplashActivity.pubid);
        assertStartScreenOpensAfterAboutThreeSeconds();
    }

    @Test
    public void servedAdIsShownThenStartScreenOpensOnce() throws Exception {
        serve("appopen$ca-app-pub-1234567890/987654");
        launchAndAwaitFetch();
        // The test expects this served id to yield a loaded ad before the hand-off.
        assertTrue(app.appOpenAdManager.isAdAvailable());
        assertStartScreenOpensAfterAboutThreeSeconds();
        // Showing the ad emptied the manager's slot. Eight more seconds with no second launch
        // shows that the start screen opens only once.
        assertFalse(app.appOpenAdManager.isAdAvailable());
        advance(8000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void consentDialogInEeaRecordsAnswerAndGoesOn() throws Exception {
        System.setProperty("config.url", NOTHING_LISTENING);
        launchAndAwaitFetch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Disagree still records that consent was answered, and it still lets the splash go on.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs("consentpreff").getBoolean("isDone", false));
        assertFalse(dialog.isShowing());
        assertStartScreenOpensAfterAboutThreeSeconds();
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void recordedConsentSkipsTheDialog() throws Exception {
        prefs("consentpreff").edit().putBoolean("isDone", true).commit();
        System.setProperty("config.url", NOTHING_LISTENING);
        launchAndAwaitFetch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private void serve(String body) {
        server.enqueue(new MockResponse().setBody(body));
        System.setProperty("config.url", server.url("/").toString());
    }

    /** Launches the splash and lets the fetch answer, until the ad is asked for or the dialog shows. */
    private void launchAndAwaitFetch() throws InterruptedException {
        Robolectric.buildActivity(COM_BRIBERO_SplashActivity.class).setup();
        // Polls up to 400 times at 25 ms, about ten seconds of real time, because the fetch
        // answers in real time, which the simulated clock does not drive. Each pass idles the
        // looper so that posted results run. The loop stops once the ad load answers or the dialog
        // appears.
        for (int i = 0; i < 400 && !app.appOpenAdManager.isFaildLoadingAd && !app.appOpenAdManager.isAdAvailable()
                && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void assertStartScreenOpensAfterAboutThreeSeconds() {
        // Nothing may start within 2.5 s, and the start screen must have started by 4.5 s. This
        // brackets a delay of about three seconds from the moment this check begins.
        advance(2500);
        assertNull(shadowOf(app).getNextStartedActivity());
        advance(2000);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(COM_BRIBERO_StartActivity.class.getName(), next.getComponent().getClassName());
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
