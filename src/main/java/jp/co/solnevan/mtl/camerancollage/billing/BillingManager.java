/*
 * Manages one shared billing connection. getInstance hands out a lazily created singleton, and
 * setupAsync or setupSync build a fresh BillingClient through connectClient and record the outcome
 * in state. The inventory queries only reach the client once state is SETUP_FINISHED_OK, so
 * callers must complete a setup first or they get null or a failed callback. dispose and the
 * onDispose callback drop back to NO_INIT, after which another setup call is needed before
 * querying again.
 */
package jp.co.solnevan.mtl.camerancollage.billing;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;
import jp.co.solnevan.mtl.camerancollage.app.Logger;
import jp.co.solnevan.mtl.camerancollage.billing2.BillingCache;
import jp.co.solnevan.mtl.camerancollage.billing2.BillingClient;
import jp.co.solnevan.mtl.camerancollage.billing2.IabResult;

/**
 * 購入に関するロジッククラス
 */
public class BillingManager implements BillingClient.DisposeListener {

    private static final String TAG = BillingManager.class.getSimpleName();

    /**
     * Lazily created by getInstance; the method is synchronized so concurrent first calls share
     * one instance.
     */
    private static BillingManager instance;

    /**
     * Replaced on every connectClient call and cleared by dispose; it is null until the first
     * setup.
     */
    private BillingClient client;

    /**
     * Moves from NO_INIT to SETTING and then to one of the three finished values; only
     * SETUP_FINISHED_OK lets the inventory queries through.
     */
    private SetupState state = SetupState.NO_INIT;

    private BillingManager() {
    }

    public static synchronized BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    /**
     * Disposing the old client first means at most one client is held at a time; the listener
     * receives the setup result, and this manager is passed to the client as its DisposeListener.
     */
    private void connectClient(BillingClient.SetupFinishedListener listener) {
        // 既にあるなら破棄
        if (client != null) {
            client.dispose();
        }

        client = new BillingClient(CameranCollage.getAppContext(), decodeKeyString());
        client.enableDebugLogging(false, TAG);
        client.startSetup(listener, this);

    }

    /**
     * XORs b1 with b2 position by position, so b2 must be at least as long as b1. The bytes go
     * into a buffer of fixed capacity 392, so the returned array is always 392 bytes whatever the
     * input lengths.
     */
    private static byte[] xorBytes(byte[] b1, byte[] b2) {
        ByteBuffer buffer = ByteBuffer.allocate(392);
        for (int i = 0; i < b1.length; i++) {
            int a = b1[i] & 0xFF;
            buffer.put((byte) (a ^ b2[i]));
        }
        return buffer.array();
    }

