/*
 * Reads the hidden folder ids for one kind from the ott_folders preferences, under the key hidden_
 * followed by the kind.
 */
package ott.vlc;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Folders the user has hidden, by kind (0: live TV), as id strings.
 */
final class Folders {

    private Folders() {}

    static Set<String> hidden(Activity activity, int kind) {
        Set<String> stored = activity.getSharedPreferences("ott_folders", Context.MODE_PRIVATE)
                .getStringSet("hidden_" + kind, null);
        // A fresh copy is returned, empty when nothing is stored, because a set from
        // SharedPreferences must not be modified; callers may change the result.
        return stored == null ? new HashSet<String>() : new HashSet<String>(stored);
    }
}
