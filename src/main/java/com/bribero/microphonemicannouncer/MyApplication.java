/*
 * Keeps one AppOpenAdManager for the whole process, so an ad loaded while one screen is up can be
 * shown from another. loadAd either stores the loaded ad or raises the failure flag.
 * showAdIfAvailable hands out a stored ad at most once: it clears the field before showing the ad.
 * It then tells the listener it is done, at once when no ad is stored, or when the shown ad is
 * dismissed.
 */
package com.bribero.microphonemicannouncer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Holds the app-open ad that the splash loads and shows.
 */
public class MyApplication extends Application {
    public static boolean needToShow;
    AppOpenAdManager appOpenAdManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, so showAdIfAvailable called before the application is created would
        // hit a null manager.
        appOpenAdManager = new AppOpenAdManager();
    }

    public void showAdIfAvailable(Activity activity, OnShowAdCompleteListener onShowAdCompleteListener) {
        appOpenAdManager.showAdIfAvailable(activity, onShowAdCompleteListener);
    }

    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }

    class AppOpenAdManager {
        private AppOpenAd appOpenAd;
        /**
         * Only ever set to true here and never cleared. After one failed load it stays true, even
         * if a later load succeeds.
         */
        boolean isFaildLoadingAd;

        /** Loads an ad for COM_BRIBERO_SplashActivity.appopen; a failed load sets isFaildLoadingAd. */
        void loadAd(Context context) {
            // The unit id is read from the static field when loadAd runs, so it must be filled in
            // before this call. The result arrives later through the callbacks, not as a return
            // value.
            AppOpenAd.load(context, COM_BRIBERO_SplashActivity.appopen, new AdRequest.Builder().build(),
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            // A later successful load replaces any stored ad that was not yet
                            // shown.
                            appOpenAd = ad;
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            isFaildLoadingAd = true;
                        }
                    });
        }

        boolean isAdAvailable() {
            return appOpenAd != null;
        }

        boolean isFaildLoadingAd() {
            return isFaildLoadingAd;
        }

        /** Shows the loaded ad once and calls the listener when it closes, or at once without one. */
        void showAdIfAvailable(Activity activity, OnShowAdCompleteListener onShowAdCompleteListener) {
            if (!isAdAvailable()) {
                onShowAdCompleteListener.onShowAdComplete();
                return;
            }
            AppOpenAd ad = appOpenAd;
            // Cleared before showing, so a second call while this ad is on screen takes the no-ad
            // path and completes at once instead of showing the same ad twice.
            appOpenAd = null;
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Only dismissal reports completion. The callback's other methods keep their
                    // default empty bodies.
                    onShowAdCompleteListener.onShowAdComplete();
                }
            });
            ad.show(activity);
        }
    }
}
