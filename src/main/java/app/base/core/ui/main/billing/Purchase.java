package app.base.core.ui.main.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the Play Store reports it: the signed purchase JSON and the product id (sku)
 * read from that JSON.
 */
public class Purchase {
    public final String originalJson;
    public final String sku;

    public Purchase(String itemType, String json, String signature) throws JSONException {
        this.originalJson = json;
        JSONObject o = new JSONObject(json);
        this.sku = o.optString("productId");
    }
}
