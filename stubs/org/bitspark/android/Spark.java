package org.bitspark.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zeppplay.ott.R;

import ott.design.TvUi;
import ott.vlc.Home43;
import ott.vlc.Language;
import ott.vlc.TopNav43;
import x5.f_2;

/**
 * Stand-in for the host IPTV app's main activity: the top bar, one page per tab, and the calls
 * the host makes into the app.
 */
public class Spark extends Activity {
    /** The parental-control unlock flag. */
    public static boolean o1;
    /** The live screen, made when the live tab is first shown. */
    public f_2 I;

    static final int[][] PAGES = {{R.id.rb_home, R.id.page_home}, {R.id.rb_menu, R.id.live_menu},
            {R.id.rb_vod, R.id.page_vod}, {R.id.rb_setting, R.id.page_setting},
            {R.id.rb_user, R.id.page_user}, {R.id.rb_history, R.id.page_history}};

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.main);
        translate(getWindow().getDecorView());
        View.OnFocusChangeListener show = new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View tab, boolean focused) {
                if (focused) open(tab.getId());
            }
        };
        for (int[] page : PAGES) findViewById(page[0]).setOnFocusChangeListener(show);
        View.OnClickListener shortcut = new View.OnClickListener() {
            @Override public void onClick(View card) { TvUi.shortcut(card); }
        };
        for (int id : new int[]{R.id.ott_shortcut_live, R.id.ott_shortcut_cinema, R.id.ott_shortcut_favorites}) {
            findViewById(id).setOnClickListener(shortcut);
        }
        Language.bind(findViewById(R.id.page_setting));
        TopNav43.install(this);
        Home43.resumed(this);
    }

    /** The host's own labels go through the app's translation. */
    static void translate(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) translate(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).length() > 0) {
            Language.set((TextView) view, ((TextView) view).getText());
        }
    }

    /** Shows the tab's page and restyles the tabs. */
    void open(int tab) {
        if (tab == R.id.rb_menu && I == null) I = new f_2(this, findViewById(R.id.live_menu));
        for (int[] page : PAGES) {
            findViewById(page[1]).setVisibility(page[0] == tab ? View.VISIBLE : View.GONE);
            TopNav43.background(findViewById(page[0]), android.R.color.transparent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TopNav43.install(this);
        Home43.resumed(this);
        Language.resumed(this);
        // Once the window shows, the bar is styled again and takes the first focus.
        getWindow().getDecorView().post(new Runnable() {
            @Override public void run() {
                TopNav43.install(Spark.this);
                if (getCurrentFocus() == null) TopNav43.focusSelected(Spark.this);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View focused = getCurrentFocus();
        if (focused != null && TvUi.homeNavigation(focused, event.getKeyCode(), event)) return true;
        if (TopNav43.key(this, event)) return true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !inBar(focused)) {
            if (event.getAction() == KeyEvent.ACTION_UP) TopNav43.focusSelected(this);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    boolean inBar(View view) {
        View bar = findViewById(R.id.main_rb);
        while (view != null && view != bar) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view != null;
    }

    @Override
    protected void onDestroy() {
        TopNav43.destroy(this);
        super.onDestroy();
    }
}
