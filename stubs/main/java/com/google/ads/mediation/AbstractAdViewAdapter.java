// Stand-in for the Google Mobile Ads SDK's AbstractAdViewAdapter (mediation): only the two fields
// an AdMetadataListener reads to pass an interstitial's metadata on.
package com.google.ads.mediation;

import android.os.Bundle;

import com.google.android.gms.ads.InterstitialAd;

public abstract class AbstractAdViewAdapter {

    /** The interstitial ad, or null. */
    public InterstitialAd e;
    /** Who receives the interstitial's metadata, or null. */
    public AdMetadataReceiver f;

    /** Receives an ad's metadata. */
    public interface AdMetadataReceiver {
        void zzb(Bundle adMetadata);
    }
}
