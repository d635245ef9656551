/*
 * Hides the user and history tabs with GONE, so they take no space in the bar. Ids with no view in
 * the layout are skipped.
 */
package ott.vlc;

import android.app.Activity;
import android.view.View;

import com.zeppplay.ott.R;

/**
 * The account entry stands for the user and history tabs, so those two leave the bar.
 */
final class ResumeMenu48 {

    private ResumeMenu48() {}

    static void install(Activity activity) {
        for (int id : new int[]{R.id.rb_user, R.id.rb_history}) {
            View tab = activity.findViewById(id);
            if (tab != null) tab.setVisibility(View.GONE);
        }
    }
}
