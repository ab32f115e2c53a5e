package hr.zalritro.arthur.common.utils;

import android.util.Base64;

/**
 * Base64 in the standard alphabet, with padding.
 */
public class Base64Encoder {

    public static String encode(byte[] data) {
        return encode(data, false);
    }

    /**
     * With lineBreaks set, the text is broken into lines of 76 characters.
     */
    public static String encode(byte[] data, boolean lineBreaks) {
        // NO_WRAP gives a single line. DEFAULT also ends the text with a newline.
        return Base64.encodeToString(data, lineBreaks ? Base64.DEFAULT : Base64.NO_WRAP);
    }

    public static byte[] decode(String text) throws ConfigException {
        try {
            // DEFAULT decoding skips whitespace, so wrapped text decodes too. Bad characters or
            // padding become a ConfigException carrying only the message.
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new ConfigException(e.getMessage());
        }
    }
}
