/*
 * Helpers shared by the Robolectric tests: spark() starts a fresh Spark and keeps its controller,
 * and the others advance the main looper, send remote keys and find views by focus, text, id or
 * tag. Starting and key presses end with idle, so a caller can check the screen right after them.
 */
package ott.vlc;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.bitspark.android.Spark;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app and drives it as a user would, for the tests. */
final class Run {

    private Run() {}

    /** The running Spark's controller; it follows the activity through recreate(). */
    static ActivityController<Spark> controller;

    /**
     * v5.e.d, v5.e.f and Spark.o1 are static and would carry values from an earlier test into this
     * start, so they are reset first.
     */
    static Spark spark() {
        v5.e.d.clear();
        v5.e.f.clear();
        Spark.o1 = false;
        // setup() takes the activity through create, start and resume to a visible state; the
        // controller is kept so that a recreate can be followed.
        controller = Robolectric.buildActivity(Spark.class).setup();
        Spark spark = controller.get();
        idle();
        return spark;
    }

    /** Runs what the UI thread has due within the next half second. */
    static void idle() {
        // Ten rounds of 50 ms add up to the half second; the short real sleep gives background
        // threads time to post before the next round.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Lets the UI thread and the background threads work until the condition holds. */
    static void until(Callable<Boolean> condition) throws Exception {
        // At most 400 rounds, which is 8 s of looper time and at least 4 s of real sleep, before
        // the test fails.
        for (int i = 0; i < 400; i++) {
            if (condition.call()) return;
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        fail("Condition not met");
    }

    /** A remote key: down and up through the activity. */
    static void key(Activity activity, int code) {
        send(activity, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        send(activity, new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    /** Robolectric's activity reports the focus it is told, so it is told the window's. */
    static boolean send(Activity activity, KeyEvent event) {
        Shadows.shadowOf(activity).setCurrentFocus(focus(activity));
        return activity.dispatchKeyEvent(event);
    }

    /** The first clickable view in the dialog whose text or description holds this text. */
    static View choice(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Text matches can include labels that cannot be clicked, so only the first clickable
        // match is returned.
        for (View view : found) if (view.isClickable()) return view;
        throw new AssertionError("Nothing to click: " + text);
    }

    /** The view that has focus in the activity's window. */
    static View focus(Activity activity) {
        // findFocus gives null when nothing in the window has focus.
        return activity.getWindow().getDecorView().findFocus();
    }

    /**
     * Fails with a ClassCastException if the view is not a TextView, and with a
     * NullPointerException if the id is not found.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static View tagged(Activity activity, String tag) {
        // Searches the whole decor view, so a tag set anywhere in the window is found; gives null
        // when none is.
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }
}
