/*
 * Encrypts text with AES in ECB mode with PKCS5 padding and returns the result Base64 encoded.
 */
package com.obnorex.merge.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密，结果为Base64
 */
public final class AesUtil {
    public static String encrypt(String key, String data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key's UTF-8 bytes must number 16, 24 or 32. Padding rounds up to whole 16-byte
        // blocks, so 20 bytes of JSON become 32 bytes, which is 44 Base64 characters.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return EncodeUtil.encode(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}
