package ott.vlc;

import android.app.Activity;
import android.view.View;

import com.zeppplay.ott.R;

/**
 * Second step after settings opens. It moves focus to the language row, but only if that row is
 * visible.
 */
class LangBgFocusTask implements Runnable {

    final SettingFocusPoller poller;

    LangBgFocusTask(SettingFocusPoller poller, Activity activity) {
        this.poller = poller;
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
