/*
 * Holds process-wide state for the app. onCreate records the first instance in a static field that
 * the static helpers read, so those helpers may only be called after onCreate. The shared
 * BillingHelper lives here and is replaced by setupBilling or setBilling and cleared by
 * MainActivity. The class also supplies a version code, a hash of the bundled EULA text, a
 * fine-location permission check and a forced dark style on its theme.
 */
package com.evrifen.naw.view.android;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import app.ui.settings.ThemeManager;
import app.billing.BillingHelper;
import app.news.feed2.LinkOpener;

import com.evrifen.android.nawnry.R;

import net.danlew.android.joda.JodaTimeAndroid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NawApplication extends Application {
    public static final Logger LOG = LoggerFactory.getLogger(NawApplication.class);
    public BillingHelper billing;

    public static NawApplication instance = null;

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * Returns -1 when the package lookup fails.
     */
    public static int getVersionCode() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * False whenever no billing helper is set, for example before setup or after MainActivity's
     * onDestroy cleared it.
     */
    public static boolean hasPurchase() {
        BillingHelper h = instance.getBilling();
        return h != null && h.hasPurchase();
    }

    /**
     * Creates a new billing helper and registers the listener on it.
     */
    public static void setupBilling(final BillingHelper.BillingListener act) {
        NawApplication.instance.setBilling(new BillingHelper(NawApplication.instance));
        NawApplication.instance.getBilling().addListener(act);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Only the first instance is kept; a later onCreate logs and leaves the field unchanged.
        if (instance == null) {
            instance = this;
        } else {
            LOG.warn("instance is not null but we want to assign it?");
        }
        JodaTimeAndroid.init(this);
    }

    @Override
    public Resources.Theme getTheme() {
        final Resources.Theme theme = super.getTheme();
        // The dark style is applied with force on every call, overriding attributes the base theme
        // sets.
        theme.applyStyle(ThemeManager.Theme.DARK.styleRes, true);
        return theme;
    }

    public static String getEulaHash(final Context ctx) {
        try {
            String eula = LinkOpener.readRawResource(ctx, R.raw.eula);
            String md5 = md5Hex(eula);

            LOG.debug("MD5 of EULA [" + md5 + "]");

            return md5;
        } catch (NoSuchAlgorithmException e) {
            LOG.warn("Failed to MessageDigest.getInstance(\"MD5\"), using version code");
            // Without MD5 or UTF-8 the version code stands in for the hash, so a new app version
            // counts as a new EULA.
            return "" + getVersionCode();
        } catch (UnsupportedEncodingException e) {
            LOG.warn("Failed to eulaText.getBytes(\"UTF-8\"), using version code");
            return "" + getVersionCode();
        }
    }

    @Override
    public void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
    }

    public static String md5Hex (String message) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(message.getBytes("UTF-8"));
        BigInteger bigInt = new BigInteger(1,digest);
        // Leading zero hex digits are dropped by BigInteger, so the result can be shorter than 32
        // characters.
        String hashtext = bigInt.toString(16);
        return hashtext.toLowerCase();
    }

    public BillingHelper getBilling() {
        return billing;
    }

    public void setBilling(BillingHelper billing) {
        this.billing = billing;
    }


    public static boolean hasFineLocationPermission(Context context) {
        final int sdk = Build.VERSION.SDK_INT;
        // Runtime permissions start after API 22, so older devices count as granted.
        if (sdk <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        }

        try {
            return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        }catch (NoSuchMethodError e) {
            LOG.debug("Trying to get ACCESS_FINE_LOCATION on a device that doesn't support it");
            return true;
        }
    }
}
