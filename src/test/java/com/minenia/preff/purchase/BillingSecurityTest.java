/*
 * Checks signature verification of purchase JSON against the key pair from PurchaseTestSupport: a
 * matching signature passes, a change to the signed text or an undecodable signature fails, and a
 * key that cannot be parsed throws.
 */
package com.minenia.preff.purchase;

import static com.minenia.preff.purchase.PurchaseTestSupport.publicKey;
import static com.minenia.preff.purchase.PurchaseTestSupport.sign;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingSecurityTest {

    private static final String JSON = "{\"orderId\":\"GPA.1\",\"productId\":\"ticket_1\"}";

    @Test
    public void verifiesTheSignatureOfTheExactJson() throws Exception {
        String signature = sign(JSON);
        assertTrue(BillingSecurity.verifyPurchase(publicKey(), JSON, signature));
        // A signature over the same JSON plus one trailing space fails, so the exact bytes are
        // verified with no trimming.
        assertFalse(BillingSecurity.verifyPurchase(publicKey(), JSON, sign(JSON + " ")));
        assertFalse(BillingSecurity.verifyPurchase(publicKey(), JSON, "not base64 !"));
        // Missing data: the shipped app has an empty key, so nothing verifies.
        assertFalse(BillingSecurity.verifyPurchase("", JSON, signature));
    }

    @Test(expected = IOException.class)
    public void aKeyThatCannotBeReadIsAnIOException() throws Exception {
        // The key string cannot be parsed as a public key, and here that surfaces as IOException
        // instead of a false result.
        BillingSecurity.verifyPurchase("bm90IGEga2V5", JSON, sign(JSON));
    }
}
