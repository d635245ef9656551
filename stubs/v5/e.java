package v5;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host IPTV app's channel catalogue: folders by id (the favourites folder, type
 * -5, under -5) and the favourite chids as strings. x5.f_2 fills it.
 */
public class e {
    public static Map<Integer, Object> d = new ConcurrentHashMap<Integer, Object>();
    public static Set<String> f = ConcurrentHashMap.newKeySet();
}
