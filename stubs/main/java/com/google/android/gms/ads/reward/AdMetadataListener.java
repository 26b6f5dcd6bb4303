// Stand-in for the Google Mobile Ads SDK's AdMetadataListener: told when an ad's metadata changes (never, here).
package com.google.android.gms.ads.reward;

public abstract class AdMetadataListener {

    public abstract void onAdMetadataChanged();
}
