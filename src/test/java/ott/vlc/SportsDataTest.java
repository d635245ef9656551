/*
 * Plain JUnit tests of SportsData, which checks guide JSON and derives values from it. editions
 * validates the shape of a payload, dates and initial choose which days to offer, featuredLive and
 * rows pick and order events, teams and channels split names, latest finds the newest check time
 * and day turns a moment into a calendar day in Madrid time. The payloads are built as strings, so
 * each refused case differs from an accepted one in one point.
 */
package ott.vlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class SportsDataTest {
    static final long NOON = 1797422400000L; // 2026-12-16T12:00Z

    /**
     * Built by concatenation, so a name must not contain quotes.
     */
    static String event(String name, String time) {
        return "{\"event\": \"" + name + "\", \"time\": \"" + time + "\"}";
    }

    static void refused(String payload) {
        try {
            SportsData.editions(payload);
            throw new AssertionError("Accepted " + payload);
        } catch (JSONException expected) {
        }
    }

    /**
     * count copies of item joined into a JSON array; 2000 is the most events per day accepted
     * below.
     */
    static String many(int count, String item) {
        return "[" + String.join(",", Collections.nCopies(count, item)) + "]";
    }

    @Test
    public void editionsAcceptOnlyTheirShape() throws Exception {
        // The accepted shape: a day key mapped to an array of events, each with a name and a time
        // whose hour has two digits.
        assertEquals(1, SportsData.editions("{\"editions\": {\"2026-12-16\": [" + event("A vs B", "20:00 CET") + "]}}").length());
        assertEquals(2000, SportsData.editions("{\"editions\": {\"2026-12-16\": " + many(2000, event("A", "20:00")) + "}}").getJSONArray("2026-12-16").length());
        // Refused: no days, eleven days, a one-digit day of month, an object instead of an array,
        // 2001 events, an empty name and a one-digit hour.
        refused("{\"editions\": {}}");
        StringBuilder eleven = new StringBuilder("{\"editions\": {");
        // Eleven keys, one for each day from 10 to 20; a comma goes before every key but the
        // first.
        for (int day = 10; day <= 20; day++) eleven.append(day > 10 ? "," : "").append("\"2026-12-").append(day).append("\": []");
        refused(eleven.append("}}").toString());
        refused("{\"editions\": {\"2026-12-6\": []}}");
        refused("{\"editions\": {\"2026-12-16\": {}}}");
        refused("{\"editions\": {\"2026-12-16\": " + many(2001, event("A", "20:00")) + "}}");
        refused("{\"editions\": {\"2026-12-16\": [" + event("", "20:00") + "]}}");
        refused("{\"editions\": {\"2026-12-16\": [" + event("A", "8:00") + "]}}");
    }

    @Test
    public void datesAndTheInitialDate() throws Exception {
        JSONObject editions = new JSONObject("{\"2026-12-17\": [{}], \"2026-12-14\": [{}], \"2026-12-15\": []}");
        // dates leaves out days with empty arrays and sorts the rest.
        assertEquals(Arrays.asList("2026-12-14", "2026-12-17"), SportsData.dates(editions));
        // NOON's own day has no entry, so initial picks the next later day with events rather than
        // the earlier one; once NOON's day has events it is picked itself.
        assertEquals("2026-12-17", SportsData.initial(editions, NOON));
        editions.put("2026-12-16", new JSONArray("[{}]"));
        assertEquals("2026-12-16", SportsData.initial(editions, NOON));
        // When no day has events, NOON's own day is returned anyway.
        assertEquals("2026-12-16", SportsData.initial(new JSONObject("{\"2026-12-15\": []}"), NOON));
    }

    static JSONObject live(String name, String type, int priority) throws JSONException {
        return new JSONObject().put("event", name).put("emissionType", type).put("highlightPriority", priority);
    }

    @Test
    public void featuredLiveRows() throws Exception {
        // Featured needs a live type, in any case and with surrounding spaces ignored, and a
        // priority of 80 or more; names with Resumen or Repetición, or one such as noticias, are
        // left out, while a Postemporada label is kept.
        assertTrue(SportsData.featuredLive(live("A vs B", "Directo", 80)));
        assertTrue(SportsData.featuredLive(live("Postemporada: A vs B", " EN DIRECTO ", 95)));
        assertFalse(SportsData.featuredLive(live("A vs B", "Directo", 79)));
        assertFalse(SportsData.featuredLive(live("A vs B", "Diferido", 90)));
        assertFalse(SportsData.featuredLive(live("Resumen: A vs B", "Directo", 90)));
        assertFalse(SportsData.featuredLive(live("Repetición A vs B", "Directo", 90)));
        assertFalse(SportsData.featuredLive(live("noticias", "Directo", 90)));
    }

    @Test
    public void rowsOfTheDailyGuideBySportInKickoffOrder() throws Exception {
        JSONArray day = new JSONArray();
        day.put(live("Late", "Directo", 90).put("time", "21:00").put("sport", "Fútbol").put("guide", "Guía diaria"));
        day.put(live("First", "Directo", 90).put("time", "18:00").put("sport", "Fútbol").put("guide", "Guía diaria"));
        day.put(live("Second", "Directo", 90).put("time", "18:00").put("sport", "Tenis").put("guide", "Guía diaria"));
        day.put(live("Weekly", "Directo", 90).put("time", "17:00").put("sport", "Fútbol").put("guide", "Guía semanal"));
        JSONObject editions = new JSONObject().put("2026-12-16", day);
        List<String> names = new ArrayList<>();
        // The weekly entry is dropped and the rest come by kickoff, 18:00, 18:00, 21:00; an empty
        // sport keeps every sport, while Tenis keeps one row.
        for (JSONObject row : SportsData.rows(editions, "2026-12-16", "")) names.add(row.getString("event"));
        assertEquals(Arrays.asList("First", "Second", "Late"), names);
        assertEquals(1, SportsData.rows(editions, "2026-12-16", "Tenis").size());
        assertTrue(SportsData.rows(editions, "2026-12-17", "").isEmpty());
    }

    @Test
    public void teamsChannelsAndLatest() throws Exception {
        // teams drops a leading label before : or · and a trailing bracket, then splits at a
        // spaced vs, vs., - or –; a hyphen without spaces never splits, so a name with one stays
        // whole and a pair joined by one gives no teams.
        assertArrayEquals(new String[]{"A", "B"}, SportsData.teams("Previa: A vs. B (Liga)"));
        assertArrayEquals(new String[]{"Real Madrid", "FC Barcelona"}, SportsData.teams("Real Madrid - FC Barcelona"));
        assertArrayEquals(new String[]{"A", "B"}, SportsData.teams("Resumen · A – B"));
        assertArrayEquals(new String[]{"Saint-Étienne", "Lyon"}, SportsData.teams("Saint-Étienne vs Lyon"));
        assertEquals(0, SportsData.teams("Athletic-Osasuna").length);
        // channels splits at /, trims, and drops empty entries and repeats while keeping
        // first-seen order.
        assertEquals(Arrays.asList("A", "B", "C"), SportsData.channels(" A / B / A /  / C"));
        // latest gives the greatest verifiedAt, skipping objects without one and items that are
        // not objects, and an empty string for null.
        assertEquals("2026-12-16T09:00", SportsData.latest(new JSONArray("[{\"verifiedAt\": \"2026-12-16T08:00\"}, {\"verifiedAt\": \"2026-12-16T09:00\"}, {}, 3]")));
        assertEquals("", SportsData.latest(null));
    }

    @Test
    public void daysFollowMadridAcrossMidnightAndDaylightSaving() {
        // day reads the moment in Madrid time and adds whole calendar days, so one millisecond
        // before local midnight is still the day before, and one day after a 23-hour or 25-hour
        // day still lands on the next date.
        long midnight = 1774738800000L; // 2026-03-29T00:00 in Madrid, the night the clocks go forward
        assertEquals("2026-03-29", SportsData.day(midnight, 0));
        assertEquals("2026-03-28", SportsData.day(midnight - 1, 0));
        assertEquals("2026-03-30", SportsData.day(midnight, 1));
        long autumn = 1792881000000L; // 2026-10-25T00:30 in Madrid, a 25-hour day
        assertEquals("2026-10-26", SportsData.day(autumn, 1));
        assertEquals("2026-10-24", SportsData.day(autumn, -1));
    }
}