    /**
     * Decodes both Base64 strings with flag 8 (Base64.URL_SAFE, which accepts the '-' and '_'
     * characters they contain). It XORs the two byte arrays and turns the result into the String
     * that is passed to the BillingClient constructor.
     */
    private static String decodeKeyString() {
        byte[] keya = Base64.decode("BwgQBg8jDAAGLCE_LSA6BH4tfBgCEwkPDgcMCxcBcRgMHgUPCzQICQgEEgUwZRsGHh8cASQQOTw8diAaMio3Cn8XHHcDBRk9GyYCCydjGBgDfj13ExMXHh49H3lhenk7BG8lNgMTEggIZSoTOxp9DR0WOAsedgM-aR1veAwxZTZmHRoRCBgLJXM0K3s5CxIkJwMtcQ4HFDc1DT4PKGMOMRkbDQsuK28mEx9hdjZyAiUOLAEMcRoTa2UBIQskIBkRe2kjLj17Yx15MTk8NxgEIw9nMSMpERUoMm5jAi4YeQwKdWZ5ADILJW8dCg8caSg3Mgc7KXMpDywOBnQGYQM1NgZ3KgccdikTGWwGFH0fIgAANhtyBWc0KnEBPjYUZXwaFA0OMRATAAJjeitiAHsNBA52ez82MSN3DH16BXxmFnEPdCoCGzokJiYmFy4ceBYqNAcmdzRxfgQzFw00Jxx3eAoECGFnK311MyF-Nig-ASYCOC8pIzQ3OzMZFy8QOwJtHSIKEwsHCQw=",8);
        byte[] keyb = Base64.decode("SkFZREZJTU5ES0pORUtTQ0daTFpDQkxJT0ZDSFZQSVlBV0xNSFNDSklVV0RaVFFTSE5EUFVKTEpLR0VKQ1NTWEZYTVhJTU9OVlVTWVRRTVJCVVJOQ1lWS0pOUE9WVUhKVFpHRFlYU1BGUk5RSk1SVVRRVkFHRk5RUEtXT0dWSkZVUkhLQVpDR0taWENUQlVDT1FYQUROREJTVE1GRFFKRlRDRVJHUlZQWFdXQkxFS09JWkdLQUhaU1BVQkRBTFRGSFlNRUlNTFBLS0FLTlpSU0xXWlZCWFZQRkVTUVlBS1lZTVZJTUZaRFhSR0hWWFlPRVBVQUtCSkVESEZXWVJXVE1BQVBER0xGWFRQVkVJSVlaVVBDTVFFUkJPUE9WVU5CU0JUREFZUVdMQklNQUhHSUhPTkhRU0FFQk9RT05XTFpJREVMWkhLUUdCRFRYSVJOV1VHR1hFVVRSWFlRRUxPV0xUT1NSR0pGQ0pMV01WQ0JUSVlQRkFRWENPWkhSV0VCU1VDV0pWSE4=",8);
        // The bytes are turned into text with the platform default charset.
        return new String(xorBytes(keya, keyb));
    }

