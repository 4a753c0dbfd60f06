// Stand-in for the Google Mobile Ads SDK, which no registry here serves: events of a shown
// full-screen ad.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    /**
     * This is the only event here; the SDK also reports showing, failing to show and clicks.
     */
    public void onAdDismissedFullScreenContent() {
    }
}
