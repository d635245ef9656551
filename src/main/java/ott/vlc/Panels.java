/*
 * Builds a modal dialog: a scrollable rounded panel with a title, a status line and a column of
 * buttons. Callers construct it, call add once per choice, then call show with the button that
 * should start focused. Each button repaints its background on focus change, and show caps the
 * window size to the screen.
 */
package ott.vlc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

final class Panels {
    final Dialog dialog;
    final TextView status;
    final LinearLayout body;
    /**
     * Buttons in the order add created them.
     */
    final ArrayList<Button> choices = new ArrayList<Button>();
    final Context context;

    Panels(Context ctx, String title, String message) {
        context = ctx;
        dialog = new Dialog(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ScrollView scroll = new ScrollView(ctx);
        scroll.setFillViewport(false);

        body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(16), dp(20), dp(16));
        GradientDrawable shell = new GradientDrawable();
        shell.setColor(0xFF0B2036);
        shell.setCornerRadius(dp(18));
        shell.setStroke(dp(1), 0xFF4A819C);
        body.setBackgroundDrawable(shell);
        // The body wraps its content inside the ScrollView, so a tall list of choices scrolls
        // instead of being cut off.
        scroll.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(scroll);

        TextView head = new TextView(ctx);
        Language.set(head, title);
        head.setTextColor(0xFFF0F9FF);
        // Text sizes are scaled by ScreenTune.dialogScale, so every dialog follows the same screen
        // tuning.
        head.setTextSize(21 * ScreenTune.dialogScale());
        head.setTypeface(null, Typeface.BOLD);
        head.setPadding(0, 0, 0, dp(8));
        body.addView(head, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        status = new TextView(ctx);
        Language.set(status, message);
        status.setTextColor(0xFFBCD8E9);
        status.setTextSize(14 * ScreenTune.dialogScale());
        status.setPadding(0, 0, 0, dp(12));
        body.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Truncates toward zero: 20 at density 1.5 gives 30, and 1 at density 0.75 gives 0.
     */
    int dp(int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    Button add(String text, final Runnable action) {
        final Button button = new Button(context);
        Language.set(button, text);
        button.setAllCaps(false);
        button.setTextColor(0xFFE9F8FF);
        button.setTextSize(17 * ScreenTune.dialogScale());
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMaxLines(2);
        button.setPadding(dp(10), dp(4), dp(10), dp(4));
        button.setFocusable(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View ignored) {
                action.run();
            }
        });
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View ignored, boolean selected) {
                paint(button, selected);
            }
        });
        paint(button, false);
        // Height is 52 dp times the dialog scale, never below 52; scale 0.8 gives 52, and scale
        // 1.3 gives ceil(67.6) = 68 dp.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp((int) Math.ceil(52 * Math.max(1f,
                        ScreenTune.dialogScale()))));
        lp.topMargin = dp(8);
        body.addView(button, lp);
        choices.add(button);
        return button;
    }

    /**
     * Each call builds a new drawable: a brighter fill and a 2 dp cyan stroke when focused,
     * otherwise a 1 dp muted stroke.
     */
    void paint(Button button, boolean selected) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(selected ? 0xFF195B7B : 0xFF13324D);
        gd.setCornerRadius(dp(10));
        gd.setStroke(dp(selected ? 2 : 1), selected ? 0xFF76E8FF : 0xFF3D6985);
        button.setBackgroundDrawable(gd);
    }

    void show(Button first) {
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the rounded shell visible over the 70%
            // dim.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.dimAmount = 0.70f;
            int screen = context.getResources().getDisplayMetrics().widthPixels;
            // Width is screen minus 48 dp, clamped to 200..520 dp; e.g. 1920 px at density 2 gives
            // min(1040, 1824) = 1040 px.
            lp.width = Math.min(dp(520), Math.max(dp(200), screen - dp(48)));
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            int availableHeight = context.getResources().getDisplayMetrics().heightPixels - dp(40);
            // The body is measured at the final width with unbounded height to get its natural
            // height; if that exceeds the screen height minus 40 dp, the window is capped and the
            // ScrollView scrolls.
            body.measure(View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            if (body.getMeasuredHeight() > availableHeight) {
                window.setLayout(lp.width, availableHeight);
            }
        }
        // Focus is requested after show, so D-pad input starts on the given choice.
        if (first != null) first.requestFocus();
    }
}
