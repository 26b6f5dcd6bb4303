package app.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.base.core.ui.main.billing.IabHelper;
import app.base.core.ui.main.billing.IabResult;
import app.base.core.ui.main.billing.Purchase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's wrapper over in-app billing for its one product, "remove ads". Setup starts in the
 * constructor; the results reach the listeners on the main thread, so a listener added right after
 * the constructor hears them: setup failure → onUnavailable, owned → onPurchased, not owned →
 * onFailure. It also receives the purchase flow's result (UpgradeActivity hands it on).
 */
public class BillingHelper implements IabHelper.OnIabPurchaseFinishedListener {
    public static final Logger LOG = LoggerFactory.getLogger(BillingHelper.class);

    /**
     * Placeholder: the app's public licence key (base64 X.509, from the Play Console) is not in the
     * code. This is no key, so Security refuses every purchase signature.
     */
    public static final String BASE64_PUBLIC_KEY = "";

    /** The product id of the one in-app product, which removes the ads. */
    public static final String SKU_REMOVE_ADS = "remove_ads";

    /** Request code of the buy screen, which comes back to the activity's onActivityResult. */
    public static final int PURCHASE_REQUEST_CODE = 10001;

    public interface BillingListener {
        void onPurchased(String productId, String purchaseData);

        void onUnavailable();

        void onFailure();
    }

    public final List<BillingListener> listeners = new CopyOnWriteArrayList<BillingListener>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final IabHelper iabHelper;
    public volatile boolean purchased = false;

    public BillingHelper(Context context) {
        iabHelper = new IabHelper(context, BASE64_PUBLIC_KEY);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    LOG.warn("Billing setup failed: " + result);
                    notifyUnavailable();
                    return;
                }
                iabHelper.queryInventoryAsync(SKU_REMOVE_ADS, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Purchase owned) {
                        if (result.isSuccess() && owned != null) {
                            purchased = true;
                            notifyPurchased(owned);
                        } else {
                            LOG.debug("Not purchased: " + result);
                            notifyFailure();
                        }
                    }
                });
            }
        });
    }

    public void addListener(BillingListener listener) {
        listeners.add(listener);
    }

    public boolean hasPurchase() {
        return purchased;
    }

    /**
     * Starts the buy screen for the product; the result comes back through onIabPurchaseFinished.
     */
    public void launchPurchase(Activity activity) {
        try {
            iabHelper.launchPurchaseFlow(activity, SKU_REMOVE_ADS, PURCHASE_REQUEST_CODE, this);
        } catch (IllegalStateException e) {
            // Setup did not finish, or another billing operation is running.
            LOG.warn("launchPurchase: " + e.getMessage());
            notifyUnavailable();
        }
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        if (result.isSuccess() && info != null && SKU_REMOVE_ADS.equals(info.sku)) {
            purchased = true;
            notifyPurchased(info);
        } else if (result.response == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
            LOG.warn("Purchase failed: " + result);
            notifyUnavailable();
        } else {
            LOG.warn("Purchase failed: " + result);
            notifyFailure();
        }
    }

    /**
     * Drops the listeners (a result still on its way reaches no one) and closes the billing connection.
     */
    public void dispose() {
        listeners.clear();
        iabHelper.dispose();
    }

    public void notifyPurchased(final Purchase purchase) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BillingListener l : listeners) {
                    l.onPurchased(purchase.sku, purchase.originalJson);
                }
            }
        });
    }

    public void notifyUnavailable() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BillingListener l : listeners) {
                    l.onUnavailable();
                }
            }
        });
    }

    public void notifyFailure() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BillingListener l : listeners) {
                    l.onFailure();
                }
            }
        });
    }
}
