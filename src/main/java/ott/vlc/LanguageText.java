/*
 * Normalizes language codes to es, pt or en, gives each code's display label, and maps Spanish
 * text through a translation table.
 */
package ott.vlc;

import java.util.Locale;
import java.util.Map;

/**
 * Language codes, option labels and table lookups behind Language.
 */
final class LanguageText {

    private LanguageText() {}

    /**
     * "pt-BR", "PT" and "pt_PT" all give "pt". Anything that is not Portuguese or English,
     * including null and "", gives "es".
     */
    static String normal(String value) {
        // Only the lower-cased part before the first - or _ counts, after trimming, so " EN_us "
        // gives "en".
        String language = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).split("[-_]", 2)[0];
        return "pt".equals(language) || "en".equals(language) ? language : "es";
    }

    static String label(String code) {
        // Any code other than pt or en gets the Spanish label.
        return "pt".equals(code) ? "Português" : "en".equals(code) ? "English" : "Español";
    }

    /**
     * Rows are keyed by the Spanish text and hold the Portuguese text first, then the English one.
     */
    static CharSequence text(CharSequence value, String code, Map<String, String[]> words) {
        // Spanish is the key language, so Spanish text and null come back unchanged.
        if (value == null || "es".equals(code)) {
            return value;
        }
        String[] row = words.get(value.toString());
        // Text without a row in the table is also returned as it is.
        if (row == null) {
            return value;
        }
        // Any code other than pt and es reaching here takes the English column.
        return "pt".equals(code) ? row[0] : row[1];
    }
}
