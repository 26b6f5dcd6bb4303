// Stand-in for the Google Mobile Ads Consent SDK's DebugGeography.
package com.google.ads.consent;

public enum DebugGeography {
    /** Pretend the device is in the EEA. */
    DEBUG_GEOGRAPHY_EEA
}
