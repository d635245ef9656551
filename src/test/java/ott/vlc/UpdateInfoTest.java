/*
 * Checks UpdateInfo.parse against a JSON update manifest: manifest() builds one that every field
 * rule accepts, and refused() changes or removes a single field and expects parse to throw. The
 * valid-manifest test also pins the parsed code, the lowercased sha and the empty default for
 * absent notes.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class UpdateInfoTest {
    /**
     * 64 hex characters including upper-case letters, so the test can check that the parsed value
     * is lowercased.
     */
    static final String SHA = String.join("", Collections.nCopies(8, "ABCDEF12"));

    static JSONObject manifest() throws Exception {
        return new JSONObject().put("versionCode", 77).put("versionName", "7.7")
                .put("apkUrl", "https://downloads.example/descargas/app-77.apk").put("sha256", SHA).put("size", 25_000_000);
    }

    static void refused(String field, Object value) throws Exception {
        JSONObject manifest = manifest();
        // A null value removes the field, which tests that a missing field is refused.
        if (value == null) manifest.remove(field); else manifest.put(field, value);
        try {
            UpdateInfo.parse(manifest.toString());
            throw new AssertionError("Accepted " + field + " " + value);
        } catch (AssertionError e) {
            throw e;
        } catch (Exception expected) {
        }
    }

    @Test
    public void aValidManifestParses() throws Exception {
        UpdateInfo info = UpdateInfo.parse(manifest().toString());
        assertEquals(77, info.code);
        assertEquals(SHA.toLowerCase(), info.sha);
        assertEquals("", info.notes);
        // 200 MiB (209,715,200 bytes) is still accepted, and the case one byte larger below is
        // refused.
        assertEquals("Arreglos", UpdateInfo.parse(manifest().put("notes", "Arreglos").put("size", 200L * 1024 * 1024).toString()).notes);
    }

    @Test
    public void everyRuleRefuses() throws Exception {
        refused("versionCode", 0);
        refused("versionName", String.join("", Collections.nCopies(81, "v")));
        refused("apkUrl", "http://downloads.example/descargas/app.apk");
        refused("apkUrl", "https://mirror.example/descargas/app.apk");
        refused("apkUrl", "https://user@downloads.example/descargas/app.apk");
        // Even the default HTTPS port is refused when it is written out.
        refused("apkUrl", "https://downloads.example:443/descargas/app.apk");
        refused("apkUrl", "https://downloads.example/otros/app.apk");
        refused("apkUrl", "https://downloads.example/descargas/app.zip");
        refused("sha256", SHA.substring(1));
        refused("sha256", SHA.substring(1) + "g");
        refused("size", 999_999);
        refused("size", 200L * 1024 * 1024 + 1);
        refused("sha256", null);
    }
}
