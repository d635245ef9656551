/*
 * Opens the history tab through TopNav43.go.
 */
package ott.vlc;

import android.app.Activity;

import com.zeppplay.ott.R;

/**
 * The resume tile opens the history tab.
 */
final class Resume {

    private Resume() {}

    static void shelf(Activity activity) {
        TopNav43.go(activity, R.id.rb_history);
    }
}
