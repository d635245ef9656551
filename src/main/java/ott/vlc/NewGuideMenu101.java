/*
 * Adds a "Sports guide" button to the top navigation bar, placed right after the VOD item, sized
 * and styled to match it, and linked into D-pad focus between VOD and settings. install finds the
 * bar through TopNav43, reuses a button already marked with TAG or builds a new one, then hands
 * placement to place. A new button also gets a one-time pre-draw check in syncSize, which
 * re-matches the VOD item's size once real metrics exist. navigate routes presses: the three bar
 * ids go through TopNav43, and any other view is clicked directly.
 */
package ott.vlc;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zeppplay.ott.R;

public final class NewGuideMenu101 {
    /**
     * Marks the injected button, so a later install call finds and reuses it instead of adding a
     * second copy.
     */
    private static final String TAG = "ott77_guide";

    private NewGuideMenu101() {}

    public static void install(final Activity activity) {
        ViewGroup bar = TopNav43.bar(activity);
        if (bar == null) return;
        View vod = activity.findViewById(R.id.rb_vod);
        View settings = activity.findViewById(R.id.rb_setting);
        // Both items must be direct children of the bar, because the button is inserted by index
        // next to vod and its focus links point at both.
        if (!(vod instanceof TextView) || vod.getParent() != bar ||
            settings == null || settings.getParent() != bar) return;

        final TextView source = (TextView) vod;
        View old = bar.findViewWithTag(TAG);
        final Button guide;
        final boolean created;
        // Reuse path: the existing button keeps its style and only gets its text, position and
        // focus links refreshed below.
        if (old instanceof Button) {
            guide = (Button) old;
            created = false;
        } else {
            guide = new Button(activity);
            // first view id not yet used in this activity
            int id = 0x00EF0902;
            while (activity.findViewById(id) != null) id++;
            // A real id is required because the focus links below refer to views by id; the loop
            // skips ids already present in this activity.
            guide.setId(id);
            guide.setTag(TAG);
            guide.setAllCaps(false);
            guide.setSingleLine(true);
            guide.setEllipsize(TextUtils.TruncateAt.END);
            // Pixel units, because getTextSize returns pixels; passing that value as sp would
            // scale it a second time.
            guide.setTextSize(TypedValue.COMPLEX_UNIT_PX, source.getTextSize());
            guide.setTypeface(source.getTypeface());
            guide.setTextColor(source.getTextColors());
            guide.setGravity(source.getGravity());
            guide.setIncludeFontPadding(source.getIncludeFontPadding());
            guide.setPadding(source.getPaddingLeft(), source.getPaddingTop(),
                    source.getPaddingRight(), source.getPaddingBottom());
            // Clears the Button theme minimums, so the size computed below is the one actually
            // used.
            guide.setMinWidth(0);
            guide.setMinimumWidth(0);
            guide.setMinHeight(0);
            guide.setMinimumHeight(0);
            guide.setFocusable(true);
            guide.setFocusableInTouchMode(true);
            guide.setClickable(true);
            created = true;
        }

        String text = SportsGuide.words("Gu\u00eda deportiva", "Guia desportiva", "Sports guide");
        guide.setText(text);
        guide.setContentDescription(text);
        guide.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams vp = vod.getLayoutParams();
        // Width is the text width plus horizontal padding plus 0.6 of the text size, but never
        // less than vod's width; e.g. WRAP_CONTENT (-2), 150 px of text, 20+20 padding and size 30
        // give 150+40+18 = 208.
        int width = Math.max(vp.width, (int) Math.ceil(source.getPaint().measureText(text)) +
                source.getPaddingLeft() + source.getPaddingRight() + Math.round(source.getTextSize() * .6f));
        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(width, vp.height);
        if (vp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) vp;
            lp.setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
        }
        // Margins are copied from vod, so spacing along the bar matches.
        place(bar, guide, vod, lp);
        guide.setNextFocusLeftId(vod.getId());
        guide.setNextFocusRightId(settings.getId());
        vod.setNextFocusRightId(guide.getId());
        // Links are set in both directions, so the D-pad moves vod, guide, settings and back.
        settings.setNextFocusLeftId(guide.getId());

