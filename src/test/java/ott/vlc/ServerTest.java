/*
 * Robolectric tests of the guide's network path against GuideServer, which serves files from a
 * root folder until stop; the @After stop keeps one test's server from serving the next. They
 * check that the guide screen keeps its editions offline, that SportsNet.fetch saves what it
 * downloads and refuses a bad feed without touching the saved copy, and that SportsNet.get refuses
 * other paths, error statuses and oversized bodies.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bitspark.android.Spark;
import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.GuideServer;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    @After
    public void stop() {
        GuideServer.stop();
    }

    @Test
    public void guideShowsAndSavesTheServedEditionAndKeepsItOffline() throws Exception {
        Spark spark = Run.spark();
        GuideTest.fresh();
        GuideServer.start();
        Run.tagged(spark, "ott77_guide").performClick();
        final SportsGuide.Screen screen = SportsGuide.screens.get(spark).get();
        // busy turns false when a load ends, whether it worked or not, which the offline check
        // below relies on.
        Run.until(() -> !screen.busy);
        assertTrue(screen.status.getText().toString().startsWith("Guía publicada por MD PRIME"));
        assertEquals("srv-2026-12-18-1", screen.editions.getJSONArray("2026-12-18").getJSONObject(0).getString("id"));
        // The served edition is saved locally as well as shown.
        assertTrue(SportsNet.local(spark, "schedule").contains("srv-2026-12-18-1"));
        // With the server stopped, refresh fails and the status reports no connection, but the
        // editions loaded before stay.
        GuideServer.stop();
        screen.refresh.performClick();
        Run.until(() -> !screen.busy);
        assertTrue(screen.status.getText().toString().startsWith("Sin conexión con la guía"));
        assertTrue(screen.editions.has("2026-12-18"));
    }

    @Test
    public void fetchSavesWhatParsesAndTeamsAndAliasesReplaceTheBundledOnes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        GuideServer.start();
        SportsNet.fetch(app);
        // The saved schedule must equal the served feed exactly.
        assertEquals(new String(Files.readAllBytes(GuideServer.ROOT.resolve(SportsNet.FEED)), "UTF-8"), SportsNet.local(app, "schedule"));
        assertEquals("valencia-cf-home.png", SportsNet.teams(app, true).getString("Valencia CF"));
        assertTrue(SportsNet.local(app, "teams").contains("valencia-cf-home.png"));
        // After refresh the served aliases are both in GuideAliases.table and saved.
        GuideAliases.refresh(app, true);
        assertTrue(GuideAliases.table.has("Vamos"));
        assertTrue(SportsNet.local(app, "aliases").contains("Vamos"));
        GuideServer.stop();
        // A second root whose feed has an empty editions map, a shape SportsData.editions refuses;
        // fetch must throw JSONException and keep the schedule saved before.
        Path bad = Files.createTempDirectory("guide");
        Files.createDirectories(bad.resolve("assets"));
        Files.write(bad.resolve(SportsNet.FEED), "{\"editions\": {}}".getBytes("UTF-8"));
        GuideServer.start(bad);
        try {
            SportsNet.fetch(app);
            throw new AssertionError("Accepted");
        } catch (JSONException expected) {
        }
        assertTrue(SportsNet.local(app, "schedule").contains("srv-2026-12-18-1"));
    }

    /**
     * Passes only when get fails with an IOException carrying exactly this message.
     */
    static void refused(String path, int max, String message) {
        try {
            SportsNet.get(path, max);
            throw new AssertionError("Fetched " + path);
        } catch (Exception e) {
            assertTrue(e instanceof IOException);
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void getRefusesOtherPathsFailuresAndOversizedBodies() throws Exception {
        GuideServer.start();
        // Only paths under assets are fetched, and one using .. is refused too; a missing asset
        // gives HTTP 404 and a body over max gives Asset too large.
        refused("crests/real-madrid.png", 1000, "Invalid asset");
        refused("assets/../pom.xml", 1000, "Invalid asset");
        refused("assets/missing.json", 1000, "HTTP 404");
        refused(SportsNet.FEED, 100, "Asset too large");
        // With a large enough max, get returns every byte of the file.
        assertEquals(Files.size(GuideServer.ROOT.resolve(SportsNet.TEAMS)), SportsNet.get(SportsNet.TEAMS, 100000).length);
    }
}
