/*
 * Robolectric tests of the live screen, opened through TopNav43.go with rb_menu. They select rows
 * in spark.I.X, press remote keys through Run and check the detail panel, playback, the favorite
 * toggle and the search status. Search results arrive later, so the tests wait with Run.until
 * instead of a fixed idle. The last test builds SearchResult objects by hand, to check that only a
 * result from the current searchGeneration is applied and that the status reports a capped list.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.zeppplay.ott.R;

import java.util.ArrayList;

import org.bitspark.android.Spark;
import org.bitspark.android.beans.ChannelBean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import ott.SearchResult;
import x5.f_2;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    static Spark live() {
        Spark spark = Run.spark();
        TopNav43.go(spark, R.id.rb_menu);
        Run.idle();
        return spark;
    }

    /**
     * Focuses the list before setSelection so the row is selected inside the focused list, then
     * idles so posted updates run before the checks.
     */
    static void select(ListView list, int position) {
        list.requestFocus();
        list.setSelection(position);
        Run.idle();
    }

    @Test
    public void channelPanelShowsWatchesAndSavesTheSelectedChannel() throws Exception {
        Spark spark = live();
        ListView channels = spark.I.X;
        // Six rows at start, and the empty guide view shows before any row is selected.
        assertEquals(6, channels.getCount());
        assertEquals(View.VISIBLE, spark.findViewById(R.id.ott_epg_empty).getVisibility());
        select(channels, 0);
        assertEquals("M+ LaLiga HD", Run.text(spark, R.id.ott_channel_title));
        assertEquals("Deportes", Run.text(spark, R.id.ott_folder_title));
        assertTrue(((ImageView) spark.findViewById(R.id.ott_channel_logo)).getDrawable() instanceof android.graphics.drawable.ColorDrawable);
        assertTrue(spark.findViewById(R.id.ott_preview).isEnabled());
        // Right from the list moves focus to the watch button.
        Run.key(spark, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertSame(spark.findViewById(R.id.ott_watch), Run.focus(spark));
        spark.findViewById(R.id.ott_watch).performClick();
        // Watching the first row plays id 101, the same id the favorite click then puts in v5.e.f.
        assertEquals(101, spark.I.playing.getChid());
        assertEquals("Reproduciendo: M+ LaLiga HD", Run.text(spark, R.id.now_playing));
        spark.findViewById(R.id.ott_favorite).performClick();
        assertEquals("★ Guardado", Run.text(spark, R.id.ott_favorite));
        assertTrue(v5.e.f.contains("101"));
        ListView groups = (ListView) spark.findViewById(R.id.group_listview);
        // A saved favorite adds a Favoritos group at the top of the group list.
        assertEquals("Favoritos", groups.getItemAtPosition(0).toString());
        // A second click removes the favorite and the label goes back.
        spark.findViewById(R.id.ott_favorite).performClick();
        assertEquals("☆ Favorito", Run.text(spark, R.id.ott_favorite));
        // A channel without a logo shows the app's logo.
        select(channels, 5);
        assertEquals(R.mipmap.logo_splash, Shadows.shadowOf(((ImageView) spark.findViewById(R.id.ott_channel_logo)).getDrawable()).getCreatedFromResId());
        // A new list without the channel drops the selection.
        ((EditText) spark.findViewById(R.id.group_ch_search)).setText("zzz");
        Run.until(() -> channels.getCount() == 0);
        assertEquals("Selecciona un canal", Run.text(spark, R.id.ott_channel_title));
        assertFalse(spark.findViewById(R.id.ott_watch).isEnabled());
    }

    @Test
    public void searchListsTheMatchesAndEnterFocusesTheFirstOnce() throws Exception {
        final Spark spark = live();
        EditText search = (EditText) spark.findViewById(R.id.group_ch_search);
        assertEquals("Buscar canal", search.getHint().toString());
        search.requestFocus();
        search.setText("dazn");
        Run.until(() -> spark.I.X.getCount() == 3);
        assertEquals("3 canales encontrados", Run.text(spark, R.id.channel_search_status));
        // BrowseState.group gives -1000 for the list while it shows search results.
        assertEquals(-1000, BrowseState.group(spark.I.X));
        // Enter in the search field moves focus to the results, and focusAfterSearch is then
        // cleared.
        Run.key(spark, KeyEvent.KEYCODE_ENTER);
        Run.until(() -> Run.focus(spark) == spark.I.X);
        assertFalse(spark.I.focusAfterSearch);
        // With focusAfterSearch false, a later search leaves focus in the field.
        search.requestFocus();
        search.setText("laliga");
        Run.until(() -> spark.I.X.getCount() == 2);
        assertSame(search, Run.focus(spark));
    }

    @Test
    public void onlyTheNewestSearchUpdatesAndOver200AreCapped() {
        Spark spark = live();
        f_2 screen = spark.I;
        ArrayList<ChannelBean> many = new ArrayList<>();
        for (int i = 0; i < 200; i++) many.add(new ChannelBean(i, "C" + i, null, null, null));
        // With searchGeneration at 7, a result tagged 6 is ignored and one tagged 7 is applied.
        screen.searchGeneration = 7;
        new SearchResult(screen, many, 350, 6).run();
        assertNotEquals(200, screen.X.getCount());
        // A total of 350 with 200 rows passed in gives the capped status text.
        new SearchResult(screen, many, 350, 7).run();
        assertEquals(200, screen.X.getCount());
        assertEquals("350 canales encontrados · Se muestran 200; concreta la búsqueda", Run.text(spark, R.id.channel_search_status));
        // An empty result clears a pending focusAfterSearch and leaves the list unfocused, as
        // there is no row to focus.
        screen.focusAfterSearch = true;
        new SearchResult(screen, new ArrayList<ChannelBean>(), 0, 7).run();
        assertEquals("0 canales encontrados", Run.text(spark, R.id.channel_search_status));
        assertFalse(screen.focusAfterSearch);
        assertFalse(screen.X.hasFocus());
    }
}
