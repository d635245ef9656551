/*
 * Robolectric tests of the sports guide dialog: dates, pages, the sport filter, icons, refresh and
 * closing. They also cover the Madrid midnight tick and icon loading from assets or the guide
 * server. fresh puts the guide's static state back to that of a new process, and guide opens the
 * dialog from the bar and waits until it stops being busy.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.bitspark.android.Spark;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.GuideServer;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /** The guide's state as a new process has it, with the guide server stopped. */
    static void fresh() throws Exception {
        // Stopped so the guide falls back to its saved edition.
        GuideServer.stop();
        SportsGuide.cached = null;
        GuideAliases.table = null;
        // checkedAt is private, so reflection is used to reset it to 0.
        java.lang.reflect.Field checked = SportsGuide.class.getDeclaredField("checkedAt");
        checked.setAccessible(true);
        checked.setLong(null, 0);
    }

    /** Opens the guide from the bar, without the guide server, and waits for its answer. */
    static SportsGuide.Screen guide(Spark spark) throws Exception {
        fresh();
        Run.tagged(spark, "ott77_guide").performClick();
        final SportsGuide.Screen screen = SportsGuide.screens.get(spark).get();
        // Returns once loading is over, whatever its outcome.
        Run.until(() -> !screen.busy);
        return screen;
    }

    /** Clicks the view in the window whose text or description holds this text. */
    static void click(Dialog dialog, String text) {
        Run.choice(dialog, text).performClick();
        Run.idle();
    }

    static int events(SportsGuide.Screen screen) {
        int cards = 0;
        // Text views are left out, so only the other children are counted.
        for (int i = 0; i < screen.content.getChildCount(); i++) if (!(screen.content.getChildAt(i) instanceof TextView)) cards++;
        return cards;
    }

    @Test
    public void guideShowsASavedDateItsPagesSportsAndCloses() throws Exception {
        Spark spark = Run.spark();
        SportsGuide.Screen screen = guide(spark);
        // With the server stopped, the status says the last saved edition is kept.
        assertTrue(screen.status.getText().toString().startsWith("Sin conexión con la guía · se conserva la última edición guardada."));
        screen.dateButton.performClick();
        // Mañana selects the next Madrid day.
        click(screen.picker, "Mañana");
        assertEquals(SportsData.day(System.currentTimeMillis(), 1), screen.selected);
        screen.dateButton.performClick();
        click(screen.picker, "2026-12-16");
        // The saved edition's date shows its publication time and 31 cards on the first page.
        assertTrue(screen.status.getText().toString().contains("Verificación publicada: 2026-12-16 08:30:00"));
        assertEquals(31, events(screen));
        ArrayList<View> crest = new ArrayList<>();
        screen.content.findViewsWithText(crest, "Real Madrid", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The crest and logo images, found by content description, must hold bitmaps.
        assertTrue(((ImageView) crest.get(0)).getDrawable() instanceof BitmapDrawable);
        ArrayList<View> logo = new ArrayList<>();
        screen.content.findViewsWithText(logo, "Teledeporte", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue(((ImageView) logo.get(0)).getDrawable() instanceof BitmapDrawable);
        // Más eventos pages to the remaining 5 cards, and Anteriores goes back.
        click(screen.dialog, "Más eventos");
        assertEquals(5, events(screen));
        click(screen.dialog, "Anteriores");
        screen.sportButton.performClick();
        // The Tenis filter shows the same 8 rows that SportsData.rows gives for that date and
        // sport.
        click(screen.picker, "Tenis");
        assertEquals("Tenis", screen.sportButton.getText().toString());
        assertEquals(8, SportsData.rows(screen.editions, "2026-12-16", "Tenis").size());
        assertEquals(8, events(screen));
        // Refresh sets busy at once and clears it when it is done.
        screen.refresh.performClick();
        assertTrue(screen.busy);
        Run.until(() -> !screen.busy);
        // Back closes the dialog and returns focus to the guide entry. The HomeCards96.GUIDE card
        // opens the dialog again, and TopNav43.destroy closes it.
        screen.dialog.onBackPressed();
        Run.idle();
        assertFalse(screen.dialog.isShowing());
        assertSame(Run.tagged(spark, "ott77_guide"), Run.focus(spark));
        spark.findViewById(HomeCards96.GUIDE).performClick();
        Run.idle();
        SportsGuide.Screen again = SportsGuide.screens.get(spark).get();
        assertTrue(again.dialog.isShowing());
        TopNav43.destroy(spark);
        Run.idle();
        assertFalse(again.dialog.isShowing());
    }

    @Test
    public void aNewMadridDayResetsTheGuideToToday() throws Exception {
        SportsGuide.Screen screen = guide(Run.spark());
        screen.selected = "2026-12-16";
        screen.sport = "Tenis";
        // A past clockDay makes checkDay see a new day. It then resets the date to today, clears
        // the sport and starts a load.
        screen.clockDay = "2000-01-01";
        screen.checkDay();
        assertEquals(SportsData.day(System.currentTimeMillis(), 0), screen.selected);
        assertEquals("", screen.sport);
        assertTrue(screen.busy);
    }

    @Test
    public void clockTicksAtMadridMidnight() {
        long midnight = 1781560800000L; // 2026-06-16T00:00 in Madrid (22:00 UTC the day before)
        assertEquals("2026-06-16", SportsData.day(midnight, 0));
        assertTrue(GuideClock.changed("2026-06-15", midnight));
        // One millisecond before midnight is still the previous day.
        assertFalse(GuideClock.changed("2026-06-15", midnight - 1));
        // These three checks cover an exact wait, the 1 s floor and the 60 s cap.
        assertEquals(30_000L, GuideClock.delay(midnight - 30_000L));
        assertEquals(1_000L, GuideClock.delay(midnight - 200L));
        assertEquals(60_000L, GuideClock.delay(midnight));
    }

    @Test
    public void iconsShowTheBundledCopyOrTheDownload() throws Exception {
        final ImageView bundled = new ImageView(RuntimeEnvironment.getApplication());
        SportsIcons.bind(bundled, "assets/crests/real-madrid.png");
        // The bundled crest decodes to a 48 px wide bitmap, set before bind returns.
        assertEquals(48, ((BitmapDrawable) bundled.getDrawable()).getBitmap().getWidth());
        GuideServer.start();
        final ImageView served = new ImageView(RuntimeEnvironment.getApplication());
        // This crest is not bundled, so it arrives through the guide server started above.
        SportsIcons.bind(served, "assets/crests/valencia-cf-home.png");
        Run.until(() -> served.getDrawable() != null);
        final ImageView moved = new ImageView(RuntimeEnvironment.getApplication());
        SportsIcons.bind(moved, "assets/crests/girona-fc-home.png");
        // Retagged before its download ends, so the posted bitmap is dropped. The sleep and idle
        // give the download and its post time to run.
        moved.setTag("other");
        Thread.sleep(300);
        Run.idle();
        assertEquals(null, moved.getDrawable());
        GuideServer.stop();
    }
}
