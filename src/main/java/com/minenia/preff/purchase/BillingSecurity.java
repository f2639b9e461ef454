/*
 * Verification runs in three steps: verifyPurchase rejects empty inputs, generatePublicKey decodes
 * the base64 key into an RSA PublicKey, and verify checks the signature over the UTF-8 bytes of
 * the data. Bad input is reported as a false result, with two exceptions. An unreadable key raises
 * an IOException, and a missing algorithm raises a RuntimeException.
 */
package com.minenia.preff.purchase;

import android.text.TextUtils;
import android.util.Base64;

import com.minenia.global.lib.log.DebugLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase's JSON was signed by Google Play with the app's key: an RSA signature
 * over SHA-1, checked with the app's base64 X.509 public key from the Play Console.
 */
public class BillingSecurity {

    private static final String TAG = "BillingSecurity";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * False when the key, the data or the signature is missing, or the signature does not match.
     * A key that cannot be read is an IOException.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
            throws IOException {
        // TextUtils.isEmpty treats null and an empty string alike, so any of the three inputs
        // being absent ends the check here, before any decoding.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signature)) {
            DebugLog.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            // Android's Base64.decode throws IllegalArgumentException on malformed input. It is
            // caught below together with InvalidKeySpecException and turned into the IOException.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime has RSA.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            throw new IOException("Invalid key specification: " + e);
        }
    }

    private static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            // A signature that is not valid base64 is treated as a plain mismatch, not an
            // exception.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            DebugLog.e(TAG, "Base64 decoding failed.");
            return false;
        }
        try {
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(publicKey);
            // The bytes must be exactly those the signature was made over. The data string is
            // therefore encoded as UTF-8 rather than with the platform default.
            signatureAlgorithm.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!signatureAlgorithm.verify(signatureBytes)) {
                DebugLog.e(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            // initVerify throws InvalidKeyException when the key does not suit the algorithm. Like
            // a SignatureException, it falls through to return false.
            DebugLog.e(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            DebugLog.e(TAG, "Signature exception.");
        }
        return false;
    }
}
