/*
 * Setup marks this stub ready and reports success at once. Inventory queries then return
 * subscription details for the requested SKUs plus whatever is in ownedPurchases. Before setup or
 * after dispose, a query fails with the "Service unavailable" message.
 */
package jp.co.solnevan.mtl.camerancollage.billing2;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play billing service's client. Setup succeeds and the service owns no purchase:
 * every inventory answers unpaid. Only code among the tests can add to ownedPurchases.
 */
public class BillingClient {

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface DisposeListener {
        void onDispose();
    }

    public interface InventoryQueryListener {
        void onQueryInventoryFinished(IabResult result, BillingCache inv);
    }

    private static final String[] MESSAGES = {"OK", "User canceled", "Service unavailable",
            "Billing unavailable", "Item unavailable", "Developer error", "Error",
            "Item already owned", "Item not owned"};

    /** The service's owned purchases; no production code adds to it. */
    static final List<Purchase> ownedPurchases = new ArrayList<>();

    private boolean ready;

    public BillingClient(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable, String tag) {
    }

    public void startSetup(SetupFinishedListener listener, DisposeListener disposeListener) {
        ready = true;
        listener.onSetupFinished(new IabResult(0, null));
    }

    public void dispose() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public BillingCache queryInventory(boolean querySkuDetails, List<String> moreSkus)
            throws IabException {
        if (!ready) {
            throw new IabException(getResponseMessage(2));
        }
        BillingCache inv = new BillingCache();
        try {
            if (querySkuDetails && moreSkus != null) {
                for (String sku : moreSkus) {
                    JSONObject o = new JSONObject().put("productId", sku).put("type", "subs");
                    inv.addSkuDetails(new SkuDetails(sku, o.toString()));
                }
            }
        } catch (JSONException e) {
            throw new IabException(e.toString());
        }
        for (Purchase p : ownedPurchases) {
            inv.addPurchase(p);
        }
        return inv;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            InventoryQueryListener listener) {
        BillingCache inv = null;
        IabResult result;
        try {
            inv = queryInventory(querySkuDetails, moreSkus);
            result = new IabResult(0, null);
        } catch (IabException e) {
            result = new IabResult(6, e.getMessage());
        }
        listener.onQueryInventoryFinished(result, inv);
    }

    public static String getResponseMessage(int code) {
        return code >= 0 && code < MESSAGES.length ? MESSAGES[code] : "Unknown error: " + code;
    }
}
