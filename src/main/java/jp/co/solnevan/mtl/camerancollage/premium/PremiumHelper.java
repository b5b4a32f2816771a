/*
 * Tracks whether the premium subscription is active, keeping the answer in a tri-state static flag
 * and storing an expiry time in AppSettings. checkHasPremiumPlan is the entry point: it gates on
 * locale and billing readiness, then answers from the in-memory flag or the stored preference
 * while refreshing in the background. Otherwise it falls back to restorePremiumPlan, which waits
 * on a store inventory query. Both the synchronous and the asynchronous inventory paths end in
 * applyInventory, which reads the purchase for the single premium product and calls
 * activatePremium or deactivatePremium. Instance methods run on a lazily created singleton, and
 * every field is static.
 */
package jp.co.solnevan.mtl.camerancollage.premium;

import android.os.Looper;

import java.util.Collections;
import java.util.List;

import jp.co.solnevan.mtl.camerancollage.billing.BillingManager;
import jp.co.solnevan.mtl.camerancollage.billing2.BillingCache;
import jp.co.solnevan.mtl.camerancollage.billing2.Purchase;
import jp.co.solnevan.mtl.camerancollage.billing2.SkuDetails;
import jp.co.solnevan.mtl.camerancollage.device.DeviceRegistrar;
import jp.co.solnevan.mtl.camerancollage.app.AppUtils;
import jp.co.solnevan.mtl.camerancollage.app.Logger;
import jp.co.solnevan.mtl.camerancollage.network.NetworkUtils;
import jp.co.solnevan.mtl.camerancollage.storage.AppSettings;

public class PremiumHelper {

    private static final String TAG = "PremiumHelper";

    /**
     * Null means the state is not yet known in this process; activatePremium and deactivatePremium
     * set it to true or false. It is volatile so a value written on one thread is seen by readers
     * on others.
     */
    private static volatile Boolean hasPremiumPlan = null;
    /**
     * Set by checkInventoryPremiumAsync and cleared in either listener callback, so a second
     * asynchronous query is not started while one is pending.
     */
    private static volatile boolean inventoryCheckRunning = false;

    // 1ヶ月の定期購入計画の期限切れチェックに使用
    private static final long PREMIUM_PLAN_EXPIRATION_MSECS = 31*24*60*60*1000L;

    /**
     * GPで利用中のプレミアムプランの自動継続更新回数を注文番号から取得する。
     * @param orderId 注文番号
     * @return	自動継続更新回数
     */
    public static int parseOrderNumber(String orderId) {
        // Returns 0 unless orderId has the exact form digits.digits..digits; for example
        // "1234.5678..3" splits on ".." into ["1234.5678", "3"] and yields 3.
        int orderNo = 0;
        try {

            // A null orderId throws from matches; the general catch absorbs it and the method
            // returns 0.
            if(orderId.matches("[0-9]+\\.[0-9]+\\.\\.[0-9]+")) {
                String tokens[] = orderId.split("\\.\\.");
                if (tokens.length > 1) {
                    // A trailing number too large for int throws NumberFormatException, which is
                    // logged, and 0 is returned.
                    orderNo = Integer.parseInt(tokens[1]);
                }
            }

        }catch(NumberFormatException ne) {
            Logger.logDebug(TAG, "orderId:" + orderId + " with NumberFormatException");
        }
        catch(Exception e) {

        }
        return orderNo;
    }

    /**
     * プレミアムプランを有効化した状態を作る
     */
    public static void activatePremium(long purchaseDateMSecs) {
        Logger.logDebug(TAG, "activatePremiumPlan in");

        hasPremiumPlan = true;

        Logger.logDebug(TAG, "purchase date msecs: " + purchaseDateMSecs);

        // The expiry is 31 days after the given time: 31*24*60*60 = 2,678,400 as int, then times
        // 1000L gives 2,678,400,000 ms as long.
        AppSettings.getInstance().setPremiumPlanExpiry(purchaseDateMSecs + PREMIUM_PLAN_EXPIRATION_MSECS);

        Logger.logDebug(TAG, "activatePremiumPlan out");
    }

