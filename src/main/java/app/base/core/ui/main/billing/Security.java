package app.base.core.ui.main.billing;

import android.text.TextUtils;
import android.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature: the Play Store signs the purchase JSON with the app's RSA key,
 * and the app holds the public half as a base64 X.509 key. Anything missing or malformed fails.
 */
public class Security {
    public static final Logger LOG = LoggerFactory.getLogger(Security.class);

    public static final String KEY_FACTORY_ALGORITHM = "RSA";
    public static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            LOG.error("Purchase verification failed: missing data.");
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                LOG.error("Signature verification failed.");
                return false;
            }
            return true;
        } catch (GeneralSecurityException e) {
            LOG.error("Purchase verification failed: " + e);
        } catch (IllegalArgumentException e) {
            // Base64.decode throws this for text that is not base64.
            LOG.error("Purchase verification failed, bad base64: " + e);
        }
        return false;
    }
}
