package f5;

import android.content.Context;

import java.util.Locale;

/**
 * Stand-in for the host IPTV app's settings holder: b is the language controller, c applies a
 * locale to a context. Both record what they are given.
 */
public class c {
    private static final c holder = new c();

    public static class Views {
        public Locale locale;

        public void c(Context context, Locale locale) {
            this.locale = locale;
        }
    }

    public final g5.a b = new g5.a();
    public final Views c = new Views();

    public static c a() {
        return holder;
    }
}
