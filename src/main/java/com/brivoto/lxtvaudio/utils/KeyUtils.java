package com.brivoto.lxtvaudio.utils;

import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Device id, and the encoding of every wxcm_tvspirit request and reply: the JSON text is AES
 * encrypted and carried as Base64 text without line breaks, whose alphabet holds no '-'.
 */
public class KeyUtils {
    private static final String KEY = "lxtvaudio2022aes";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * A stable id built from the build properties of this device, so no permission is needed.
     */
    public static String getDeviceID() {
        String info = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        return UUID.nameUUIDFromBytes(info.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String EncodeHttpDate(String data) throws Exception {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public String DecodeHttpData(String data) throws Exception {
        byte[] decrypted = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(data, Base64.NO_WRAP));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }
}
