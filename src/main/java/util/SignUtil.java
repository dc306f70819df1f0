package util;

import android.util.Base64;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Encrypts and signs the online-config request; both results are URL-encoded, as they go into the
 * query string as they are.
 */
public class SignUtil {
    // The key and IV that OnlineConfigManager.fetchParams decrypts the answer with.
    private static final String KEY = "REPLACE_WITH_KEY";
    /**
     * AES/CBC needs a 16-byte IV, so this string must stay 16 bytes long in UTF-8.
     */
    private static final String IV = "0000000000000000";

    public static String encrypt(String json) {
        try {
            // URL-encoding protects the Base64 characters '+', '/' and '=', so "a+b=" becomes
            // "a%2Bb%3D"; any exception on the way yields null.
            return URLEncoder.encode(AesUtil.encrypt(json, KEY, IV), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static String sign(String json) {
        try {
            // A SHA-256 digest is 32 bytes, which Base64 writes as 44 characters ending in one
            // '='.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return URLEncoder.encode(Base64.encodeToString(digest, Base64.NO_WRAP), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
