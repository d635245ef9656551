/*
 * Reduces channel names to compact keys so differently written names of one channel compare equal.
 * key memoizes normalize in a shared access-ordered map of at most 4096 entries that evicts the
 * least recently used. normalize strips accents, numbering, region prefixes, quality tags and
 * punctuation, and folds several spellings of provider and competition names. teamKey is a lighter
 * variant without the prefix and name rules.
 */
package ott.vlc;

import java.text.Normalizer;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class SportsNames {
    private static final Pattern NUMBER = Pattern.compile("^[★☆|*\\s]*\\d+\\s*[.:]\\s*");
    private static final Pattern ES = Pattern.compile("^[★☆|*\\s]*(es|esp|espana)\\s*[:|]\\s*");
    private static final Pattern QUALITY = Pattern.compile("\\b(full\\s*hd|fhd|hd|sd|uhd|hdr|4k|1080p|720p|hevc|h265|h264)\\b");
    private static final Pattern MOVISTAR = Pattern.compile("movistar\\s*(plus\\s*\\+?|\\+)");
    private static final Pattern M_PLUS = Pattern.compile("m\\+\\s*plus\\s*\\+?");
    private static final Pattern LIGA_CAMPEONES = Pattern.compile("liga de campeones|liga campeones");
    private static final Pattern LA_LIGA = Pattern.compile("la\\s+liga");
    private static final Pattern NON_ALNUM = Pattern.compile("[^a-z0-9]");
    private static final Pattern NON_ES = Pattern.compile("^[★☆|*\\s]*(pt|uk|us|fr|de|it|br|ar|mx|por|lat)\\s*[:|].*");
    private static final Pattern LALIGA = Pattern.compile("mlaligatv[0-9]*");
    private static final Pattern BASKET = Pattern.compile("baloncestoporm[1-5]?");
    private static final Pattern MARK = Pattern.compile("\\p{M}");
    private static final Pattern F1 = Pattern.compile("formula\\s*1");
    /**
     * Access order makes each get refresh an entry's recency, so removeEldestEntry drops the least
     * recently used entry once size passes 4096.
     */
    private static final Map<String, String> cache = new LinkedHashMap<String, String>(256, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) { return size() > 4096; }
    };

    public static String key(String v) {
        if (v == null) v = "";
        // The lock covers only the lookup and the store. Two threads may both normalize the same
        // value, but they produce the same key.
        synchronized (cache) {
            String hit = cache.get(v);
            if (hit != null) return hit;
        }
        String out = normalize(v);
        synchronized (cache) { cache.put(v, out); }
        return out;
    }

    private static String normalize(String v) {
        String s = v == null ? "" : v.trim().toLowerCase(Locale.ROOT);
        // Decomposing to NFD and deleting combining marks turns "España" into "espana" before the
        // ES prefix pattern runs.
        s = MARK.matcher(Normalizer.normalize(s, Normalizer.Form.NFD)).replaceAll("");
        s = NUMBER.matcher(s).replaceFirst("");
        // A foreign region prefix, checked after leading numbering is removed, makes the whole key
        // empty; an empty key never matches anything.
        if (NON_ES.matcher(s).matches()) return "";
        s = ES.matcher(s).replaceFirst("");
        // Quality tags are removed while spaces still form the word boundaries \b relies on.
        s = QUALITY.matcher(s).replaceAll("");
        s = MOVISTAR.matcher(s).replaceAll("mplus");
        s = M_PLUS.matcher(s).replaceAll("mplus").replace("movistar", "m").replace("m+", "m");
        s = LIGA_CAMPEONES.matcher(s).replaceAll("campeones");
        s = LA_LIGA.matcher(s).replaceAll("laliga");
        s = F1.matcher(s).replaceAll("f1");
        // "M LaLiga TV 2 HD" reaches this line as "m laliga tv 2 " and becomes "mlaligatv2". The
        // check below then turns it into "mlaliga2".
        s = NON_ALNUM.matcher(s).replaceAll("");
        if (s.equals("mplus") || s.equals("mplusplus")) return "mplus";
        if (LALIGA.matcher(s).matches()) s = s.replace("laligatv", "laliga");
        // "baloncestoporm2" becomes "mbaloncesto2". A bare "baloncestoporm" becomes "mbaloncesto",
        // the same key as "mbaloncesto1" below.
        if (BASKET.matcher(s).matches()) s = "mbaloncesto" + s.substring("baloncestoporm".length());
        if (s.equals("mbaloncesto1")) s = "mbaloncesto";
        if (s.equals("tdp")) s = "teledeporte";
        return s;
    }
    /**
     * Two names match only when both produce the same nonempty key.
     */
    public static boolean matches(String a, String b) { String k = key(a); return !k.isEmpty() && k.equals(key(b)); }

    public static String teamKey(String v) {
        return Normalizer.normalize(v == null ? "" : v.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").replaceAll("[^a-z0-9]", "");
    }
}
