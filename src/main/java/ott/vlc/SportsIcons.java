/*
 * Sets an image view's bitmap from the app's sports assets when a copy exists. Otherwise it queues
 * a download on one background thread and posts the result to SportsGuide.ui. The view's tag ties
 * each request to its view, so only the latest bind on a view can place a downloaded image.
 */
package ott.vlc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Crests and channel logos of the guide: the bundled copy when there is one, else a download.
 */
final class SportsIcons {
    /**
     * A single thread, so downloads run one at a time in call order.
     */
    private static final ExecutorService downloads = Executors.newSingleThreadExecutor();

    private SportsIcons() {}

    /**
     * The view's tag holds the path it wants, so a late download never lands on a view that has
     * moved on. A failure leaves the view's plain background.
     */
    static void bind(final ImageView view, final String path) {
        // Set before any work, so a download that finishes later can see the newest path.
        view.setTag(path);
        try {
            // The first seven characters, the length of assets/, are replaced with sports/. A
            // shorter path throws and goes straight to the download.
            InputStream in = view.getContext().getAssets().open("sports/" + path.substring("assets/".length()));
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // A stream that does not decode falls through to the download.
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                    return;
                }
            } finally { in.close(); }
        } catch (Exception ignored) {}
        downloads.execute(new Runnable() {
            @Override public void run() {
                try {
                    byte[] data = SportsNet.get(path, 1_000_000);
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // Data that does not decode is dropped, leaving the view unchanged.
                    if (bitmap == null) return;
                    SportsGuide.ui.post(new Runnable() {
                        @Override public void run() {
                            // Runs on the UI thread. It compares with equals, so any String
                            // holding the same path counts.
                            if (path.equals(view.getTag())) view.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception ignored) {}
            }
        });
    }
}
