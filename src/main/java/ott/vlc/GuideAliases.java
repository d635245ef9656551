/*
 * Keeps the parsed alias table in a static field and turns its entries into AliasRules.Rule lists
 * for a guide channel. refresh fills the table from a download, the saved copy or an empty object.
 * forGuide loads the table lazily on first use and scans every key with SportsNames.matches, so
 * several table names can add rules for the same guide channel.
 */
package ott.vlc;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The alias table: guide channel name to a list of {"channel": name, "folder": optional folder}.
 */
final class GuideAliases {
    static final String ALIASES = "assets/aliases.json";

    /** Null until refresh has run; replaced as a whole. */
    static volatile JSONObject table;

    private GuideAliases() {}

    /**
     * Loaded like SportsNet.teams: downloaded and saved when current and it parses, otherwise the
     * saved or bundled copy.
     */
    static void refresh(Context context, boolean current) {
        // The download is saved only after it parses, so a bad payload never replaces the saved
        // copy. Any failure falls through to the local copy.
        if (current) try {
            String payload = new String(SportsNet.get(ALIASES, 500000), "UTF-8");
            JSONObject root = new JSONObject(payload);
            SportsNet.save(context, "aliases", payload);
            table = root;
            return;
        } catch (Exception ignored) {}
        // If the local copy is missing or does not parse, the table becomes an empty object, so
        // refresh never leaves it null.
        try { table = new JSONObject(SportsNet.local(context, "aliases")); } catch (Exception ignored) { table = new JSONObject(); }
    }

    static List<AliasRules.Rule> forGuide(Activity activity, String guideChannel) {
        if (table == null) refresh(activity.getApplicationContext(), false);
        // Read once into a local, so a concurrent refresh that swaps the table cannot change it in
        // the middle of the scan.
        JSONObject aliases = table;
        ArrayList<AliasRules.Rule> rules = new ArrayList<AliasRules.Rule>();
        for (Iterator<String> names = aliases.keys(); names.hasNext();) {
            String name = names.next();
            JSONArray entries = aliases.optJSONArray(name);
            if (entries == null || !SportsNames.matches(name, guideChannel)) continue;
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                // Entries that are not objects are skipped. optString gives an empty string for a
                // missing field.
                if (entry != null) rules.add(new AliasRules.Rule(entry.optString("channel"), entry.optString("folder")));
            }
        }
        return rules;
    }
}
