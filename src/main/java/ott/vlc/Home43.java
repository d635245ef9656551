/*
 * Builds the home page as a FrameLayout tagged ott43_home. It holds a clickable hero frame with
 * artwork and a heading that opens the rb_menu tab, followed by three shortcut cards made by
 * HomeCards96.tile. Every child is recorded in placed with its box on the 1920x1080 grid, and
 * onSizeChanged scales those boxes to the real size through HomeCards96.place. resumed attaches
 * one instance to the pager's home page, and the static helpers supply focus frames and rounded
 * drawables.
 */
package ott.vlc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zeppplay.ott.R;

import java.util.ArrayList;

import ott.design.TvUi;

/**
 * The app's home page: a hero above a row of cards, laid out on a 1920x1080 design grid.
 */
public final class Home43 extends FrameLayout {

    /** A view and its box on the design grid. */
    static final class Placed {
        final View view;
        final int x, y, width, height;

        Placed(View view, int x, int y, int width, int height) {
            this.view = view;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    final Activity host;
    /**
     * Package-visible so CarouselButton311 can send Down focus here.
     */
    final View hero;
    /**
     * Boxes are applied in insertion order in onSizeChanged: the hero first, then the cards.
     */
    final ArrayList<Placed> placed = new ArrayList<>();

    Home43(final Activity host) {
        super(host);
        this.host = host;
        // The tag is how resumed and TopNav43.named find this view.
        setTag("ott43_home");
        setBackgroundColor(0xFF020E21);
        FrameLayout frame = new FrameLayout(host);
        frame.setId(View.generateViewId());
        // The hero gets the thicker 6 px focus stroke.
        focusable(frame, true);
        frame.setClickable(true);
        ImageView poster = new ImageView(host);
        poster.setTag("ott74_home_art");
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setImageResource(R.drawable.ott43_home_art);
        frame.addView(poster, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView heading = new TextView(host);
        heading.setText(SportsGuide.words("Televisión en directo", "Televisão ao vivo", "Live TV"));
        heading.setTextColor(Color.WHITE);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44);
        heading.setPadding(40, 0, 40, 32);
        frame.addView(heading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        frame.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { TopNav43.go(host, R.id.rb_menu); }
        });
        addView(frame);
        hero = frame;
        // The hero box leaves a 48 px margin on each side of the 1920 width (48 + 1824 + 48) and
        // is 500 px tall from y 40.
        placed.add(new Placed(hero, 48, 40, 1824, 500));
        // Each row holds the id name, the tag, the title and the subtitle. Texts are given to
        // SportsGuide.words in Spanish, Portuguese, English order.
        String[][] cards = {
                {"ott43_live", "live", SportsGuide.words("TV en directo", "TV ao vivo", "Live TV"), SportsGuide.words("Canales y carpetas", "Canais e pastas", "Channels and folders")},
                {"ott43_cinema", "cinema", SportsGuide.words("Cine", "Cinema", "Movies"), SportsGuide.words("Películas y series", "Filmes e séries", "Movies and series")},
                {"ott43_favorites", "favorites", SportsGuide.words("Favoritos", "Favoritos", "Favorites"), SportsGuide.words("Tus canales guardados", "Os seus canais guardados", "Your saved channels")}};
        for (int i = 0; i < cards.length; i++) {
            // Built as a tile, without its artwork: HomeCards96.install adds the cropped art.
            FrameLayout card = HomeCards96.tile(this, id(host, cards[i][0]), cards[i][2], cards[i][3], null, i);
            card.removeViewAt(0);
            // The short tag (live, cinema or favorites) is what the card carries when its click
            // reaches TvUi.shortcut.
            card.setTag(cards[i][1]);
            card.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { TvUi.shortcut(view); }
            });
            // Cards step by 369 px, giving x = 48, 417 and 786. Each is 350 wide, leaving 19 px
            // gaps, all at y 600 and 430 tall.
            placed.add(new Placed(card, 48 + i * 369, 600, 350, 430));
        }
        // Called last, once the hero and all three cards are children.
        HomeCards96.install(this);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        for (Placed item : placed) {
            // Each box gets separate x and y factors. For example, a 960x540 view gives 0.5 for
            // both.
            HomeCards96.place(item.view, item.x, item.y, item.width, item.height, width / 1920f, height / 1080f);
        }
        HomeCards96.measure(this, width, height);
        // The new sizes are set during layout, where their requests do not reach the window, so
        // one more pass is asked for once this one is over.
        post(new Runnable() {
            @Override public void run() { requestLayout(); }
        });
    }

    /** 0 when no id of that name exists. */
    static int id(Context context, String name) {
        // resumed passes this to findViewById, and its instanceof check rejects the null that
        // comes back when nothing is found.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /**
     * Focusable in touch mode too, with a frame drawn over the content while focused.
     */
    static void focusable(View view, boolean hero) {
        view.setFocusable(true);
        // Touch-mode focus keeps the view able to take focus from requestFocus even after touch
        // input.
        view.setFocusableInTouchMode(true);
        StateListDrawable frame = new StateListDrawable();
        // The focused state gets a transparent fill with a cyan stroke, 6 px for the hero and 4 px
        // otherwise. The empty state set added after it matches every state, so it must come last.
        frame.addState(new int[]{android.R.attr.state_focused}, round(0, 0xFF62E5FF, hero ? 6 : 4, 18));
        frame.addState(new int[0], round(0, 0, 0, 18));
        view.setForeground(frame);
    }

    /**
     * With a transparent stroke colour and zero width, as used for the unfocused state, the shape
     * draws nothing but keeps the same corner radius.
     */
    static Drawable round(int fill, int stroke, int strokeWidth, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        drawable.setStroke(strokeWidth, stroke);
        return drawable;
    }

    /**
     * The first call adds the home to the home page of the pager; later calls find it there.
     */
    public static void resumed(Activity activity) {
        View page = activity.findViewById(id(activity, "home_page"));
        // The tag check keeps repeated resumes from adding a second home.
        if (page instanceof ViewGroup && page.findViewWithTag("ott43_home") == null) {
            ((ViewGroup) page).addView(new Home43(activity), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }
}
