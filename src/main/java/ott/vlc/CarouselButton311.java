/*
 * Returns the home page's hero frame as the target of Down from the home tab. It gives null when
 * the view TopNav43 finds by that tag is missing or is not a Home43.
 */
package ott.vlc;

import android.app.Activity;
import android.view.View;

/**
 * Where Down from the home tab lands.
 */
final class CarouselButton311 {

    private CarouselButton311() {}

    static View entry(Activity activity) {
        View home = TopNav43.named(activity, "ott43_home");
        return home instanceof Home43 ? ((Home43) home).hero : null;
    }
}
