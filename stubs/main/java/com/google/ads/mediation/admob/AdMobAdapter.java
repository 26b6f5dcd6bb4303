// Stand-in for the Google Mobile Ads SDK's AdMobAdapter: the key under which network extras
// (such as "npa") are added to an AdRequest.
package com.google.ads.mediation.admob;

import com.google.ads.mediation.AbstractAdViewAdapter;

public final class AdMobAdapter extends AbstractAdViewAdapter {
}
