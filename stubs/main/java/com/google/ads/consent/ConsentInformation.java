// Stand-in for the Google Mobile Ads Consent SDK's ConsentInformation. No consent server is
// reachable, so the user's location stays unknown and every status update reports UNKNOWN.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    private static ConsentInformation instance;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /** Without a consent server the location is unknown whatever the geography, so this changes nothing. */
    public void setDebugGeography(DebugGeography debugGeography) {
    }

    /** The location is unknown, so true. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    /** Reports UNKNOWN to the listener, later on the main thread, as an answer from the server would come. */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
            }
        });
    }
}
