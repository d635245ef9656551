/*
 * Keeps the current language code and a translation table, and applies the language across the
 * app. boot reads the saved code and the JSON asset, then sync pushes the locale to the JVM
 * default, to the host's settings classes by reflection, and to the resources. bind wires the
 * language row to open the picker in choose. A pick saves the code, syncs, sets reopen and
 * recreates the activity; resumed on the new instance then posts SettingFocusPoller. set, hint and
 * text pass strings through LanguageText with the current code and table.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zeppplay.ott.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Language {

    /**
     * Set just before recreate() after a language change, then read and cleared once by resumed().
     */
    static boolean reopen;

    /**
     * Current language code; volatile, so a change made on one thread is seen by readers on
     * another.
     */
    static volatile String code = "es";

    /**
     * Maps a source string to two translated forms; it is empty until boot loads the asset, then
     * replaced whole by an unmodifiable map.
     */
    static Map<String, String[]> words = Collections.emptyMap();

    static String normal(String value) {
        return LanguageText.normal(value);
    }

    static String label(String value) {
        return LanguageText.label(value);
    }

    /**
     * getField sees only public fields and throws for any other name, which sync's catch absorbs.
     */
    static Object field(Object target, String name) throws Exception {
        return target.getClass().getField(name).get(target);
    }

    public static void boot(Application app) {
        // The stored code is normalized and written back, so a missing or odd value is saved in
        // its normalized form.
        code = normal(app.getSharedPreferences("ott_language_v1", Context.MODE_PRIVATE).getString("code", "es"));
        app.getSharedPreferences("ott_language_v1", Context.MODE_PRIVATE).edit().putString("code", code).apply();
        // Any failure while reading or parsing, including a row with fewer than two entries,
        // leaves words as it was, because the new map is assigned only at the end; extra entries
        // in a row are ignored.
        try {
            InputStream input = app.getAssets().open("ott-languages.json");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            input.close();
            JSONObject root = new JSONObject(output.toString("UTF-8"));
            Map<String, String[]> loaded = new HashMap<String, String[]>();
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray row = root.getJSONArray(key);
                loaded.put(key, new String[]{row.getString(0), row.getString(1)});
            }
            words = Collections.unmodifiableMap(loaded);
        } catch (Exception ignored) {
        }
        sync(app);
    }

    static void sync(Context context) {
        // The country is ES for es, PT for pt and GB for any other code, so en becomes en_GB.
        Locale locale = new Locale(code, "es".equals(code) ? "ES" : "pt".equals(code) ? "PT" : "GB");
        Locale.setDefault(locale);
        try {
            // Hand the language to the host app's own settings classes by reflection.
            Class<?> stored = Class.forName("c6.f");
            stored.getMethod("l", String.class, String.class).invoke(null, "SP_LANGUAGE", code);
            Object holder = Class.forName("f5.c").getMethod("a").invoke(null);
            Object localized = field(holder, "b");
            Class<?> controller = Class.forName("g5.a");
            controller.getMethod("c", boolean.class).invoke(localized, false);
            controller.getMethod("b", Locale.class).invoke(localized, locale);
            Object view = field(holder, "c");
            view.getClass().getMethod("c", Context.class, Locale.class).invoke(view, context, locale);
        } catch (Exception ignored) {
        }
        // Reached even when a reflective step throws, so both the given and the application
        // resources always get the locale.
        update(context.getResources(), locale);
        if (context.getApplicationContext() != null) {
            update(context.getApplicationContext().getResources(), locale);
        }
    }

    static void update(Resources resources, Locale locale) {
        // The configuration is copied so the live object is not changed before updateConfiguration
        // applies it.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Both lang_bg and lang_text must exist, or nothing is bound; the same click and key listeners
     * go on the background and both arrow views.
     */
    public static void bind(final View root) {
        final View layer = root.findViewById(R.id.lang_bg);
        final TextView value = (TextView) root.findViewById(R.id.lang_text);
        if (layer == null || value == null) {
            return;
        }
        value.setText(label(code));
        View.OnClickListener open = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                // The view's context may be a wrapper, so the chain is unwrapped until an Activity
                // appears; if none does, the click does nothing.
                while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                    context = ((ContextWrapper) context).getBaseContext();
                }
                if (context instanceof Activity) {
                    choose((Activity) context, value);
                }
            }
        };
        View.OnKeyListener keys = new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int key, KeyEvent event) {
                // Select keys and right open the picker on release only, skipping cancelled
                // presses, and are consumed on both down and up so no other handler also reacts.
                if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                        view.performClick();
                    }
                    return true;
                }
                // Left sends focus to the settings tab on press and is always consumed.
                if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        View menu = view.getRootView().findViewById(R.id.rb_setting);
                        if (menu != null) {
                            menu.requestFocus();
                        }
                    }
                    return true;
                }
                return false;
            }
        };
        for (int id : new int[]{R.id.lang_bg, R.id.lang_left, R.id.lang_right}) {
            View target = root.findViewById(id);
            if (target != null) {
                target.setOnClickListener(open);
                target.setOnKeyListener(keys);
            }
        }
    }

    /**
     * One button per language, with a check mark on the current one, plus Cancel; show receives
     * the current language's button, or null if code matches none.
     */
    static void choose(final Activity activity, final TextView value) {
        final Panels panels = new Panels(activity, "Idioma", "Selecciona el idioma de la aplicación.");
        Button current = null;
        for (final String option : new String[]{"es", "pt", "en"}) {
            Button button = panels.add((code.equals(option) ? "✓  " : "") + label(option), new Runnable() {

                @Override
                public void run() {
                    if (code.equals(option)) {
                        panels.dialog.dismiss();
                        return;
                    }
                    // commit is synchronous and returns false on failure, so the dialog stays open
                    // with a message and nothing else changes.
                    if (!activity.getSharedPreferences("ott_language_v1", Context.MODE_PRIVATE).edit().putString("code", option).commit()) {
                        panels.status.setText(text("No se pudo guardar el idioma."));
                        return;
                    }
                    // Order matters: code must be set before sync reads it, and reopen must be set
                    // before recreate so resumed on the new instance can act.
                    code = option;
                    sync(activity);
                    value.setText(label(code));
                    reopen = true;
                    panels.dialog.dismiss();
                    activity.recreate();
                }
            });
            if (code.equals(option)) {
                current = button;
            }
        }
        panels.add("Cancelar", new Runnable() {

            @Override
            public void run() {
                panels.dialog.dismiss();
            }
        });
        panels.show(current);
    }

    /**
     * One-shot: clears reopen, then posts the poller on the decor view's queue.
     */
    public static void resumed(Activity activity) {
        if (!reopen) {
            return;
        }
        reopen = false;
        activity.getWindow().getDecorView().post(new SettingFocusPoller(activity));
    }

    public static void set(TextView view, CharSequence value) {
        // Edit fields and the channel-name view keep their value untranslated; every other view
        // goes through text.
        view.setText(view instanceof EditText || view.getId() == R.id.channel_name ? value : text(value));
    }

    public static void hint(TextView view, CharSequence value) {
        view.setHint(text(value));
    }

    public static CharSequence text(CharSequence value) {
        return LanguageText.text(value, code, words);
    }
}