    /**
     * Blocking lookup that returns null when setup has not succeeded or when client.queryInventory
     * throws, so callers must null-check the result; the SKU list is forwarded unchanged.
     */
    public BillingCache queryInventory(List<String> moreSkuList) {
        Logger.logDebug(TAG, "queryInventory in");

        BillingCache result = null;
        if (client != null && state == SetupState.SETUP_FINISHED_OK) {
            try {
                result = client.queryInventory(true, moreSkuList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.logDebug(TAG, "queryInventory out: " + (result != null));
        } else {
            Logger.logDebug(TAG, "queryInventory out error: " + state);
        }
        return result;
    }

    /**
     * Reports through listener in each case: onQueryInventoryFinished(false, null) when setup has
     * not succeeded, the client's success flag and cache when the query completes, and onError
     * when starting the query throws.
     */
    public void queryInventoryAsync(List<String> moreSkuList, final InventoryListener listener) {
        Logger.logDebug(TAG, "queryInventoryAsync in");

        if (client != null && state == SetupState.SETUP_FINISHED_OK) {
            try {
                client.queryInventoryAsync(true, moreSkuList,
                        new BillingClient.InventoryQueryListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult result, BillingCache inv) {
                                Logger.logDebug(TAG, "queryInventoryAsync in");

                                // success comes only from IabResult.isSuccess, which is true for
                                // raw code 0; inv is forwarded as it is.
                                boolean success = result.isSuccess();

                                Logger.logDebug(TAG, "queryInventoryAsync.onQueryInventoryFinished: " + success);
                                if (listener != null) {
                                    listener.onQueryInventoryFinished(success, inv);
                                }
                                Logger.logDebug(TAG, "queryInventoryAsync out");
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logDebug(TAG, "queryInventoryAsync out with error");
                listener.onError(e);
            }
        } else {
            if (listener != null) {
                listener.onQueryInventoryFinished(false, null);
            }
            Logger.logDebug(TAG, "queryInventoryAsync out error: " + state);
        }
    }

    /**
     * Returns at once, without calling listener, when setup already succeeded. Otherwise a new
     * client is connected and listener later gets result.isSuccess(), while state separates
     * response 3 (billing unavailable) from other failures.
     */
    public void setupAsync(final SetupListener listener) {
        Logger.logDebug(TAG, "setupASync in");

        if (state == SetupState.SETUP_FINISHED_OK) {
            return;
        }

        state = SetupState.SETTING;

        connectClient(new BillingClient.SetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                if (result.getResponseCode() == IabResult.ResponseCode.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
                    state = SetupState.SETUP_BILLING_ERROR;
                } else {
                    state = result.isSuccess() ? SetupState.SETUP_FINISHED_OK : SetupState.SETUP_FINISHED_ERROR;
                }
                Logger.logDebug(TAG, "setup.onIabSetupFinished: " + result);
                if (listener != null) {
                    listener.onSetupFinished(result.isSuccess());
                }
            }
        });
        // Logs state as it stands now, which is SETTING unless the client ran the callback before
        // startSetup returned.
        Logger.logDebug(TAG, "setupASync out: " + state);
    }

    /**
     * Releases the client and resets to NO_INIT, so the next setup call reconnects even after an
     * earlier success.
     */
    public void dispose() {
        Logger.logDebug(TAG, "dispose");
        if (client != null) {
            client.dispose();
            client = null;
        }
        state = SetupState.NO_INIT;
    }

    public SetupState getState() {
        return state;
    }

    /**
     * Asks the client directly instead of reading state; any exception from client.isReady counts
     * as not ready.
     */
    public boolean isReady() {
        try {
            if (client != null && client.isReady()) {
                return true;
            }
        } catch (Exception e) {
            // 何もしない
        }
        return false;
    }

    /**
     * Runs the same connection as setupAsync but blocks on a one-shot latch. It has no early
     * return when setup already succeeded, so each call reconnects.
     */
    public boolean setupSync() {

        Logger.logDebug(TAG, "setup in");

        state = SetupState.SETTING;
        final CountDownLatch latch = new CountDownLatch(1);

        try {
            connectClient(new BillingClient.SetupFinishedListener() {
                @Override
                public void onSetupFinished(IabResult result) {
                    if (result.getResponseCode() == IabResult.ResponseCode.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
                        state = SetupState.SETUP_BILLING_ERROR;
                    } else {
                        state = result.isSuccess() ? SetupState.SETUP_FINISHED_OK : SetupState.SETUP_FINISHED_ERROR;
                    }
                    Logger.logDebug(TAG, "setup.onIabSetupFinished: " + result);
                    latch.countDown();
                }
            });
            Logger.logDebug(TAG, "setup await start: " + state);
            // 2,000,000 microseconds is 2 seconds. If the callback has not counted down by then,
            // state is still SETTING and the method returns false; the boolean from await is not
            // checked.
            latch.await(2000000, TimeUnit.MICROSECONDS);
            Logger.logDebug(TAG, "setup await end: " + state);

        } catch (Exception e) {
            Logger.logError(TAG, "IabHelper Setup finished with an error: " + e);
            e.printStackTrace();
            // Any exception during connection or waiting, including interruption, is recorded as a
            // plain setup error.
            state = SetupState.SETUP_FINISHED_ERROR;
        }
        Logger.logDebug(TAG, "setup out: " + state);
        return state == SetupState.SETUP_FINISHED_OK;
    }

    /**
     * SETUP_BILLING_ERROR is set only for response code 3; SETUP_FINISHED_ERROR covers every other
     * failed result.
     */
    public enum SetupState {
        NO_INIT, SETTING, SETUP_FINISHED_OK, SETUP_FINISHED_ERROR, SETUP_BILLING_ERROR
    }

    /**
     * Called back by the client given in connectClient. It disposes that client and resets state
     * but leaves the client field set, unlike dispose().
     */
    @Override
    public void onDispose() {
        client.dispose();
        state = SetupState.NO_INIT;
    }

    /**
     * Receives results from queryInventoryAsync; onError is called only when starting the query
     * throws.
     */
    public interface InventoryListener {
        void onQueryInventoryFinished(boolean success, BillingCache result);

        void onError(Exception e);
    }

    public interface SetupListener {
        void onSetupFinished(boolean success);
    }

}
