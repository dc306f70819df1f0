/*
 * URL-decodes text as UTF-8, so "a%2Bb+c" becomes "a+b c".
 */
package codec;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class StringCodec {
    /**
     * URL-decodes (UTF-8) a value that is URL-encoded.
     */
    public static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime supports UTF-8, so this branch isn't expected to run.
            throw new IllegalStateException(e);
        }
    }
}
