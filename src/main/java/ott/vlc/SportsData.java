/*
 * Pure helpers over the guide's editions JSON, which maps a yyyy-MM-dd date to an array of events.
 * editions validates a downloaded payload, and dates plus initial pick which date to show. rows
 * filters a date's events to featured live daily-guide rows sorted by time. teams, channels and
 * latest parse individual fields of an event or image list. Day boundaries are always computed in
 * the Madrid zone.
 */
package ott.vlc;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pure, dependency-free data policy for the sports guide. */
public final class SportsData {
    public static final TimeZone MADRID = TimeZone.getTimeZone("Europe/Madrid");

    /** Madrid midnight boundary, independent of the device's local zone. */
    public static String day(long utcMillis, int offset) {
        // Adding days on a Madrid calendar keeps date arithmetic correct across daylight-saving
        // changes. At UTC+1, an instant at 23:30 UTC is 00:30 the next day in Madrid, so offset 0
        // already gives the next date.
        Calendar c = Calendar.getInstance(MADRID);
        c.setTimeInMillis(utcMillis);
        c.add(Calendar.DATE, offset);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(MADRID);
        return f.format(c.getTime());
    }

    /** Parses and validates the editions payload. */
    public static JSONObject editions(String payload) throws JSONException {
        JSONObject root = new JSONObject(payload);
        JSONObject editions = root.getJSONObject("editions");
        // Requires between 1 and 10 dated editions. Returns the inner editions object, not the
        // root.
        if (editions.length() == 0 || editions.length() > 10) throw new JSONException("Invalid editions");
        for (Iterator<String> it = editions.keys(); it.hasNext();) {
            String date = it.next();
            // Keys must have the digit shape dddd-dd-dd, and each value must be an array.
            if (!date.matches("\\d{4}-\\d{2}-\\d{2}")
                    || !(editions.get(date) instanceof JSONArray)) throw new JSONException("Invalid edition");
            JSONArray events = editions.getJSONArray(date);
            if (events.length() > 2000) throw new JSONException("Too many events");
            for (int i = 0; i < events.length(); i++) {
                JSONObject e = events.getJSONObject(i);
                // Each event needs a nonempty name and a time starting with two digits, a colon
                // and two digits. getJSONObject also throws when an element is not an object.
                if (e.optString("event").isEmpty() || !e.optString("time").matches("\\d{2}:\\d{2}.*"))
                    throw new JSONException("Invalid event");
            }
        }
        return editions;
    }

    /** Nonempty editions in chronological order. */
    public static List<String> dates(JSONObject editions) {
        ArrayList<String> out = new ArrayList<String>();
        for (Iterator<String> it = editions.keys(); it.hasNext();) {
            String d = it.next();
            if (editions.optJSONArray(d) != null && editions.optJSONArray(d).length() > 0) out.add(d);
        }
        // Lexical order of yyyy-MM-dd strings equals chronological order.
        Collections.sort(out);
        return out;
    }

    /** Requested Madrid day when populated; otherwise the last published edition. */
    public static String initial(JSONObject editions, long utcMillis) {
        String today = day(utcMillis, 0);
        if (editions.optJSONArray(today) != null && editions.optJSONArray(today).length() > 0) return today;
        List<String> dates = dates(editions);
        // With no populated editions, today's date is returned even though it has no rows.
        return dates.isEmpty() ? today : dates.get(dates.size() - 1);
    }

    /** High-priority live rows, excluding previews, summaries and programmes. */
    public static boolean featuredLive(JSONObject event) {
        String type = event.optString("emissionType").trim().toLowerCase(Locale.ROOT);
        String name = event.optString("event").trim().toLowerCase(Locale.ROOT);
        // A missing highlightPriority counts as 0 and is excluded. The \b after the prefix words
        // rejects "Previa: ..." but keeps "Previamente ...".
        return (type.equals("directo") || type.equals("en directo"))
                && event.optInt("highlightPriority", 0) >= 80
                && !name.matches("^(previa|previo|post|resumen|repetici[oó]n|reposici[oó]n|"
                + "programa|tertulia|informativo|noticias)\\b.*");
    }

    /** Featured live rows of the daily guide for a date and optional sport, ordered by kickoff. */
    public static List<JSONObject> rows(JSONObject editions, String date, String sport) {
        JSONArray source = editions.optJSONArray(date);
        ArrayList<JSONObject> out = new ArrayList<JSONObject>();
        if (source != null) for (int i = 0; i < source.length(); i++) {
            JSONObject event = source.optJSONObject(i);
            if (event != null && featuredLive(event)
                    && "Guía diaria".equals(event.optString("guide"))
                    && (sport.isEmpty() || sport.equals(event.optString("sport")))) {
                String type = event.optString("emissionType").toLowerCase(Locale.ROOT);
                if (!type.contains("repetici") && !type.contains("diferido") && !type.contains("archivo"))
                    out.add(event);
            }
        }
        Collections.sort(out, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject l, JSONObject r) {
                // Two-digit "HH:MM" times order correctly as strings. Collections.sort is stable,
                // so events with equal times keep their feed order.
                return l.optString("time").compareTo(r.optString("time"));
            }
        });
        return out;
    }

    /** Extracts two team names from known title separators; prefixes are not names. */
    public static String[] teams(String event) {
        // Splits only at the first em/en dash, "vs"/"vs." or spaced hyphen. "Previa: Alpha vs.
        // Beta (Cup)" gives {"Alpha", "Beta"}. With no separator, an empty array is returned.
        String[] parts = event.split("\\s+[—–]\\s+|\\s+vs\\.?\\s+|\\s+-\\s+", 2);
        if (parts.length != 2) return new String[0];
        parts[0] = parts[0].replaceFirst("^(Previa|Previo|Post|Resumen)\\s*[·:]\\s*", "").trim();
        parts[1] = parts[1].replaceFirst("\\s*\\([^)]*\\)\\s*$", "").trim();
        return parts;
    }

    /** Order-preserving complete split; malformed empty cells are ignored. */
    public static List<String> channels(String channelList) {
        ArrayList<String> out = new ArrayList<String>();
        // "A / B // A" splits into "A", "B", "", "A" and yields [A, B]. Empty cells and later
        // duplicates are dropped, and first occurrences keep their order.
        for (String part : channelList.split("\\s*/\\s*")) {
            part = part.trim();
            if (!part.isEmpty() && !out.contains(part)) out.add(part);
        }
        return out;
    }

    /** Greatest "verifiedAt" value among the images, compared as strings. */
    public static String latest(JSONArray images) {
        String value = "";
        if (images != null) for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.optJSONObject(i);
            // Null entries and images without verifiedAt contribute "", so an empty or null array
            // returns "".
            String verifiedAt = image == null ? "" : image.optString("verifiedAt");
            if (verifiedAt.compareTo(value) > 0) value = verifiedAt;
        }
        return value;
    }
}
