/*
 * Asks the activity's banner view to load the ad request when any message reaches this handler,
 * which runs on the looper given as loopToWatch. It then stops adLooper, unless adLooper is the
 * main looper.
 */
package app.ui.settings;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evrifen.naw.view.android.MainActivity;
import com.google.android.gms.ads.AdRequest;

public class AdLoadHandler extends Handler {
    public final MainActivity activity;
    public final Looper adLooper;
    public final AdRequest adRequest;

    public AdLoadHandler(MainActivity activity, Looper loopToWatch, Looper adLooper, AdRequest adRequest) {
        super(loopToWatch);
        this.activity = activity;
        this.adLooper = adLooper;
        this.adRequest = adRequest;
    }

    public void handleMessage(Message msg) {
        if (this.adLooper != null) {
            this.activity.adView.loadAd(this.adRequest);
            // The main looper cannot be quit and throws if asked, so only a separate looper is
            // stopped once the load has been requested.
            if (!this.adLooper.equals(Looper.getMainLooper())) {
                this.adLooper.quit();
            }
        }
    }
}
