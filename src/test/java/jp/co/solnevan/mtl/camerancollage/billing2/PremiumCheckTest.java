/*
 * Checks that PremiumHelper reports no premium plan while the billing client owns no purchase, and
 * that adding an owned subscription makes the same check pass and set the activation flag in
 * AppSettings. The purchase list is static, so tearDown clears it and disposes the BillingManager
 * singleton to keep tests apart.
 */
package jp.co.solnevan.mtl.camerancollage.billing2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.solnevan.mtl.camerancollage.billing.BillingManager;
import jp.co.solnevan.mtl.camerancollage.premium.PremiumHelper;
import jp.co.solnevan.mtl.camerancollage.storage.AppSettings;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
public class PremiumCheckTest {

    @After
    public void tearDown() {
        BillingClient.ownedPurchases.clear();
        BillingManager.getInstance().dispose();
    }

    @Test
    public void storeWithoutPurchaseAnswersUnpaidAndAnOwnedPlanActivates() throws Exception {
        // Setup must report success before the first check, which must then answer unpaid and
        // leave the activation flag at 0.
        assertTrue(BillingManager.getInstance().setupSync());
        assertFalse(PremiumHelper.checkHasPremiumPlan());
        assertEquals(0, AppSettings.getInstance().getPremiumPlanActivated());

        // Only a test can give the stand-in store a purchase.
        BillingClient.ownedPurchases.add(new Purchase("subs",
                "{\"orderId\":\"1234.5678..3\",\"productId\":\"jp.co.solnevan.mtl.camerancollage.premium\",\"purchaseState\":0}"));
        // The same check now sees the added purchase with no new setup, and the activation flag
        // goes from 0 to 1.
        assertTrue(PremiumHelper.checkHasPremiumPlan());
        assertEquals(1, AppSettings.getInstance().getPremiumPlanActivated());
    }
}
