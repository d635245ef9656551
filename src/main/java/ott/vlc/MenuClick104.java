/*
 * Gives each tab a click listener that passes the click to the tab's own focus listener, through
 * activate, when that listener is a TopMenuFocus.
 */
package ott.vlc;

import android.view.View;
import android.widget.RadioButton;

/**
 * A tab opens its page on click, through the host's focus behaviour that TopMenuFocus holds back.
 */
final class MenuClick104 {

    private MenuClick104() {}

    /**
     * Only the tabs get this listener; other bar items keep their own.
     */
    static void bind(View item) {
        if (!(item instanceof RadioButton)) return;
        item.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View clicked) {
                // The focus listener is looked up at click time, so bind may run before or after
                // it is set. Any other listener, or none, makes the click do nothing.
                View.OnFocusChangeListener listener = clicked.getOnFocusChangeListener();
                if (listener instanceof TopMenuFocus) ((TopMenuFocus) listener).activate(clicked);
            }
        });
    }
}
