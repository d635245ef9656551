/*
 * The launcher activity is found by asking the package manager for a MAIN/LAUNCHER intent in this
 * package, so whatever the manifest names is started. Each click and the final capture act on
 * top(), which is the latest dialog still showing, or else the activity window. The kept files are
 * copied into the app's files folder before launch and back out after the capture, and the server
 * is stopped last.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.GuideServer;

/**
 * Starts the app as Android would: the manifest's launcher activity on a 1920x1080 television,
 * with the guide server stand-in running (-Dserver=off leaves it off). -Dclick=a,b clicks the views
 * with those tags or id names in turn, as a user would. The app's files are kept in
 * target/start-data between starts. Saves target/start.png and prints the texts on screen.
 * Not a test: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Any value other than off, including no property at all, starts the server.
        if (!"off".equals(System.getProperty("server"))) GuideServer.start();
        Context app = RuntimeEnvironment.getApplication();
        Path kept = Paths.get("target", "start-data");
        copy(kept, app.getFilesDir().toPath());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first match, and get(0) throws if the manifest names no launcher activity for
        // this package.
        String name = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(name)).setup().visible().get();
        settle();
        // An unset property gives an empty string, which split turns into one empty entry that is
        // skipped.
        for (String target : System.getProperty("click", "").split(",")) {
            if (target.isEmpty()) continue;
            View root = top(activity);
            // A tag match wins over an id name; if neither finds a view the run stops and names
            // the target.
            View view = root.findViewWithTag(target);
            if (view == null) view = root.findViewById(app.getResources().getIdentifier(target, "id", app.getPackageName()));
            if (view == null) throw new IllegalArgumentException("Nothing on screen is " + target);
            view.performClick();
            settle();
        }
        View root = top(activity);
        // The bitmap takes the root's laid-out size, and the NATIVE graphics mode lets draw render
        // real pixels into it.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print(root);
        copy(app.getFilesDir().toPath(), kept);
        GuideServer.stop();
    }

    static void settle() throws InterruptedException {
        // Forty rounds give two seconds of looper time and about one second of real time, for
        // posted work and background threads to finish.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
    }

    static View top(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that has been closed is ignored, so clicks and the capture go back to the
        // activity window.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    static void print(View view) {
        // A hidden view is skipped with all its children; text views print only when not empty, in
        // tree order.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }

    static void copy(Path from, Path to) throws Exception {
        // A missing source, as on a first run, copies nothing; only regular files at the top level
        // are copied, so subfolders are not kept.
        if (!Files.isDirectory(from)) return;
        Files.createDirectories(to);
        try (Stream<Path> files = Files.list(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(file)) Files.copy(file, to.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