    /**
     * inventoryを参照して、プレミアムプランの有無を調べる
     *
     * @param inv	在庫
     */
    private void applyInventory(BillingCache inv) {
        // A null cache leaves the premium state unchanged.
        if (inv == null)
            return;

        SkuDetails detailPremium = inv.getSkuDetails("jp.co.solnevan.mtl.camerancollage.premium");
        // Without product details nothing changes. Only a known product with no purchase, or with
        // a purchase whose state is not 0, deactivates the plan.
        if(detailPremium != null) {

            Logger.logDebug(TAG, "checkInventoryPremium type:" + detailPremium.getType() + " title:" + detailPremium.getTitle()
                    + " desc:" + detailPremium.getDescription() + " price:" + detailPremium.getPrice());

            Purchase prePremium = inv.getPurchase("jp.co.solnevan.mtl.camerancollage.premium");
            Logger.logDebug(TAG, "purchase: " + prePremium);

            if(prePremium != null) {
                String orderId = prePremium.getOrderId();
                Logger.logDebug(TAG, "orderId: " + orderId);

                int orderNo = parseOrderNumber(orderId);
                // The recurrence count is stored before the purchase state is checked. It is
                // written even when the plan is then deactivated, and it is 0 when the order id
                // cannot be parsed.
                AppSettings.getInstance().setPremiumRecurrenceCount(orderNo);

                // The expiry is measured from the time of this check, so each successful check
                // moves it 31 days past now.
                long purchaseDateMSecs = System.currentTimeMillis();
                int purchaseState = prePremium.getPurchaseState();

                Logger.logDebug(TAG, "checkInventoryPremium purchaseTime:"
                        + AppUtils.formatDate(purchaseDateMSecs) + " purchaseState:" + purchaseState);

                Logger.logDebug(TAG, "sHasPremiumPlan(previous): " + hasPremiumPlan);

                // 0: 購入済み
                if(purchaseState == 0) {
                    activatePremium(purchaseDateMSecs);
                    Logger.logDebug(TAG, "sHasPremiumPlan(updated): " + hasPremiumPlan);
                } else {
                    deactivatePremium();
                }
            } else {
                deactivatePremium();
            }
        }
    }

    /**
     * Google Playで利用中のプレミアムプランの有無を調べる。<br>
     * もし利用中のプレミアムプランがあれば、プレミアムプランを有効化した状態を作る。
     * @return true: Google Playでの確認が完了した
     */
    public static boolean restorePremiumPlan() {
        Logger.logDebug(TAG, "restorePremiumPlan in");
        boolean retVal = false;

        // Without a network the method returns false and leaves the state unchanged.
        if(NetworkUtils.isNetworkAvailable()) {
            switch (BillingManager.getInstance().getState()) {
            // This state returns false without retrying setup.
            case SETUP_BILLING_ERROR:
                Logger.logDebug(TAG, "InAppBillingHelper was setup with billing error");
                break;
            case NO_INIT:
            case SETTING:
            case SETUP_FINISHED_ERROR:
                Logger.logDebug(TAG, "InAppBillingHelper was setup with an error");

                // 課金プラグインを再セットアップさせる
                BillingManager.getInstance().dispose();

                // On success, control falls through into default so the inventory query runs right
                // after re-setup. On failure, the break leaves retVal false.
                if (BillingManager.getInstance().setupSync()) {
                    Logger.logDebug(TAG, "InAppBillingHelper is re-setup with no error");
                } else {
                    Logger.logDebug(TAG, "restorePremiumPlan out: InAppBillingHelper is re-setup with an error");
                    break;
                }

            default:
                if(isPremiumInStore()) {
                    Logger.logDebug(TAG, "restorePremiumPlan out: found premium-plan activated in Google Play");
                } else {
                    Logger.logDebug(TAG, "restorePremiumPlan out: not found premium-plan activated in Google Play");
                }
                // True means the store was consulted, whether or not a plan was found; the answer
                // itself is left in hasPremiumPlan.
                retVal = true;
                break;
            }
        } else {
            Logger.logDebug(TAG, "restorePremiumPlan out: not found premium-plan activated");
        }
        return retVal;
    }

    /**
     * 利用可能なプレミアムプランを持っているか調べる
     *
     * @return true: 利用可能なプレミアムプランが有効化されている
     */
    public static boolean checkHasPremiumPlan() {
        Logger.logDebug(TAG, "checkHasPremiumPlan in");
        boolean retVal = false;
        final PremiumHelper helper = PremiumHelper.getInstance();
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable();
        // The background refresh in later branches runs only when the network is up and billing is
        // ready.
        boolean premiumSubscriptionAvailable = isNetworkAvailable && areSubscriptionsSupported();

        // Branches are tested in order: locale, billing readiness, in-memory flag, stored
        // preference, then a blocking restore.
        if (!isPremiumAvailable()) {
            Logger.logDebug(TAG, "checkHasPremiumPlan out: not available premium-plan");
        } else if(areSubscriptionsSupported() == false) {
            Logger.logDebug(TAG, "checkHasPremiumPlan out: not available subscriptions");
        } else if(hasPremiumPlan != null) {
            Logger.logDebug(TAG, "checkHasPremiumPlan out: found premium-plan activated in local variable");
            if (premiumSubscriptionAvailable) {
                // The cached value is returned at once; the async refresh may change it for later
                // calls.
                helper.checkInventoryPremiumAsync();
            }
            retVal = hasPremiumPlan;
        } else if(AppSettings.getInstance().getPremiumPlanActivated() == 1) {
            Logger.logDebug(TAG, "checkHasPremiumPlan out: found premium-plan activated in shared preferences");
            // The stored preference seeds the in-memory flag, so later calls take the previous
            // branch.
            hasPremiumPlan = true;
            if (premiumSubscriptionAvailable) {
                helper.checkInventoryPremiumAsync();
            }
            retVal = true;
        } else {
            Logger.logDebug(TAG, "checkHasPremiumPlan out: ");
            // hasPremiumPlan can still be null after a restore if the query found no product
            // details; that case counts as false.
            if(restorePremiumPlan() && hasPremiumPlan != null && hasPremiumPlan) {
                retVal = true;
            } else {
                retVal = false;
            }
        }

        return retVal;
    }

