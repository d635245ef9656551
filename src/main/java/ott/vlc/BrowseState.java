package ott.vlc;

import android.app.Activity;
import android.widget.ListView;

/**
 * Reads the live screen's lists from the host. Both throw where the host lacks the field.
 */
final class BrowseState {

    private BrowseState() {}

    static ListView list(Activity activity, String name) throws Exception {
        return (ListView) SportsChannels.field(SportsChannels.field(activity, "I"), name);
    }

    static int group(ListView list) throws Exception {
        // The type field is read as any Number and narrowed to an int.
        return ((Number) SportsChannels.field(list.getAdapter(), "type")).intValue();
    }
}
