/*
 * Checks a purchase signature. verifyPurchase rejects empty inputs, turns the Base64 public key
 * into an RSA key with generatePublicKey, and passes it to verify, which checks a SHA1withRSA
 * signature over the signed data. Bad input caught by the checks below ends in false. A missing
 * RSA or SHA1withRSA provider is rethrown as a RuntimeException.
 */
package com.garsavik.google.billing.i.util;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class Security {

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    public static boolean verifyPurchase(final String base64PublicKey, final String signedData, final String signature) {

        // TextUtils.isEmpty treats null and "" alike, so either one in any argument fails before
        // any key work.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey)
                || TextUtils.isEmpty(signature)) {
            LogUtil.e("verifyPurchase data null");
            return false;
        }

        try {
            PublicKey key = generatePublicKey(base64PublicKey);
            return verify(key, signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    public static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            // Expects the Base64 of an X.509 SubjectPublicKeyInfo encoding of the RSA key.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            LogUtil.e("generatePublicKey"+msg);
            throw new IOException(msg);
        }
    }

    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes = null;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            LogUtil.e("Base64 decoding failed.");
            return false;
        }
        try {
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(publicKey);
            // getBytes uses the platform default charset, so signedData must be the exact text
            // that was signed.
            signatureAlgorithm.update(signedData.getBytes());
            if (!signatureAlgorithm.verify(signatureBytes)) {
                LogUtil.e("Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            LogUtil.e("Invalid key specification.");
        } catch (SignatureException e) {
            LogUtil.e("Signature exception.");
        }
        // Reached only after an InvalidKeyException or SignatureException.
        return false;
    }
}
