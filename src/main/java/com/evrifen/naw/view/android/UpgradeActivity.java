/*
 * Shows the upgrade screen and turns the result of the in-app billing purchase flow into an
 * IabResult for the billing helper's purchase listener. onCreate applies the current theme and
 * either disables the buy button, when a purchase already exists, or attaches a
 * PurchaseClickListener holding the shared BillingHelper. When the purchase activity returns,
 * onActivityResult reads the result code, response code, purchase data and signature, and passes
 * the outcome to the helper's purchaseListener. The billing callbacks onUnavailable and
 * onPurchased show a modal dialog whose OK button closes the screen, and finish reports RESULT_OK
 * to the caller on every close.
 */
package com.evrifen.naw.view.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.settings.ThemeManager;
import app.ui.settings.PurchaseClickListener;
import app.billing.BillingHelper;
import app.base.core.ui.main.billing.IabHelper;
import app.base.core.ui.main.billing.IabResult;
import app.base.core.ui.main.billing.Purchase;

import app.base.core.ui.main.billing.Security;

import com.evrifen.android.nawnry.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONException;

/**
 * Activity that attempts to perform the actual upgrade.
 */
public class UpgradeActivity extends AppCompatActivity implements BillingHelper.BillingListener {
	public static final Logger logger = LoggerFactory.getLogger(UpgradeActivity.class);

	public Button buyButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		logger.trace("onCreate()");
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the layout is inflated with the current
		// theme's style.
		setTheme(ThemeManager.current.styleRes);
		setContentView(R.layout.activity_upgrade);

		// The button is looked up only when the field is still null, so a value already set is
		// kept.
		if (buyButton == null)
			buyButton = (Button) findViewById(R.id.upgrade_buy_button);

