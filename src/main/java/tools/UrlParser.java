package tools;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Reads the payload of a receiver's QR code or deep link: URL-safe Base64 of key=value&amp;key=value. */
public class UrlParser {
    /** The key=value text of the payload, or null when the text is not such a payload. */
    public static String decode(String text) {
        try {
            String data = new String(Base64.getUrlDecoder().decode(text.trim()), StandardCharsets.UTF_8);
            return data.matches("\\w+=[^&=]*(&\\w+=[^&=]*)*") ? data : null;
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    /** The value of key in key=value&amp;key=value text, or null. */
    public static String getValue(String data, String key) {
        if (data != null) {
            for (String pair : data.split("&")) {
                if (pair.startsWith(key + "=")) {
                    return pair.substring(key.length() + 1);
                }
            }
        }
        return null;
    }
}
