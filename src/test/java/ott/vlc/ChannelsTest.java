/*
 * Tests how guide channels map to catalogue channels: SportsChannels.find by key, alias and
 * visible folder, the refusals of SportsChannels.open, and the guide's channel buttons with their
 * quality picker. The helpers press a button and wait for its effect, read and clear the playing
 * channel, and write hidden folder ids where Folders.hidden reads them.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;

import com.zeppplay.ott.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bitspark.android.Spark;
import org.bitspark.android.beans.ChannelBean;
import org.bitspark.android.beans.GroupBean;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    /** Presses the guide's channel button and waits for what it leads to. */
    static void press(SportsGuide.Screen screen, String channel) throws Exception {
        // Advances the main looper by 1100 ms first, so delayed work already queued runs before
        // the press.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // Reset so that any toast counted afterwards comes from this press.
        ShadowToast.reset();
        final Dialog before = screen.picker;
        final Spark spark = (Spark) screen.activity;
        for (Button button : screen.channelButtons) {
            // The two spaces after the name keep a short name such as M+ LaLiga from matching a
            // longer button text that begins with it.
            if (button.getText().toString().startsWith(channel + "  ")) {
                button.performClick();
                // Done when a new picker replaces the old one, a toast appears or a channel
                // starts.
                Run.until(() -> screen.picker != before || ShadowToast.shownToastCount() > 0 || spark.I.playing != null);
                Run.idle();
                return;
            }
        }
        throw new AssertionError("No channel button " + channel);
    }

    static int playing(Spark spark) {
        ChannelBean bean = spark.I.playing;
        // Cleared after reading, so the next check sees only what the next press played. 0 means
        // nothing played.
        spark.I.playing = null;
        return bean == null ? 0 : bean.getChid();
    }

    static void hide(Spark spark, String... folders) {
        // Uses the same file and key as Folders.hidden for kind 0. With no arguments it stores an
        // empty set, making every folder visible again. commit writes at once, so the next find
        // sees the change.
        spark.getSharedPreferences("ott_folders", Context.MODE_PRIVATE).edit()
                .putStringSet("hidden_0", new java.util.HashSet<>(Arrays.asList(folders))).commit();
    }

    @Test
    public void guideChannelButtonsOfferTheQualitiesAndPlayTheChosenOne() throws Exception {
        Spark spark = Run.spark();
        SportsGuide.Screen screen = GuideTest.guide(spark);
        screen.dateButton.performClick();
        GuideTest.click(screen.picker, "2026-12-16");
        // A channel with several matches opens the quality picker. Teledeporte and GOL, with one
        // match each, play directly.
        press(screen, "M+ LaLiga");
        assertTrue(screen.picker.isShowing());
        GuideTest.click(screen.picker, "M+ LaLiga FHD");
        assertEquals(102, playing(spark));
        press(screen, "Teledeporte");
        assertEquals(105, playing(spark));
        press(screen, "GOL");
        assertEquals(107, playing(spark));
        press(screen, "DAZN 1");
        // Choosing the locked entry shows the parental-control toast and plays nothing.
        GuideTest.click(screen.picker, "Premium · 🔒");
        assertEquals("Desbloquea primero la carpeta con el control parental de TV en directo.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, playing(spark));
        // Once Spark.o1 is set, the same press reaches DAZN 1 FHD and plays it.
        Spark.o1 = true;
        press(screen, "DAZN 1");
        GuideTest.click(screen.picker, "DAZN 1 FHD");
        assertEquals(109, playing(spark));
        // With folder 1 hidden, M+ LaLiga has one match left and plays it without the picker,
        // while Canal Norte has no visible match.
        hide(spark, "1");
        press(screen, "M+ LaLiga");
        assertEquals(102, playing(spark));
        press(screen, "Canal Norte");
        assertEquals("Canal no disponible en tus carpetas visibles.", ShadowToast.getTextOfLatestToast());
        // Once v5.e.d is emptied, a press reports that channels are still loading.
        v5.e.d.clear();
        press(screen, "Teledeporte");
        assertEquals("Se están cargando los canales. Espera un momento y vuelve a pulsar.", ShadowToast.getTextOfLatestToast());
    }

    static List<Integer> found(Spark spark, String channel) {
        List<Integer> chids = new ArrayList<>();
        for (SportsChannels.Choice choice : SportsChannels.find(spark, channel)) chids.add(choice.id);
        return chids;
    }

    static void refused(Spark spark, SportsChannels.Choice choice, String message) {
        // Passes only when open throws with exactly this message.
        try {
            SportsChannels.open(spark, choice);
            throw new AssertionError("Opened");
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void findMatchesKeysAliasesAndVisibleFoldersOnce() throws Exception {
        Spark spark = Run.spark();
        TopNav43.go(spark, R.id.rb_menu);
        Run.idle();
        // Clearing the table makes find reload the aliases from the saved or bundled copy.
        GuideAliases.table = null;
        // M+ LaLiga matches two channels, each listed once, in this order.
        assertEquals(Arrays.asList(101, 102), found(spark, "M+ LaLiga"));
        assertEquals(Collections.singletonList(107), found(spark, "GOL"));
        assertEquals(Collections.singletonList(110), found(spark, "Realmadrid TV"));
        // A table holding only one folder-limited alias finds nothing for Canal X.
        GuideAliases.table = new JSONObject("{\"Canal X\": [{\"channel\": \"RM Club\", \"folder\": \"Deportes\"}]}");
        assertEquals(Collections.emptyList(), found(spark, "Canal X"));
        // A match reports its folder name and whether it is restricted.
        List<SportsChannels.Choice> cuatro = SportsChannels.find(spark, "Cuatro");
        assertEquals(1, cuatro.size());
        assertFalse(cuatro.get(0).restricted);
        assertEquals("Generalistas", cuatro.get(0).folder);
        // Hiding folder 1 drops 101 and leaves 102, which comes from Fútbol.
        hide(spark, "1");
        assertEquals(Collections.singletonList(102), found(spark, "M+ LaLiga"));
        assertEquals("Fútbol", SportsChannels.find(spark, "M+ LaLiga").get(0).folder);
    }

    @Test
    public void openRefusesWhatIsNoLongerThereOrLocked() throws Exception {
        Spark spark = Run.spark();
        TopNav43.go(spark, R.id.rb_menu);
        Run.idle();
        // A channel in a locked folder is refused with the parental-control message.
        refused(spark, SportsChannels.find(spark, "DAZN 2").get(0), "Desbloquea primero la carpeta con el control parental de TV en directo.");
        SportsChannels.Choice laliga = SportsChannels.find(spark, "M+ LaLiga HD").get(0);
        // A choice found before its folder was hidden is refused when opened afterwards.
        hide(spark, "1");
        refused(spark, laliga, "El canal ya no está disponible en tus carpetas visibles.");
        // Folders are visible again. A channel whose sources were emptied has nothing left to
        // play.
        hide(spark);
        SportsChannels.Choice teledeporte = SportsChannels.find(spark, "Teledeporte").get(0);
        ((ChannelBean) teledeporte.bean).getSources().clear();
        refused(spark, teledeporte, "El canal ya no tiene una emisión disponible.");
        SportsChannels.Choice eurosport = SportsChannels.find(spark, "Eurosport 1").get(0);
        List<ChannelBean> folder = ((GroupBean) v5.e.d.get(1)).channnels;
        // The bean is replaced in its folder list by a new object with the same id, so the old
        // choice no longer matches and is refused as not visible.
        folder.set(folder.indexOf(eurosport.bean), new ChannelBean(106, "ES: Eurosport 1", Arrays.asList("http://streams.example/106.m3u8"), new ArrayList<ChannelBean.Tag>(), null));
        refused(spark, eurosport, "El canal ya no está disponible en tus carpetas visibles.");
        // Setting spark.I to null gives the waiting-for-channels message.
        spark.I = null;
        refused(spark, SportsChannels.find(spark, "Eurosport 1").get(0), "Espera a que se carguen los canales de TV en directo.");
    }
}