        // Only a new button gets the listener, and it removes itself on the first call so it runs
        // once; returning false skips that frame when syncSize changed something, so the next
        // frame draws at the new size.
        if (created) guide.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override public boolean onPreDraw() {
                        if (guide.getViewTreeObserver().isAlive())
                            guide.getViewTreeObserver().removeOnPreDrawListener(this);
                        return !syncSize(guide, source);
                    }
                });
    }

    /**
     * Returns true when the text size differs by more than 0.1 px or the width or height changed,
     * using the same width rule as install.
     */
    private static boolean syncSize(Button guide, TextView source) {
        float size = source.getTextSize();
        boolean changed = Math.abs(guide.getTextSize() - size) > 0.1f;
        if (changed) guide.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        guide.setPadding(source.getPaddingLeft(), source.getPaddingTop(),
                source.getPaddingRight(), source.getPaddingBottom());
        ViewGroup.LayoutParams gp = guide.getLayoutParams();
        ViewGroup.LayoutParams sp = source.getLayoutParams();
        int width = Math.max(sp.width, (int) Math.ceil(source.getPaint()
                .measureText(guide.getText().toString())) +
                source.getPaddingLeft() + source.getPaddingRight() +
                Math.round(size * .6f));
        if (gp.width != width || gp.height != sp.height) {
            gp.width = width;
            gp.height = sp.height;
            guide.setLayoutParams(gp);
            changed = true;
        }
        return changed;
    }

    /**
     * Three cases: if absent, insert right after vod; if present but elsewhere, move it there; if
     * already in place, apply wanted only when size or margins differ, which avoids needless
     * relayouts.
     */
    public static void place(ViewGroup bar, View guide, View vod,
            RadioGroup.LayoutParams wanted) {
        int guideIndex = bar.indexOfChild(guide);
        int vodIndex = bar.indexOfChild(vod);
        int insertIndex = vodIndex + 1;
        if (guideIndex < 0) {
            bar.addView(guide, insertIndex, wanted);
            return;
        }
        if (guideIndex != insertIndex) {
            boolean focused = guide.hasFocus();
            bar.removeView(guide);
            // vod's index is re-read after removal because removing a child before vod shifts it;
            // e.g. guide at 1 and vod at 3 leaves vod at 2, so guide goes to 3.
            bar.addView(guide, bar.indexOfChild(vod) + 1, wanted);
            // Removing the focused view drops focus, so it is requested again after re-adding.
            if (focused) guide.requestFocus();
            return;
        }
        ViewGroup.LayoutParams current = guide.getLayoutParams();
        boolean changed = current.width != wanted.width || current.height != wanted.height;
        if (current instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) current;
            changed |= m.leftMargin != wanted.leftMargin ||
                    m.topMargin != wanted.topMargin ||
                    m.rightMargin != wanted.rightMargin ||
                    m.bottomMargin != wanted.bottomMargin;
        }
        if (changed) guide.setLayoutParams(wanted);
    }

    /**
     * For the three bar ids, TopNav43.go is posted to the decor view, so it runs after the current
     * event, and is skipped if the activity is finishing; any other target is simply clicked.
     */
    public static void navigate(final Activity activity, final View target) {
        if (target == null || activity == null) return;
        int id = target.getId();
        if (id == R.id.rb_menu || id == R.id.rb_vod || id == R.id.rb_setting) {
            activity.getWindow().getDecorView().post(new Runnable() {
                @Override public void run() {
                    if (!activity.isFinishing()) TopNav43.go(activity, target.getId());
                }
            });
        } else target.performClick();
    }
}