		// If billing is null, the button stays enabled and the click listener is built with a null
		// helper.
		final BillingHelper billing = NawApplication.instance.getBilling();
		if (billing != null && billing.hasPurchase())
			buyButton.setEnabled(false);
		else
			buyButton.setOnClickListener(new PurchaseClickListener(this, billing));
	}

	@Override
	public void onDestroy() {
		logger.trace("onDestroy()");
		super.onDestroy();

		try {
			// Drops this activity from the helper's listener list so no callbacks reach a
			// destroyed screen; a null helper or any other exception is swallowed.
			NawApplication.instance.getBilling().listeners.remove(this);
		} catch (Exception unused) {
			// NPE or worse.
		}
	}

	@Override
	public void finish() {
		logger.trace("finish()");
		// Every close, including the ones from both dialogs, reports RESULT_OK with an empty
		// Intent, whether or not anything was bought.
		setResult(RESULT_OK, new Intent());
		super.finish();
	}

	// Handles the result of the in-app billing purchase flow.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.trace("onActivityResult()");
		IabHelper helper = NawApplication.instance.getBilling().iabHelper;
		// Only the result whose request code matches helper.requestCode is handled; results for
		// any other request are ignored.
		if (requestCode != helper.requestCode)
			return;

		helper.checkNotDisposed();
		helper.checkSetupDone("handleActivityResult");
		// These checks and flagEndAsync run before any branch below can return, so every outcome,
		// including the early error returns, comes after them.
		helper.flagEndAsync();

		// A missing Intent is reported as result -1002 with no Purchase.
		if (data == null) {
			helper.logError("Null data in IAB activity result.");
			IabResult result = new IabResult(-1002, "Null data in IAB result");
			IabHelper.OnIabPurchaseFinishedListener listener = helper.purchaseListener;
			if (listener != null)
				((BillingHelper) listener).onIabPurchaseFinished(result, null);
			return;
		}

		// RESPONSE_CODE may be absent, an Integer or a Long: absent counts as 0 (OK), a Long is
		// narrowed to int, and any other type throws instead of reporting to the listener.
		Object responseCodeExtra = data.getExtras().get("RESPONSE_CODE");
		int responseCode;
		if (responseCodeExtra == null) {
			helper.logError("Intent with no response code, assuming OK (known issue)");
			responseCode = 0;
		} else if (responseCodeExtra instanceof Integer) {
			responseCode = (Integer) responseCodeExtra;
		} else if (responseCodeExtra instanceof Long) {
			responseCode = (int) ((Long) responseCodeExtra).longValue();
		} else {
			helper.logError("Unexpected type for intent response code.");
			helper.logError(responseCodeExtra.getClass().getName());
			throw new RuntimeException("Unexpected type for intent response code: "
					+ responseCodeExtra.getClass().getName());
		}

		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		// RESULT_OK with response 0 goes on to parse and verify; RESULT_OK with any other response
		// passes that code through; RESULT_CANCELED becomes -1005; any other result code becomes
		// -1006.
		if (resultCode == RESULT_OK && responseCode == 0) {
			if (helper.debugLog)
				Log.d(helper.debugTag, "Successful resultcode from purchase activity.");
			helper.logDebug("Purchase data: " + purchaseData);
			helper.logDebug("Data signature: " + dataSignature);
			helper.logDebug("Extras: " + data.getExtras());
			helper.logDebug("Expected item type: " + helper.purchasingItemType);

			// Both strings are needed for parsing and the signature check; if either is null the
			// listener gets -1008 and no purchase.
			if (purchaseData != null && dataSignature != null) {
				Purchase purchase;
				try {
					purchase = new Purchase(helper.purchasingItemType, purchaseData, dataSignature);
					String sku = purchase.sku;
					// A signature mismatch reports -1003 but still hands over the parsed purchase,
					// so the listener can see which sku failed.
					if (!Security.verifyPurchase(helper.signatureBase64, purchaseData, dataSignature)) {
						helper.logError("Purchase signature verification FAILED for sku " + sku);
						IabResult result = new IabResult(-1003, "Signature verification failed for sku " + sku);
						IabHelper.OnIabPurchaseFinishedListener listener = helper.purchaseListener;
						if (listener != null)
							((BillingHelper) listener).onIabPurchaseFinished(result, purchase);
						return;
					}
					if (helper.debugLog)
						Log.d(helper.debugTag, "Purchase signature successfully verified.");
				} catch (JSONException e) {
					// Unparseable purchase JSON is reported as -1002 with no purchase, the same
					// code used for a null Intent.
					helper.logError("Failed to parse purchase data.");
					e.printStackTrace();
					IabResult result = new IabResult(-1002, "Failed to parse purchase data.");
					IabHelper.OnIabPurchaseFinishedListener listener = helper.purchaseListener;
					if (listener != null)
						((BillingHelper) listener).onIabPurchaseFinished(result, null);
					return;
				}

				// Reached only when parsing and verification both passed, so result 0 "Success"
				// always carries a verified purchase.
				IabHelper.OnIabPurchaseFinishedListener listener = helper.purchaseListener;
				if (listener != null) {
					IabResult result = new IabResult(0, "Success");
					((BillingHelper) listener).onIabPurchaseFinished(result, purchase);
				}
			} else {
				helper.logError("BUG: either purchaseData or dataSignature is null.");
				helper.logDebug("Extras: " + data.getExtras().toString());
				IabResult result = new IabResult(-1008, "IAB returned null purchaseData or dataSignature");
				IabHelper.OnIabPurchaseFinishedListener listener = helper.purchaseListener;
				if (listener != null)
					((BillingHelper) listener).onIabPurchaseFinished(result, null);
			}
		} else if (resultCode == RESULT_OK) {
			// For example RESULT_OK with response code 7 gives IabResult(7, "Problem purchashing
			// item.") and a null purchase.
			helper.logDebug("Result code was OK but in-app billing response was not OK: "
					+ IabHelper.getResponseDesc(responseCode));
			if (helper.purchaseListener != null) {
				IabResult result = new IabResult(responseCode, "Problem purchashing item.");
				((BillingHelper) helper.purchaseListener).onIabPurchaseFinished(result, null);
			}
		} else if (resultCode == RESULT_CANCELED) {
			helper.logDebug("Purchase canceled - Response: " + IabHelper.getResponseDesc(responseCode));
			IabResult result = new IabResult(-1005, "User canceled.");
			IabHelper.OnIabPurchaseFinishedListener listener = helper.purchaseListener;
			if (listener != null)
				((BillingHelper) listener).onIabPurchaseFinished(result, null);
		} else {
			helper.logError("Purchase failed. Result code: " + Integer.toString(resultCode)
					+ ". Response: " + IabHelper.getResponseDesc(responseCode));
			IabResult result = new IabResult(-1006, "Unknown purchase response.");
			IabHelper.OnIabPurchaseFinishedListener listener = helper.purchaseListener;
			if (listener != null)
				((BillingHelper) listener).onIabPurchaseFinished(result, null);
		}
	}

	/**
	 * A non-cancelable alert, so the only way out is OK, which closes the screen.
	 */
	@Override
	public void onUnavailable() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.upgrade_unavailable_title)
				.setMessage(R.string.upgrade_unavailable_message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setCancelable(false)
				.show();
	}

	@Override
	public void onPurchased(String sku, String token) {
		logger.trace("onAppPurchased()");
		// Disabling the button stops the purchase flow from being started again on this screen.
		buyButton.setEnabled(false);

		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.upgrade_success_title)
				.setMessage(R.string.upgrade_success_message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setCancelable(false)
				.show();
	}

	/**
	 * A failed purchase leaves the screen open and the buy button unchanged.
	 */
	@Override
	public void onFailure() {
		// No-op
	}
}
