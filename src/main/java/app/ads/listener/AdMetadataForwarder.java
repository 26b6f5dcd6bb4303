/*
 * Listens for ad metadata changes and, when the adapter holds a non-null interstitial ad in e and
 * a non-null f, reads that ad's metadata bundle and passes it to f.zzb.
 */
package app.ads.listener;

import android.os.Bundle;

import com.google.ads.mediation.AbstractAdViewAdapter;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.AdMetadataListener;

public final class AdMetadataForwarder extends AdMetadataListener {
    public final AbstractAdViewAdapter adapter;

    public AdMetadataForwarder(AbstractAdViewAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onAdMetadataChanged() {
        AbstractAdViewAdapter currentAdapter = adapter;
        InterstitialAd interstitialAd = currentAdapter.e;
        // Both checks guard the next two lines, because getAdMetadata is called on e and its
        // result is handed to f; if either is null the change is ignored.
        if (interstitialAd != null && currentAdapter.f != null) {
            Bundle mediationExtrasBundle = interstitialAd.getAdMetadata();
            adapter.f.zzb(mediationExtrasBundle);
        }
    }
}
