/*
 * Keeps billing data in memory, with SKU details keyed by product id and purchases keyed by SKU,
 * so a lookup returns the last entry stored under that key. Adding an entry with an existing key
 * replaces the old one.
 */
package jp.co.solnevan.mtl.camerancollage.billing2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingCache {

    Map<String, SkuDetails> skuDetailsById = new HashMap<>();
    Map<String, Purchase> purchasesById = new HashMap<>();

    BillingCache() {

    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetailsById.get(sku);
    }

    void addPurchase(Purchase p) {
        purchasesById.put(p.getSku(), p);
    }

    void addSkuDetails(SkuDetails d) {
        skuDetailsById.put(d.getProductId(), d);
    }

    public Purchase getPurchase(String sku) {
        return purchasesById.get(sku);
    }

    /**
     * Collects the SKUs of stored purchases whose item type equals type; the order follows HashMap
     * iteration, so it is not stable between runs.
     */
    List<String> getProductIdsByType(String type) {
        List<String>  result = new ArrayList<>();
        for(Purchase p: purchasesById.values()) {
            if( p.getItemType().equals(type)) {
                result.add(p.getSku());
            }
        }
        return result;
    }

}
