/*
 * Runnable that, unless the activity is finishing, moves focus to the language row background if
 * it exists and is shown; SettingFocusPoller posts it after opening settings.
 */
package ott.vlc;

import android.app.Activity;
import android.view.View;

import com.zeppplay.ott.R;

class LangBgFocusTask implements Runnable {

    LangBgFocusTask(Activity activity) {
        this.activity = activity;
    }

    private final Activity activity;

    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }
        View background = activity.findViewById(R.id.lang_bg);
        if (background != null && background.isShown()) {
            background.requestFocus();
        }
    }
}
