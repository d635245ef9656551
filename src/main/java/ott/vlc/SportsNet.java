/*
 * Downloads guide assets from a fixed origin with size caps and keeps copies in the app's files
 * directory. fetch downloads and validates the editions feed before saving it, so a payload that
 * fails validation never replaces the cache. teams uses the network only when asked for current
 * data. local falls back from the cached file to the bundled asset, and then to "{}".
 */
package ott.vlc;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Bounded HTTPS downloads from the guide origin, with a local file cache. */
final class SportsNet {
    static final String ORIGIN = "https://sports-guide.example/";
    static final String FEED = "assets/schedule-editions.json";
    static final String TEAMS = "assets/crests/teams.json";

    static byte[] get(String path, int max) throws Exception {
        // Rejects paths that could leave the origin's assets/ tree or carry a query or fragment.
        if (!path.startsWith("assets/") || path.contains("..") || path.contains(":")
                || path.contains("?") || path.contains("#")) throw new IOException("Invalid asset");
        HttpURLConnection c = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        c.setConnectTimeout(7000);
        c.setReadTimeout(7000);
        // Redirects are not followed, so any 3xx status fails the HTTP 200 check below.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("User-Agent", "Mozilla/5.0 OTT-Player/77");
        c.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + c.getResponseCode());
            // getContentLength is -1 when unknown, which passes this check; read then enforces the
            // cap while streaming.
            if (c.getContentLength() > max) throw new IOException("Asset too large");
            InputStream in = c.getInputStream();
            try { return read(in, max); } finally { in.close(); }
        } finally { c.disconnect(); }
    }

    static byte[] read(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int r;
        while ((r = in.read(b)) != -1) {
            // The limit is checked before writing, so a body of exactly max bytes is accepted and
            // one more byte throws.
            if (out.size() + r > max) throw new IOException("Asset too large");
            out.write(b, 0, r);
        }
        return out.toByteArray();
    }

    static String bundled(Context c, String file) throws IOException {
        InputStream in = c.getAssets().open("sports/" + file);
        try { return new String(read(in, 2000000), "UTF-8"); } finally { in.close(); }
    }

    static File cache(Context c, String key) {
        // A key of "schedule" maps to sports77-schedule.json.
        return new File(c.getFilesDir(), "sports77-" + key + ".json");
    }

    static String local(Context c, String key) {
        try {
            InputStream in = new FileInputStream(cache(c, key));
            try { return new String(read(in, 2_000_000), "UTF-8"); } finally { in.close(); }
        } catch (Exception ignored) {}
        try { return bundled(c, key + ".json"); } catch (Exception ignored) { return "{}"; }
    }

    static void save(Context c, String key, String payload) throws IOException {
        File target = cache(c, key);
        File tmp = new File(target.getPath() + ".new");
        FileOutputStream out = new FileOutputStream(tmp);
        // The payload goes to a ".new" file and is synced before the rename, so the target holds
        // either the old or the complete new content.
        try { out.write(payload.getBytes("UTF-8")); out.getFD().sync(); }
        finally { out.close(); }
        // On a failed rename the temporary file is deleted and the old cache is kept.
        if (!tmp.renameTo(target)) { tmp.delete(); throw new IOException("Could not save guide"); }
    }

    static JSONObject fetch(Context c) throws Exception {
        String payload = new String(get(FEED, 2000000), "UTF-8");
        JSONObject editions = SportsData.editions(payload);
        save(c, "schedule", payload);
        return editions;
    }

    static JSONObject teams(Context c, boolean current) {
        if (current) try {
            String payload = new String(get(TEAMS, 500000), "UTF-8");
            JSONObject root = new JSONObject(payload);
            // An empty object is not saved, so it cannot overwrite a stored team list.
            if (root.length() > 0) { save(c, "teams", payload); return root; }
        } catch (Exception ignored) {}
        // An unparsable local copy yields an empty object.
        try { return new JSONObject(local(c, "teams")); } catch (Exception ignored) { return new JSONObject(); }
    }
}
