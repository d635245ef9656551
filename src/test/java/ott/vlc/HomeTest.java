/*
 * Robolectric tests of the home screen: each starts the app with Run.spark, finds cards by name
 * through Home43.id or by tag, then clicks, moves focus or lays the screen out and checks the
 * result. A click is always followed by Run.idle, because what it opens is only shown once the
 * main looper runs. HomeCards96.install and HomeCards96.measure are also called directly, to check
 * the focus links and the grid layout they produce.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import com.zeppplay.ott.R;

import org.bitspark.android.Spark;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Turns a card name into an id with Home43.id and looks that id up in the activity;
     * findViewById gives null when no such view is attached.
     */
    static View card(Spark spark, String name) {
        return spark.findViewById(Home43.id(spark, name));
    }

    @Test
    public void cardsOpenTheirPlaces() {
        Spark spark = Run.spark();
        card(spark, "ott43_live").performClick();
        Run.idle();
        assertTrue(spark.findViewById(R.id.live_menu).isShown());
        card(spark, "ott43_cinema").performClick();
        Run.idle();
        assertTrue(((RadioButton) spark.findViewById(R.id.rb_vod)).isChecked());
        spark.findViewById(HomeCards96.RESUME).performClick();
        Run.idle();
        assertTrue(spark.findViewById(R.id.page_history).isShown());
        spark.findViewById(HomeCards96.GUIDE).performClick();
        Run.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The guide click must show a dialog, and that dialog must be the one SportsGuide.screens
        // holds for this activity.
        assertSame(ShadowDialog.getLatestDialog(), SportsGuide.screens.get(spark).get().dialog);
    }

    @Test
    public void downFromTheHomeTabEntersTheHeroThenTheCardRow() {
        Spark spark = Run.spark();
        Run.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        // One DPAD_DOWN from the home tab puts focus on the hero; the checks after it only ask
        // focusSearch and do not move focus.
        Home43 home = (Home43) Run.tagged(spark, "ott43_home");
        assertSame(home.hero, Run.focus(spark));
        View live = card(spark, "ott43_live");
        assertSame(live, home.hero.focusSearch(View.FOCUS_DOWN));
        assertSame(card(spark, "ott43_cinema"), live.focusSearch(View.FOCUS_RIGHT));
        // Left from the first card gives back the card itself, so focus cannot leave the row on
        // that side.
        assertSame(live, live.focusSearch(View.FOCUS_LEFT));
        assertSame(home.hero, spark.findViewById(HomeCards96.RESUME).focusSearch(View.FOCUS_UP));
    }

    @Test
    public void aMissingClassicCardIsSkippedByTheRow() {
        Spark spark = Run.spark();
        Home43 home = (Home43) Run.tagged(spark, "ott43_home");
        home.removeView(card(spark, "ott43_live"));
        home.removeView(card(spark, "ott43_cinema"));
        // Install runs again after both classic cards are removed, so the links are rebuilt from
        // the cards that remain: favorites is now first, reached down from the hero, linked to
        // itself on the left and to GUIDE on the right.
        HomeCards96.install(home);
        View favorites = card(spark, "ott43_favorites");
        assertEquals(favorites.getId(), home.hero.getNextFocusDownId());
        assertEquals(favorites.getId(), favorites.getNextFocusLeftId());
        assertEquals(HomeCards96.GUIDE, favorites.getNextFocusRightId());
    }

    @Test
    public void cardsAreLaidOutFromTheDesignGridOncePerSize() {
        Spark spark = Run.spark();
        Home43 home = (Home43) Run.tagged(spark, "ott43_home");
        home.layout(0, 0, 1280, 720);
        FrameLayout.LayoutParams favorites = (FrameLayout.LayoutParams) card(spark, "ott43_favorites").getLayoutParams();
        assertEquals(524, favorites.leftMargin);
        assertEquals(233, favorites.width);
        // Vertical values scale with the height: 40 design units at 1080 become round(40 * 720 /
        // 1080) = round(26.67) = 27 pixels.
        assertEquals(Math.round(40 * 720 / 1080f), ((FrameLayout.LayoutParams) home.hero.getLayoutParams()).topMargin);
        // Favorites gets 10x10 params and is measured again at the same size; the width staying 10
        // shows that the grid is applied once per size, not on every measure.
        card(spark, "ott43_favorites").setLayoutParams(new FrameLayout.LayoutParams(10, 10));
        HomeCards96.measure(home, 1280, 720);
        assertEquals(10, card(spark, "ott43_favorites").getLayoutParams().width);
    }
}
