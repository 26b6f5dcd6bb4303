/*
 * Runs an ad-consent flow with the consent SDK and finishes with RESULT_OK once it settles.
 * onCreate asks updateConsentInfo for the status; a resolved personalized or non-personalized
 * choice finishes at once when the SKIP extra is set, otherwise the consent form is shown.
 * Choosing ad-free in the form opens UpgradeActivity under request code 345, and onActivityResult
 * reopens the form if that returns OK with still no purchase. The form is kept in formHolder,
 * which finish clears.
 */
package com.evrifen.naw.view.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.settings.ThemeManager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.MalformedURLException;
import java.net.URL;

public
class ConsentActivity extends AppCompatActivity {
	private static final Logger log = LoggerFactory.getLogger(ConsentActivity.class);

	private final FormHolder<ConsentForm> formHolder = new FormHolder<ConsentForm>();

	/**
	 * Determines whether a given context needs to show a consent screen.
	 *
	 * @param context the context to check for consent
	 * @return true if a consent screen should be shown, false otherwise
	 */
	public static
	boolean needsConsent(final Context context) {
		// A purchase skips consent entirely; otherwise consent is needed when the SDK places the
		// request in the EEA or cannot tell.
		if (NawApplication.hasPurchase()) return false;
		return ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
	}

	@Override
	public
	void finish() {
		// Reports RESULT_OK with an empty intent on each call, whatever path led here.
		final Intent data = new Intent();
		setResult(Activity.RESULT_OK, data);
		formHolder.value = null;
		super.finish();
	}

	@Override
	protected
	void onActivityResult(int requestCode, int resultCode, Intent data) {
		log.debug("onActivityResult requestCode[" + requestCode + "]");
		// Reopens the form only when UpgradeActivity (request 345) returned OK yet no purchase is
		// recorded; a purchase, a cancel or any other request finishes.
		if (resultCode == RESULT_OK && requestCode == 345 && !NawApplication.hasPurchase()) {
			showConsentForm(this);
		} else {
			finish();
		}
	}

	@Override
	protected
	void onCreate(final Bundle savedInstanceState) {
		log.trace("onCreate()");
		super.onCreate(savedInstanceState);
		setTheme(ThemeManager.current.styleRes);

		final ConsentActivity activity = this;
		updateConsentInfo(this, new ConsentCallback() {
			@Override
			public
			void onError(final String error) {
				log.warn("TODO: what does [" + error + "] even mean?");
				activity.finish();
			}

			@Override
			public
			void onStatusResolved(final ConsentStatus consentStatus) {
				// A SKIP extra set to true lets a caller refresh the stored status without showing
				// the form when a choice is already resolved.
				if (getIntent().getBooleanExtra("SKIP", false)) {
					activity.finish();
				} else {
					showConsentForm(activity);
				}
			}

			@Override
			public
			void onNotRequired() {
				// Reached outside the EEA as well as for a status that is neither personalized nor
				// non-personalized; both show the form.
				showConsentForm(activity);
			}
		});
	}

	@Override
	protected
	void onDestroy() {
		log.trace("onDestroy()");
		super.onDestroy();
	}

	/** Builds an ad request carrying the "npa" extra ("1" for non-personalized ads). */
	private static
	void requestAds(final String npa) {
		final Bundle extras = new Bundle();
		extras.putString("npa", npa);
		new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
	}

	public static
	void updateConsentInfo(final Context context, final ConsentCallback cb) {
		ConsentInformation.getInstance(context).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
		final ConsentInformation information = ConsentInformation.getInstance(context);
		String[] publisherIds = {"pub-XXXXXXXXXXXXXXXX"};

		// The listener maps the update to one callback: onStatusResolved for a personalized or
		// non-personalized status in the EEA or unknown location, onNotRequired for anything else,
		// onError on failure.
		information.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
			@Override
			public
			void onConsentInfoUpdated(final ConsentStatus consentStatus) {
				if (information.isRequestLocationInEeaOrUnknown()) {
					if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
						requestAds("0");
						cb.onStatusResolved(consentStatus);
					} else if (consentStatus.equals(ConsentStatus.NON_PERSONALIZED)) {
						requestAds("1");
						cb.onStatusResolved(consentStatus);
					} else {
						cb.onNotRequired();
					}
				} else {
					cb.onNotRequired();
				}
			}

			@Override
			public
			void onFailedToUpdateConsentInfo(final String error) {
				log.warn("TODO: what does this even mean happened?");
				cb.onError(error);
			}
		});
	}

	public
	void showConsentForm(final Activity activity) {
		URL privacyUrl;
		try {
			privacyUrl = new URL("https://privacy-policy.example/?page_id=93");
		} catch (final MalformedURLException e) {
			log.warn("Bad privacy URL [https://privacy-policy.example/?page_id=93]", e);
			privacyUrl = null;
		}

		// The listener is built before form exists, so it reaches the form through formHolder
		// rather than the local variable.
		final ConsentForm form = new ConsentForm.Builder(activity, privacyUrl)
			.withListener(new ConsentFormListener() {
				@Override
				public
				void onConsentFormLoaded() {
					// The form is shown only once it has finished loading, and only while the
					// activity has not finished, since finish clears the holder.
					if (formHolder.value != null)
						formHolder.value.show();
				}

				@Override
				public
				void onConsentFormOpened() {

				}

				@Override
				public
				void onConsentFormClosed(final ConsentStatus consentStatus, final Boolean userPrefersAdFree) {
					// The ad-free choice starts the upgrade screen; a personalized or
					// non-personalized choice finishes; any other status shows a fresh form, so
					// the user is asked again.
					if (userPrefersAdFree) {
						final Intent intent = new Intent(ConsentActivity.this, UpgradeActivity.class);
						intent.putExtra("SOURCE", "ConsentActivity");
						startActivityForResult(intent, 345);
					} else if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
						requestAds("0");
						activity.finish();
					} else if (consentStatus.equals(ConsentStatus.NON_PERSONALIZED)) {
						requestAds("1");
						activity.finish();
					} else {
						showConsentForm(activity);
					}
				}

				@Override
				public
				void onConsentFormError(final String errorDescription) {
					log.error("Problem showing consent form [" + errorDescription + "]");
					activity.finish();
				}
			})
			.withPersonalizedAdsOption()
			.withNonPersonalizedAdsOption()
			.withAdFreeOption()
			.build();
		// Stored before load so onConsentFormLoaded can find it.
		formHolder.value = form;
		form.load();
	}

	private static
	class FormHolder<T> {
		T value;
	}

	/**
	 * Receives one of three outcomes from updateConsentInfo.
	 */
	public interface ConsentCallback {
		void onStatusResolved(ConsentStatus status);

		void onNotRequired();

		void onError(String error);
	}
}