    /**
     * 利用可能なプレミアムプランがGPにあるか調べる。
     *
     * @return true: 利用可能なプレミアムプランが有効化されている
     */
    public static boolean isPremiumInStore() {
        final PremiumHelper helper = PremiumHelper.getInstance();
        return helper.checkInventoryPremium();
    }

    /**
     * プレミアムプランを有効化した状態を解除する
     */
    public static void deactivatePremium() {
        Logger.logDebug(TAG, "deactivatePremiumPlan in");

        hasPremiumPlan = false;
        // An expiry of zero marks no active plan. The recurrence count and the activated
        // preference are not touched here.
        AppSettings.getInstance().setPremiumPlanExpiry(0l);

        Logger.logDebug(TAG, "deactivatePremiumPlan out");
    }

    public static boolean isPremiumAvailable() {
        boolean retVal = false;
        // Availability depends only on the device locale.
        retVal = isJapaneseLocale();
        return retVal;
    }

    /**
     * サブスクリプションが利用可能かを調べる
     */
    public static boolean areSubscriptionsSupported() {
        return BillingManager.getInstance().isReady();
    }

    private static synchronized PremiumHelper getInstance() {
        // Synchronized lazy creation gives one shared instance across threads.
        if(instance == null) {
            instance = new PremiumHelper();
        }
        return instance;
    }
    private static PremiumHelper instance;

    public static boolean isJapaneseLocale() {
        // Exact match only: "ja" or any longer locale string gives false. A null locale also gives
        // false, because equals is called on the literal.
        return "ja_JP".equals(DeviceRegistrar.getLocale());
    }

    /**
     * Asyncでリカーリング商品の有無を調べる。<br>
     * UIスレッドからのみ実行される。
     */
    private void checkInventoryPremiumAsync() {
        Logger.logDebug(TAG, "checkInventoryPremiumAsync in");
        // Only the main thread gets past this guard, so the flag test and set below happen on one
        // thread and cannot interleave.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger.logDebug(TAG, "checkInventoryPremiumAsync out: not called from UIThread, another thread calls me.");
            return;
        }

        if (inventoryCheckRunning) {
            Logger.logDebug(TAG, "checkInventoryPremiumAsync out: because another async task is already running");
            return;
        }

        synchronized(this) { inventoryCheckRunning = true; }

        List<String> productIdlist = Collections.singletonList("jp.co.solnevan.mtl.camerancollage.premium");

        try {
            final PremiumHelper helper = this;
            // プレミアムプランの有無を調べる
            BillingManager.getInstance().queryInventoryAsync(productIdlist, new BillingManager.InventoryListener() {
                @Override
                public void onQueryInventoryFinished(boolean result, BillingCache inv) {
                    Logger.logDebug(TAG, "inventory query is success?: " + result);
                    // Results are applied before the flag is cleared, so a new query cannot start
                    // until the state is updated.
                    applyInventory(inv);
                    synchronized(helper) {
                        Logger.logDebug(TAG, "checkInventoryPremiumAsync finish");
                        inventoryCheckRunning = false;
                    }
                }

                @Override
                public void onError(Exception e) {
                    synchronized(helper) {
                        Logger.logDebug(TAG, "checkInventoryPremiumAsync finish with an error: " + e);
                        // An error clears the flag without changing the premium state.
                        inventoryCheckRunning = false;
                    }
                }
            });
        }catch(Exception e) {
            Logger.logDebug(TAG, "checkInventoryPremiumAsync finish with exception: " + e);
            e.printStackTrace();
        }
        Logger.logDebug(TAG, "checkInventoryPremiumAsync out");
    }

    /**
     * Syncでリカーリング商品の有無を調べる
     */
    private boolean checkInventoryPremium() {
        Logger.logDebug(TAG, "checkInventoryPremium in");
        List<String> productIdlist = Collections.singletonList("jp.co.solnevan.mtl.camerancollage.premium");
        try {
            // プレミアムプランの有無を調べる
            BillingCache inv = BillingManager.getInstance().queryInventory(productIdlist);
            applyInventory(inv);
        }catch(Exception e) {
            Logger.logDebug(TAG, "checkInventoryPremium finish with exception: " + e);
            e.printStackTrace();
        }
        Logger.logDebug(TAG, "checkInventoryPremium out");

        // Null here means no product details were found, which is reported as false.
        if(hasPremiumPlan == null) {
            return false;
        } else {
            return hasPremiumPlan;
        }
    }
}
