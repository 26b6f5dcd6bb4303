/*
 * Stand-in for the Play Store's in-app billing connection (the helper that binds the Play Store's
 * billing service, queries what the user owns and starts the buy screen). This build has no Play
 * Store, so the stand-in answers unpaid: setup succeeds and finds nothing owned, and a purchase flow
 * reports billing unavailable. It never checks or passes a purchase signature itself.
 * Only a test's own call to IabHelper.setTestOwnedPurchase(..) makes the inventory report an owned
 * purchase. A purchase result handed to UpgradeActivity.onActivityResult still goes through
 * Security, which refuses every signature without the app's key.
 */
package app.base.core.ui.main.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        /** owned is the purchase of the asked sku, or null when it is not owned. */
        void onQueryInventoryFinished(IabResult result, Purchase owned);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** Set only by a test's own call; the stand-in never sets it. */
    static Purchase testOwnedPurchase = null;

    /** Test hook: makes the inventory report this purchase as owned (null: nothing owned again). */
    public static void setTestOwnedPurchase(Purchase purchase) {
        testOwnedPurchase = purchase;
    }

    public boolean debugLog = false;
    public String debugTag = "IabHelper";
    public boolean setupDone = false;
    public boolean disposed = false;

    public final String signatureBase64;
    public int requestCode;
    public String purchasingItemType;
    public OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        this.signatureBase64 = base64PublicKey;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (setupDone) throw new IllegalStateException("IAB helper is already set up.");
        logDebug("Starting in-app billing setup (stand-in, no Play Store).");
        setupDone = true;
        if (listener != null)
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(String sku, QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        final Purchase test = testOwnedPurchase;
        final Purchase owned = test != null && sku.equals(test.sku) ? test : null;
        if (listener != null)
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), owned);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        this.requestCode = requestCode;
        this.purchaseListener = listener;
        this.purchasingItemType = ITEM_TYPE_INAPP;
        // There is no buy screen to start: the flow ends at once as billing unavailable.
        logError("Cannot buy " + sku + ": " + getResponseDesc(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
        flagEndAsync();
        if (listener != null)
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable."), null);
    }

    public void dispose() {
        logDebug("Disposing.");
        setupDone = false;
        disposed = true;
        purchaseListener = null;
    }

    public void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    public void flagEndAsync() {
        logDebug("Ending async operation.");
    }

    public void logDebug(String msg) {
        if (debugLog) Log.d(debugTag, msg);
    }

    public void logError(String msg) {
        Log.e(debugTag, "In-app billing error: " + msg);
    }

    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "0:OK";
            case 1: return "1:User Canceled";
            case 2: return "2:Unknown";
            case 3: return "3:Billing Unavailable";
            case 4: return "4:Item unavailable";
            case 5: return "5:Developer Error";
            case 6: return "6:Error";
            case 7: return "7:Item Already Owned";
            case 8: return "8:Item not owned";
            case -1002: return "-1002:Bad response received";
            case -1003: return "-1003:Purchase signature verification failed";
            case -1005: return "-1005:User cancelled";
            case -1006: return "-1006:Unknown purchase response";
            case -1008: return "-1008:Unknown error";
            default: return code + ":Unknown IAB Helper Error";
        }
    }
}
