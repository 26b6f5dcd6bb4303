// Stand-in for the Google Mobile Ads SDK's AdRequest: built as usual, but no ad is ever requested with it.
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;

/** An ad request. Nothing is ever sent, so what it would carry is not kept. */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder setLocation(Location location) {
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
