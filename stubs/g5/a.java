package g5;

import java.util.Locale;

/**
 * Stand-in for the host IPTV app's language controller: records what it is given.
 */
public class a {
    public boolean followSystem = true;
    public Locale locale;

    public void c(boolean followSystem) {
        this.followSystem = followSystem;
    }

    public void b(Locale locale) {
        this.locale = locale;
    }
}
