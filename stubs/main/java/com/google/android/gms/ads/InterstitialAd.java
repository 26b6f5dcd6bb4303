// Stand-in for the Google Mobile Ads SDK's InterstitialAd: it never loads an ad, so its metadata is empty.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class InterstitialAd {

    /** The loaded ad's metadata; with no ad loaded, an empty bundle. */
    public Bundle getAdMetadata() {
        return new Bundle();
    }
}
