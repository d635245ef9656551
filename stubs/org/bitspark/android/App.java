package org.bitspark.android;

import android.app.Application;

import ott.vlc.Language;

/**
 * Stand-in for the host IPTV app's application class: it boots the app's language.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Language.boot(this);
    }
}
