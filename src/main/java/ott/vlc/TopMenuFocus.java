/*
 * Wraps the focus listeners of the main-menu bar's focusable items so that focus changes restyle
 * the item's background through TopNav43.barStyle. The listener that was there before is kept and
 * runs only through activate. Per-activity State, holding the last opened tag and a counter raised
 * on each record, lives in a weakly keyed map. The activity itself is held weakly, so neither
 * keeps it alive.
 */
package ott.vlc;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/** Focus listener for the items of the main-menu bar. */
public final class TopMenuFocus implements View.OnFocusChangeListener {
    static final class State {
        String opened;
        long generation;

        private State() {}
    }

    private static final WeakHashMap<Activity, State> states = new WeakHashMap<Activity, State>();
    final WeakReference<Activity> owner;
    private final View.OnFocusChangeListener original;

    private TopMenuFocus(Activity activity, View.OnFocusChangeListener original) {
        this.owner = new WeakReference<Activity>(activity);
        this.original = original;
    }

    public static void bind(Activity activity) {
        ViewGroup bar = TopNav43.bar(activity);
        if (bar == null) return;
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (!child.isFocusable()) continue;
            View.OnFocusChangeListener old = child.getOnFocusChangeListener();
            // Items that already carry this listener are not wrapped again, so repeated bind calls
            // do not nest wrappers. MenuClick104.bind still runs for each focusable item on every
            // call.
            if (!(old instanceof TopMenuFocus)) child.setOnFocusChangeListener(new TopMenuFocus(activity, old));
            MenuClick104.bind(child);
        }
    }

    /** Records the opened destination for the activity when its tag is a target. */
    public static void remember(Activity activity, View destination) {
        if (destination == null || !target(destination.getTag())) return;
        State state = states.get(activity);
        if (state == null) {
            state = new State();
            states.put(activity, state);
        }
        state.opened = (String) destination.getTag();
        // The counter increases on every recorded open, even when the tag is unchanged.
        state.generation += 1L;
    }

    static boolean target(Object tag) {
        return false;
    }

    public void activate(View item) {
        // Always reports gained focus to the wrapped listener, whatever the item's real focus
        // state.
        if (original != null) original.onFocusChange(item, true);
    }

    @Override public void onFocusChange(View item, boolean hasFocus) {
        Activity activity = owner.get();
        // If the activity has been collected, the item is left unstyled.
        if (activity != null) item.setBackgroundDrawable(TopNav43.barStyle(activity, item));
    }
}
