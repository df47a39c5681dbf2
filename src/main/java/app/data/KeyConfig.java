/*
 * Builds the x-tr-signature value. The method is upper-cased and joined by newlines with accept,
 * content type, the raw path and sorted query, the body and the timestamp. That string goes
 * through HMAC-SHA256 with the chosen key, is Base64-encoded without line breaks, and is prefixed
 * by the timestamp and a colon. The short overload takes the current time and reads the static
 * isTest flag at each call to pick the key, so the flag must be set before requests are signed.
 * When debugEnabled is set, the joined string is written to the debug log.
 */
package app.data;

import android.util.Base64;

import app.util.Logger;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signing settings, and the value of the x-tr-signature header: "timestamp:HMAC" over the
 * method, accept, content type, the url's path with its query ordered by key, the body and the
 * timestamp.
 */
public class KeyConfig {
    public static boolean debugEnabled;
    public static boolean isTest;
    public static boolean useAltKey;

    public static final String TEST_SIGN_KEY = "SIGN_KEY_PLACEHOLDER_TEST";
    public static final String SIGN_KEY = "SIGN_KEY_PLACEHOLDER_PRODUCTION";

    /**
     * The timestamp is in milliseconds since the epoch.
     */
    public static String sign(String method, String accept, String contentType, String url, String body) {
        return sign(method, accept, contentType, url, body, System.currentTimeMillis(),
                isTest ? TEST_SIGN_KEY : SIGN_KEY);
    }

    /**
     * Scheme and host take no part in the signature, and neither does the case of the method. So
     * the same path and query on another host signs alike.
     */
    public static String sign(String method, String accept, String contentType, String url, String body,
                              long timestamp, String key) {
        URI uri = URI.create(url);
        List<Map.Entry<String, String>> query = new ArrayList<>();
        if (uri.getRawQuery() != null) {
            // Each pair is split at its first '='. A pair with no '=' gets an empty value, so 'a'
            // and 'a=' sign alike. Keys and values stay raw, without decoding.
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                query.add(eq < 0 ? new AbstractMap.SimpleEntry<>(pair, "")
                        : new AbstractMap.SimpleEntry<>(pair.substring(0, eq), pair.substring(eq + 1)));
            }
        }
        // Pairs are sorted by key, so for example ?b=2&a=1 is signed as ?a=1&b=2 whatever order
        // the caller wrote.
        query.sort(new EntryKeyComparator(new KeyConfig()));
        StringBuilder path = new StringBuilder(uri.getRawPath() == null ? "" : uri.getRawPath());
        // Puts '?' before the first pair and '&' before the others, rebuilding for example
        // /p?a=1&b=2.
        for (int i = 0; i < query.size(); i++) {
            path.append(i == 0 ? '?' : '&').append(query.get(i).getKey()).append('=').append(query.get(i).getValue());
        }
        // Java string concatenation writes a null accept, content type or body as the text null.
        String signed = method.toUpperCase(Locale.ROOT) + "\n" + accept + "\n" + contentType + "\n" + path
                + "\n" + body + "\n" + timestamp;
        if (debugEnabled) {
            Logger.INSTANCE.debug("sign: " + signed);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] hash = mac.doFinal(signed.getBytes(StandardCharsets.UTF_8));
            // The result has the form '5:<base64>' for timestamp 5, so the timestamp travels in
            // clear before the colon.
            return timestamp + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception e) {
            // Checked crypto exceptions come back unchecked, so there is no failure value to test
            // for.
            throw new IllegalStateException(e);
        }
    }
}
