/*
 * Polls for the settings tab every 150 ms until it is shown and enabled, then focuses and clicks
 * it and, 200 ms later, hands focus to the language row through LangBgFocusTask.
 */
package ott.vlc;

import android.app.Activity;
import android.view.View;

import com.zeppplay.ott.R;

class SettingFocusPoller implements Runnable {

    /**
     * Counts failed runs; the 30th failure stops retrying, so there are at most 30 runs over about
     * 4.35 s.
     */
    int attempts;

    SettingFocusPoller(Activity activity) {
        this.activity = activity;
    }

    private final Activity activity;

    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }
        View setting = activity.findViewById(R.id.rb_setting);
        if (setting != null && setting.isShown() && setting.isEnabled()) {
            setting.requestFocus();
            setting.performClick();
            activity.getWindow().getDecorView().postDelayed(new LangBgFocusTask(activity), 200);
        } else if (++attempts < 30) {
            activity.getWindow().getDecorView().postDelayed(this, 150);
        }
    }
}
