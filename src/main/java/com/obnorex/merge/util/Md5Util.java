/*
 * Computes the MD5 of a file by reading it in 8 KB chunks and returns the 32-character lowercase
 * hex digest.
 */
package com.obnorex.merge.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public final class Md5Util {
    /**
     * 文件MD5，小写十六进制
     */
    public static String fileMd5(String path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(path)) {
            byte[] buf = new byte[8192];
            int numRead;
            while ((numRead = in.read(buf)) > 0) {
                digest.update(buf, 0, numRead);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // For a byte argument %02x formats the unsigned value, so -1 becomes "ff" and 10
            // becomes "0a".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
