/*
 * Builds the about screen: an OK button that finishes the activity, a version line, and the legal
 * text rendered as HTML in a WebView in the current theme's text and background colours.
 */
package com.evrifen.naw.view.android;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.news.feed2.LinkOpener;
import app.ui.settings.ThemeManager;

import com.evrifen.android.nawnry.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public
class AboutActivity extends AppCompatActivity {
	private static final Logger log = LoggerFactory.getLogger(AboutActivity.class);

	@Override
	protected
	void onCreate(final Bundle savedInstanceState) {
		log.trace("onCreate()");
		super.onCreate(savedInstanceState);
		// The theme comes from ThemeManager.current and is applied before the layout is inflated
		// below.
		super.setTheme(ThemeManager.current.styleRes);
		setContentView(R.layout.activity_about);
		((Button) findViewById(R.id.about_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public
			void onClick(final View v) {
				log.trace("OK button OnClickListener.onClick()");
				finish();
			}
		});

		final int versionCode = NawApplication.getVersionCode();
		// A code of -1 or below gives no suffix; a code of 42 gives " / 42" after the version
		// name.
		final String versionCodeString = versionCode <= -1 ? "" : " / " + versionCode;

		String versionName;
		try {
			// If the package's own info cannot be found, the about_version_unknown string is shown
			// instead.
			versionName = NawApplication.instance.getPackageManager().getPackageInfo(NawApplication.instance.getPackageName(), 0).versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = NawApplication.instance.getString(R.string.about_version_unknown);
		}
		final TextView versionText = findViewById(R.id.about_version);
		versionText.setText(String.format(getString(R.string.about_version), versionName) + versionCodeString);
		final WebView legalText = findViewById(R.id.about_legal_text);
		log.trace("getLegalInfoText()");

		final String text = (
			LinkOpener.readRawResource(this, R.raw.eula)
				+ LinkOpener.readRawResource(this, R.raw.licenses).replace("{thirdPartyLicensing}", getString(R.string.about_third_party_licensing))
				+ LinkOpener.readRawResource(this, R.raw.thanks)
		).replace("{copyright}", getString(R.string.copyright)).replace("{about_special_thanks}", getString(R.string.about_special_thanks));

		// Masking with 0xFFFFFF drops the alpha byte so %06X yields a six-digit CSS colour, e.g.
		// 0xFF1A2B3C becomes #1A2B3C.
		final String textColor = String.format("#%06X", 0xFFFFFF & ThemeManager.getColor(ThemeManager.ThemeColorAttr.TEXT_PRIMARY));
		final String backgroundColor = String.format("#%06X", 0xFFFFFF & ThemeManager.getColor(ThemeManager.ThemeColorAttr.BACKGROUND));
		final StringBuilder builder = new StringBuilder()
			.append("<html><head><style type=\"text/css\">")
			.append("body{color: ").append(textColor).append("; background-color: ").append(backgroundColor).append(";}")
			.append("</style></head><body>")
			.append(text)
			.append("</body></html>");
		// Loaded with no base URL rather than as a data URL, in which the colours' '#' would end the page.
		legalText.loadDataWithBaseURL(null, builder.toString(), "text/html; charset=utf-8", "UTF-8", null);
	}
}
