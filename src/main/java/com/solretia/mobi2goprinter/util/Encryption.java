package com.solretia.mobi2goprinter.util;

import android.util.Base64;

import com.solretia.mobi2goprinter.solretia.SolreTiaLog;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the device serial for the config download: AES with the shared key, as Base64 text so
 * that it can sit in a URL. The config server decrypts it with the same key.
 */
public class Encryption {

    private static final String TAG = "Encryption";

    public static String encrypt(String plainText, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            SolreTiaLog.getInstance().writeToConsole(TAG, "encrypt failed " + e.getMessage());
            return "";
        }
    }
}
