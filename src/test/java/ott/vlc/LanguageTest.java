/*
 * Robolectric tests of the language setting: settings() opens the setting tab and focuses the
 * language row, and the tests drive the chooser dialog with remote keys and clicks. Picking a new
 * language recreates the activity, so the first test waits on Run.controller for the new Spark and
 * reads everything from it. The last three tests call Language and LanguageText directly, to check
 * how stored and raw codes are normalized and how texts are looked up.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zeppplay.ott.R;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.bitspark.android.Spark;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /**
     * Idles after TopNav43.go so the tab is shown before the language row is asked to take focus.
     */
    static Spark settings() {
        Spark spark = Run.spark();
        TopNav43.go(spark, R.id.rb_setting);
        Run.idle();
        spark.findViewById(R.id.lang_bg).requestFocus();
        return spark;
    }

    @Test
    public void choosingPortugueseSavesRecreatesAndReturnsToTheLanguageRow() throws Exception {
        Spark spark = settings();
        assertEquals("Español", Run.text(spark, R.id.lang_text));
        // Right on the language row opens the chooser, where the current language carries a check
        // mark in its label.
        Run.key(spark, KeyEvent.KEYCODE_DPAD_RIGHT);
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(Run.choice(chooser, "✓  Español").isShown());
        Run.choice(chooser, "Português").performClick();
        // The pick recreates the activity, so the test waits until Run.controller returns a Spark
        // other than the old one, and only then waits for focus on the new instance.
        Run.until(() -> Run.controller.get() != spark);
        final Spark again = Run.controller.get();
        Run.until(() -> Run.focus(again) == again.findViewById(R.id.lang_bg));
        assertEquals("Português", Run.text(again, R.id.lang_text));
        assertEquals("Início", Run.text(again, R.id.rb_home));
        assertEquals("Minha conta", ((TextView) Run.tagged(again, "ott43_account")).getText().toString());
        assertEquals("Guia desportiva", ((TextView) Run.tagged(again, "ott77_guide")).getText().toString());
        // The code is read from the same preference file and key that Language.boot reads, as
        // aStoredRegionalCodeBootsItsLanguage shows.
        assertEquals("pt", again.getSharedPreferences("ott_language_v1", Context.MODE_PRIVATE).getString("code", ""));
        assertEquals("pt", c6.f.values.get("SP_LANGUAGE"));
        assertEquals(new Locale("pt", "PT"), f5.c.a().b.locale);
        // Center on the row opens the chooser again, and its prompt must now appear exactly once,
        // in Portuguese.
        Run.key(again, KeyEvent.KEYCODE_DPAD_CENTER);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "Selecione o idioma da aplicação.", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void cancelOrTheCurrentLanguageOnlyCloseAndLeftReturnsToTheTab() {
        Spark spark = settings();
        Run.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        Dialog chooser = ShadowDialog.getLatestDialog();
        // Cancel closes the chooser and changes nothing.
        Run.choice(chooser, "Cancelar").performClick();
        assertFalse(chooser.isShowing());
        Run.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        chooser = ShadowDialog.getLatestDialog();
        // Picking the language already in use only closes the dialog: the controller still holds
        // the same Spark, so no recreate took place.
        Run.choice(chooser, "Español").performClick();
        Run.idle();
        assertFalse(chooser.isShowing());
        assertSame(spark, Run.controller.get());
        // Left from the language row goes back to the setting tab button.
        Run.key(spark, KeyEvent.KEYCODE_DPAD_LEFT);
        assertSame(spark.findViewById(R.id.rb_setting), Run.focus(spark));
    }

    @Test
    public void aStoredRegionalCodeBootsItsLanguage() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is stored before boot reads it; boot then
        // rewrites the regional pt-BR as plain pt.
        app.getSharedPreferences("ott_language_v1", Context.MODE_PRIVATE).edit().putString("code", "pt-BR").commit();
        Language.boot(app);
        assertEquals("pt", Language.code);
        assertEquals("pt", app.getSharedPreferences("ott_language_v1", Context.MODE_PRIVATE).getString("code", ""));
        assertEquals("Cancelar", Language.text("Cancelar"));
        // The Spanish text is the lookup key, so the Spanish input returns its Portuguese form.
        assertEquals("Selecione um canal", Language.text("Selecciona un canal"));
    }

    @Test
    public void codesAreNormalizedToSpanishPortugueseOrEnglish() {
        // Case and surrounding spaces are ignored and a region after - or _ is dropped; every
        // other input, including empty, null and a full word such as english, becomes es.
        assertEquals("pt", LanguageText.normal("PT_br"));
        assertEquals("en", LanguageText.normal(" en-GB"));
        assertEquals("es", LanguageText.normal("fr"));
        assertEquals("es", LanguageText.normal(""));
        assertEquals("es", LanguageText.normal(null));
        assertEquals("es", LanguageText.normal("english"));
    }

    @Test
    public void textsAreLookedUpByTheirSpanishForm() {
        // The array holds the Portuguese form at index 0 and the English at 1; es returns the key
        // itself, an unknown key comes back unchanged and null gives null.
        Map<String, String[]> words = Collections.singletonMap("Idioma", new String[]{"Idioma pt", "Language"});
        assertEquals("Language", LanguageText.text("Idioma", "en", words));
        assertEquals("Idioma pt", LanguageText.text("Idioma", "pt", words));
        assertEquals("Idioma", LanguageText.text("Idioma", "es", words));
        assertEquals("Otro", LanguageText.text("Otro", "en", words));
        assertNull(LanguageText.text(null, "en", words));
    }
}
