package c6;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host IPTV app's stored settings: records what it is given.
 */
public class f {
    public static final Map<String, String> values = new HashMap<String, String>();

    public static void l(String key, String value) {
        values.put(key, value);
    }
}
