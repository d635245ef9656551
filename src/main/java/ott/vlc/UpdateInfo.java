/*
 * Parses a release manifest from JSON into an update record. Required fields throw on absence, and
 * notes defaults to empty. The whole result is rejected unless it passes strict checks.
 */
package ott.vlc;

import java.net.URI;
import java.util.Locale;

import org.json.JSONObject;

public final class UpdateInfo {
    public int code;
    public String name, url, sha, notes;
    public long size;

    public static UpdateInfo parse(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        UpdateInfo u = new UpdateInfo();
        u.code = o.getInt("versionCode");
        u.name = o.getString("versionName");
        u.url = o.getString("apkUrl");
        u.sha = o.getString("sha256").toLowerCase(Locale.ROOT);
        u.size = o.getLong("size");
        u.notes = o.optString("notes", "");
        URI uri = new URI(u.url);
        // The URL must be plain https to a fixed host on the default port, with no user info,
        // under /descargas/ and ending in .apk; size must fall between 1,000,000 bytes and 200
        // MiB.
        if (u.code < 1 || u.name.length() > 80
                || !"https".equals(uri.getScheme())
                || !"downloads.example".equals(uri.getHost())
                || uri.getUserInfo() != null || uri.getPort() != -1
                || !uri.getPath().startsWith("/descargas/")
                || !uri.getPath().endsWith(".apk")
                || !u.sha.matches("[0-9a-f]{64}")
                || u.size < 1_000_000L || u.size > 200L * 1024 * 1024)
            throw new IllegalArgumentException("Invalid release manifest");
        return u;
    }
}
