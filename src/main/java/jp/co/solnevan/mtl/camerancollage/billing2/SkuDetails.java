/*
 * Parses one product's JSON description into string fields and keeps the raw text for toString.
 * Absent keys become empty strings through optString, while malformed JSON makes the constructor
 * throw JSONException.
 */
package jp.co.solnevan.mtl.camerancollage.billing2;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    String sku;
    String json;

    String productId;
    String type;
    String price;
    String title;
    String description;
    String priceMicros;

    /**
     * sku is stored as given and is not checked against productId, which is the key BillingCache
     * uses for these details.
     */
    public SkuDetails(String sku, String json) throws JSONException {
        this.sku = sku;
        this.json = json;
        final JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
        // The micro-unit price is kept as text, not parsed into a number.
        priceMicros = o.optString("price_amount_micros");

    }

    public String getProductId() {
        return productId;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }

}
