/*
 * Parses one purchase data JSON string once in the constructor and keeps the raw text for toString
 * along with the item type the caller gives; the order id, the product id (returned by getSku) and
 * the purchase state are read out into fields.
 */
package jp.co.solnevan.mtl.camerancollage.billing2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned item as the billing service reports it (its purchase data JSON).
 */
public class Purchase {

    String itemType;
    String json;

    String orderId;
    String sku;
    int purchaseState;

    public Purchase(String itemType, String json) throws JSONException {
        this.itemType = itemType;
        this.json = json;
        // Text that is not a JSON object throws JSONException; missing keys read as "" or 0, so an
        // absent purchaseState looks the same as 0.
        final JSONObject o = new JSONObject(json);
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        // 0: purchased
        purchaseState = o.optInt("purchaseState");
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "):" + json;
    }
}
