/*
 * Makes a one-off AES key for each request and encrypts it with the embedded RSA public key. Only
 * the holder of the matching private key can recover the AES key, and with it the data that
 * AesUtil encrypts.
 */
package com.obnorex.merge.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 每次请求生成新的AES密钥，并用服务器的RSA公钥加密
 */
public final class AesKeyUtil {
    private static final String SERVER_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4lynTm5AmJBIcvdtmJVcBc2T8MsyOi75EnfhUT6dPTBbhZ00xe1I/Ar6qoSWtMsdL81gVH8wfuFginJvQ1Pge8vhjdOy4+VvmYbepQsmXeAW7qUT5ccD7VTBC0riJcuXjGh7H9y0qqqsFTAxgq0W4TX+CUVRauxsCYzmLJvuA7q7sWSm1UT732sc7mfVyTsBE7hKcAPXkt8WpVHRVzkQcCIX+pmbDTL9zOhUP/4oHN2m++jlFGry2jZHvFvw4pWnN/Sy0eqfnk3zG3KS92FELAa8bgl62bgn+r1vDrpdMjnSkRihYtEcui0BpaEp/tKGTflQLkSrnyaai/o5AEuznQIDAQAB";
    private static final String KEY_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String generateKey() {
        StringBuilder key = new StringBuilder();
        // Sixteen characters, each chosen from 62 and each one byte in UTF-8, give the 16-byte key
        // that AES-128 needs. That is about 95 bits of randomness, since 16 × log2(62) ≈ 95.3.
        for (int i = 0; i < 16; i++) {
            key.append(KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length())));
        }
        return key.toString();
    }

    public static byte[] encryptKey(String key) throws Exception {
        // The public key text is decoded and parsed again on every call. A failure here throws to
        // the caller, which in encryptedBody is its catch.
        X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(SERVER_PUBLIC_KEY, Base64.NO_WRAP));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
        return cipher.doFinal(key.getBytes(StandardCharsets.UTF_8));
    }
}
