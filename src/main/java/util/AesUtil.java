/*
 * Encrypts and decrypts strings; both public methods call run and turn any exception into null.
 */
package util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a UTF-8 key and IV; the cipher text travels as Base64.
 */
public class AesUtil {
    private static byte[] run(int mode, byte[] data, String key, String iv) throws Exception {
        // A new Cipher is made for each call, so concurrent callers share no cipher state.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key must encode to 16, 24 or 32 UTF-8 bytes and the IV to 16, or init throws and the
        // caller gets null.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        // PKCS5 padding rounds up to the next multiple of 16 bytes: 5 bytes of text give 16 bytes,
        // and 16 give 32.
        return cipher.doFinal(data);
    }

    /**
     * Returns the UTF-8 text, or null when the data can't be decrypted.
     */
    public static String decrypt(String data, String key, String iv) {
        try {
            // Bad Base64, a wrong key or broken padding all throw and end in null.
            byte[] plain = run(Cipher.DECRYPT_MODE, Base64.decode(data, Base64.NO_WRAP), key, iv);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the Base64 cipher text, or null when the text can't be encrypted.
     */
    public static String encrypt(String text, String key, String iv) {
        try {
            byte[] cipherText = run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), key, iv);
            return Base64.encodeToString(cipherText, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
