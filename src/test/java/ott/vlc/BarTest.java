/*
 * Robolectric tests of the top bar. They check how the D-pad moves between tabs and pages and
 * stops at both ends, and what the favourites, search, account and navigate entries open. Each
 * test starts a fresh activity from Run.spark, presses keys with Run.key, checks focus with
 * Run.focus and waits for posted work with Run.idle or Run.until.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

import com.zeppplay.ott.R;

import org.bitspark.android.Spark;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BarTest {

    @Test
    public void okOnTabOpensItsPageAndBackReturnsToIt() {
        Spark spark = Run.spark();
        // Focus starts on the home tab.
        assertSame(spark.findViewById(R.id.rb_home), Run.focus(spark));
        // Right from the home tab goes to the live shortcut card, and Back returns to the tab.
        Run.key(spark, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertSame(spark.findViewById(R.id.ott_shortcut_live), Run.focus(spark));
        Run.key(spark, KeyEvent.KEYCODE_BACK);
        assertSame(spark.findViewById(R.id.rb_home), Run.focus(spark));
        // From the rb_menu tab, Right only moves focus to the vod tab and leaves its page hidden.
        // The centre key is what checks the tab and swaps the pages.
        spark.findViewById(R.id.rb_menu).requestFocus();
        Run.key(spark, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertSame(spark.findViewById(R.id.rb_vod), Run.focus(spark));
        assertEquals(View.GONE, spark.findViewById(R.id.page_vod).getVisibility());
        Run.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(((RadioButton) spark.findViewById(R.id.rb_vod)).isChecked());
        assertTrue(spark.findViewById(R.id.page_vod).isShown());
        assertFalse(spark.findViewById(R.id.page_home).isShown());
        // Down from the open page's tab enters the page at its search button, and Back returns to
        // the tab.
        Run.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        assertSame(spark.findViewById(R.id.searchBtn), Run.focus(spark));
        Run.key(spark, KeyEvent.KEYCODE_BACK);
        assertSame(spark.findViewById(R.id.rb_vod), Run.focus(spark));
    }

    @Test
    public void barKeysClampAtTheEndsSkipHiddenTabsAndNeedTheirKeyDown() {
        Spark spark = Run.spark();
        spark.findViewById(R.id.rb_menu).requestFocus();
        // Two Lefts from rb_menu stop at home, the first tab, instead of wrapping.
        Run.key(spark, KeyEvent.KEYCODE_DPAD_LEFT);
        Run.key(spark, KeyEvent.KEYCODE_DPAD_LEFT);
        assertSame(spark.findViewById(R.id.rb_home), Run.focus(spark));
        spark.findViewById(R.id.rb_menu).requestFocus();
        // Twelve Rights are more than the bar holds, so focus stops on the account entry at the
        // far end.
        for (int i = 0; i < 12; i++) Run.key(spark, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertSame(Run.tagged(spark, "ott43_account"), Run.focus(spark));
        // Three Lefts from account reach the settings tab, with hidden tabs not counted as stops.
        // The guide entry sits between settings and vod.
        for (int i = 0; i < 3; i++) Run.key(spark, KeyEvent.KEYCODE_DPAD_LEFT);
        assertSame(spark.findViewById(R.id.rb_setting), Run.focus(spark));
        Run.key(spark, KeyEvent.KEYCODE_DPAD_LEFT);
        assertSame(Run.tagged(spark, "ott77_guide"), Run.focus(spark));
        Run.key(spark, KeyEvent.KEYCODE_DPAD_LEFT);
        assertSame(spark.findViewById(R.id.rb_vod), Run.focus(spark));
        // A key-up without its key-down is swallowed and clicks nothing.
        assertTrue(Run.send(spark, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)));
        // Idling lets any posted click run before the check.
        Run.idle();
        assertFalse(((RadioButton) spark.findViewById(R.id.rb_vod)).isChecked());
    }

    @Test
    public void favoritesEntryOpensTheFavouritesGroupOrSaysThereIsNone() throws Exception {
        final Spark spark = Run.spark();
        // With no favourites yet, the entry shows a toast and leaves the rb_menu tab open.
        Run.tagged(spark, "ott43_top_favorites").performClick();
        Run.until(() -> "Todavía no hay canales favoritos disponibles".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(((RadioButton) spark.findViewById(R.id.rb_menu)).isChecked());
        android.widget.ListView channels = spark.I.X;
        // A long click on the first channel gives the next attempt a one-channel favourites list.
        channels.getOnItemLongClickListener().onItemLongClick(channels, channels.getChildAt(0), 0, 0);
        final View entry = Run.tagged(spark, "ott43_top_favorites");
        entry.performClick();
        // After the list's group changes, it holds that one channel, and the favourites entry, not
        // rb_menu, is marked active.
        Run.until(() -> BrowseState.group(spark.I.X) == -5);
        assertEquals(1, spark.I.X.getCount());
        assertTrue(TopNav43.isActive(spark, entry));
        assertFalse(TopNav43.isActive(spark, spark.findViewById(R.id.rb_menu)));
    }

    @Test
    public void searchEntryFocusesTheChannelSearch() throws Exception {
        final Spark spark = Run.spark();
        // The search entry shows the live menu and, after posted work runs, focuses the channel
        // search box.
        Run.tagged(spark, "ott43_search").performClick();
        Run.until(() -> Run.focus(spark) == spark.findViewById(R.id.group_ch_search));
        assertTrue(spark.findViewById(R.id.live_menu).isShown());
    }

    @Test
    public void accountEntryOpensMyAccountOrHistoryOrGoesBack() {
        Spark spark = Run.spark();
        // The account entry opens a dialog. Volver closes it, Historial shows the history page
        // with the account entry still active, and Mi cuenta shows the user page.
        Run.tagged(spark, "ott43_account").performClick();
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        Run.choice(panel, "Volver").performClick();
        assertFalse(panel.isShowing());
        Run.tagged(spark, "ott43_account").performClick();
        Run.choice(ShadowDialog.getLatestDialog(), "Historial").performClick();
        Run.idle();
        assertTrue(spark.findViewById(R.id.page_history).isShown());
        assertTrue(TopNav43.isActive(spark, Run.tagged(spark, "ott43_account")));
        Run.tagged(spark, "ott43_account").performClick();
        Run.choice(ShadowDialog.getLatestDialog(), "Mi cuenta").performClick();
        Run.idle();
        assertTrue(spark.findViewById(R.id.page_user).isShown());
    }

    @Test
    public void navigateGoesToTheThreeTabsAndClicksAnythingElse() {
        Spark spark = Run.spark();
        // For the settings tab, the page appears only after the looper runs, and focus is left on
        // that tab. For the history tab, the page is already shown when navigate returns.
        NewGuideMenu101.navigate(spark, spark.findViewById(R.id.rb_setting));
        assertFalse(spark.findViewById(R.id.page_setting).isShown());
        Run.idle();
        assertTrue(spark.findViewById(R.id.page_setting).isShown());
        assertSame(spark.findViewById(R.id.rb_setting), Run.focus(spark));
        NewGuideMenu101.navigate(spark, spark.findViewById(R.id.rb_history));
        assertTrue(spark.findViewById(R.id.page_history).isShown());
    }
}
