/*
 * Starts an in-app purchase when the upgrade button is tapped. Before that, it registers the
 * upgrade activity as a billing listener. If the helper is null, the tap does nothing.
 */
package app.ui.settings;

import android.app.Activity;
import android.view.View;

import app.billing.BillingHelper;
import com.evrifen.naw.view.android.UpgradeActivity;

public class PurchaseClickListener implements View.OnClickListener {
    public final UpgradeActivity activity;
    public final BillingHelper billingHelper;

    public PurchaseClickListener(UpgradeActivity activity, BillingHelper billingHelper) {
        this.activity = activity;
        this.billingHelper = billingHelper;
    }

    public void onClick(View v) {
        UpgradeActivity.logger.trace("purchaseButton.onClick()");
        if (this.billingHelper != null) {
            // The activity is registered before the launch, so it is already listening when the
            // purchase flow reports back. Each tap adds it once more.
            this.billingHelper.listeners.add(this.activity);
            this.billingHelper.launchPurchase((Activity) this.activity);
        }
    }
}
