package com.velvonex.core.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests and the AES encoding of account data that the SDK's servers send.
 */
public class EncryptUtil {

    /** Key shared with the SDK's servers for account data (AES/ECB/PKCS5Padding, Base64). */
    public static final String AES_KEY = "vx7Kq2Lm9Pz4Rt6W";

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtil.e(e.toString());
            return "";
        }
    }

    /**
     * @return the decoded text, or "" when the input is not AES data under {@link #AES_KEY}
     */
    public static String aesDecrypt(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.decode(base64, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.e("aesDecrypt " + e);
            return "";
        }
    }
}
