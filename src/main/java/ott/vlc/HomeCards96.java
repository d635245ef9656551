/*
 * Builds and lays out a five-card row on a Home43 screen, all drawn from one shared artwork
 * bitmap. install runs first: it takes the bitmap from the view tagged ott74_home_art or decodes a
 * drawable resource, adds a cover view, puts an Art backdrop under each of three existing cards,
 * creates the guide and resume tiles, wires D-pad focus and clears the size cache. measure then
 * places the cover and cards on a 1920x1080 logical grid scaled to the real size and rescales the
 * label panels. It skips the work when the size matches the last pass, which is stored per Home43
 * in measured.
 */
package ott.vlc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zeppplay.ott.R;

import java.util.Iterator;
import java.util.WeakHashMap;

public final class HomeCards96 {

    /**
     * View id given to the guide tile in tile() and looked up again by measure(); RESUME plays the
     * same role for the resume tile.
     */
    static final int GUIDE = 0x00EF0961;

    static final int RESUME = 0x00EF0962;

    /**
     * Last laid-out size per Home43, packed as width in the high 32 bits and height in the low;
     * weak keys let a discarded Home43 drop out of the map.
     */
    static final WeakHashMap<Home43, Long> measured = new WeakHashMap<>();

    /**
     * Each call adds a new cover and two new tiles with fixed ids, so it is meant to run once per
     * Home43 and before measure.
     */
    public static void install(final Home43 home) {
        final Activity activity = home.host;
        Drawable source = null;
        final View poster = home.findViewWithTag("ott74_home_art");
        if (poster instanceof ImageView) {
            source = ((ImageView) poster).getDrawable();
        }
        Bitmap art;
        // Art draws only its fill, overlays and frame when the bitmap is null, so a failed decode
        // still yields visible cards.
        if (source instanceof BitmapDrawable) {
            art = ((BitmapDrawable) source).getBitmap();
        } else {
            art = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("ott43_home_art", "drawable", activity.getPackageName()));
        }
        // The cover is added before the cards are raised, so every card draws above it; measure
        // finds it by its tag and returns early if it is missing.
        final View cover = new View(activity);
        cover.setTag("ott96_cover");
        cover.setBackgroundColor(0xFF020E21);
        home.addView(cover);
        final View[] cards = new View[5];
        final String[] classic = new String[]{"ott43_live", "ott43_cinema", "ott43_favorites"};
        for (int i = 0; i < 3; i++) {
            cards[i] = home.findViewById(Home43.id(activity, classic[i]));
            if (cards[i] != null) {
                // bringToFront moves the existing card to the end of home's child order, above the
                // cover just added.
                cards[i].bringToFront();
                // Index 0 puts the artwork beneath the card's existing children so it acts as a
                // backdrop; the cast requires each found card to be a FrameLayout.
                ImageView artwork = new ImageView(activity);
                artwork.setImageDrawable(new Art(art, i));
                ((FrameLayout) cards[i]).addView(artwork, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
        }
        // The tiles get kinds 3 and 4, which pick their crop and overlay in Art; tile() adds them
        // to home after the cover, so they also draw above it.
        cards[3] = tile(home, GUIDE, SportsGuide.words("Gu\u00eda deportiva", "Guia desportiva", "Sports guide"), SportsGuide.words("Eventos y canales", "Eventos e canais", "Events and channels"), art, 3);
        cards[4] = tile(home, RESUME, SportsGuide.words("Continuar viendo", "Continuar assistindo", "Continue watching"), SportsGuide.words("Retoma tu historia", "Retome a sua hist\u00f3ria", "Pick up your story"), art, 4);
        cards[3].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SportsGuide.show(activity, view);
            }
        });
        cards[4].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Resume.shelf(activity);
            }
        });
        // Left and right go to the nearest card that exists and are clamped to the ends, so the
        // first and last cards point at themselves. Down points at itself so focus cannot leave the
        // row downward, and up always returns to the hero.
        for (int i = 0; i < cards.length; i++) {
            final View card = cards[i];
            if (card == null) {
                continue;
            }
            // Example: with cards[1] missing, card 0 gets right = 2 and card 2 gets left = 0, so
            // focus skips the gap.
            int left = i - 1;
            while (left >= 0 && cards[left] == null) {
                left--;
            }
            int right = i + 1;
            while (right < cards.length && cards[right] == null) {
                right++;
            }
            card.setNextFocusLeftId(cards[left < 0 ? i : left].getId());
            card.setNextFocusRightId(cards[right == cards.length ? i : right].getId());
            card.setNextFocusUpId(home.hero.getId());
            card.setNextFocusDownId(card.getId());
        }
        // Every entry in home.placed whose view is one of the three classic cards is removed
        // through the iterator while walking it; the break only ends the inner scan.
        Iterator<Home43.Placed> placed = home.placed.iterator();
        while (placed.hasNext()) {
            View view = placed.next().view;
            for (int i = 0; i < 3; i++) {
                if (view == cards[i]) {
                    placed.remove();
                    break;
                }
            }
        }
        // Dropping the cached size forces the next measure call to run a full pass, even at an
        // unchanged size, so the new cover and tiles get placed.
        measured.remove(home);
        // Hero focus: down enters the row at its first card, left and right are held on the hero,
        // and up goes to the home tab. The guide tile always exists, so the search ends.
        int first = 0;
        while (cards[first] == null) {
            first++;
        }
        home.hero.setNextFocusDownId(cards[first].getId());
        home.hero.setNextFocusUpId(R.id.rb_home);
        home.hero.setNextFocusLeftId(home.hero.getId());
        home.hero.setNextFocusRightId(home.hero.getId());
    }

    /**
     * Creates a card with the given view id, an Art backdrop of the given kind and a bottom label
     * panel, then adds it to home. The pixel sizes here are provisional, because labels()
     * overwrites the padding, panel height and text sizes once measure runs. type 3 tags the card
     * as the guide, and any other value tags it as resume.
     */
    static FrameLayout tile(Home43 home, int identifier, String title, String body, Bitmap art, int type) {
        FrameLayout card = new FrameLayout(home.host);
        card.setId(identifier);
        card.setTag(type == 3 ? "ott96_guide" : "ott96_resume");
        Home43.focusable(card, false);
        card.setClickable(true);
        card.setContentDescription(title);
        ImageView artwork = new ImageView(home.host);
        artwork.setImageDrawable(new Art(art, type));
        card.addView(artwork, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout labels = new LinearLayout(home.host);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setPadding(20, 8, 12, 14);
        // The gradient runs from fully transparent at the top to nearly opaque at the bottom, so
        // the text stays readable over the artwork.
        labels.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00020E21, 0xEF020E21}));
        TextView heading = new TextView(home.host);
        heading.setText(title);
        heading.setTextColor(Color.WHITE);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
        heading.setSingleLine(true);
        labels.addView(heading);
        TextView detail = new TextView(home.host);
        detail.setText(body);
        detail.setTextColor(0xFFC3DAED);
        detail.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23);
        detail.setSingleLine(true);
        labels.addView(detail);
        // The panel fills the width, is 104 px tall and sits at the bottom through Gravity.BOTTOM,
        // which labels() keeps because it edits these params in place.
        card.addView(labels, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 104, Gravity.BOTTOM));
        home.addView(card);
        return card;
    }

    /**
     * Needs install to have run: without the cover it returns before caching, so a later call
     * tries again.
     */
    public static void measure(Home43 home, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // Skip relayout when the size is unchanged since the last pass.
        long signature = ((long) width << 32) | (height & 0xffffffffL);
        // Masking the height stops a negative int from sign-extending over the width bits.
        // Example: 1920x1080 packs to 1920·2^32 + 1080.
        Long old = measured.get(home);
        if (old != null && old.longValue() == signature) {
            return;
        }
        // The axes scale separately, so at 1280x720 both are 0.667, but at 1920x1200 sy is 1.111
        // and the row stretches vertically; uiScale takes the smaller so text never outgrows
        // either axis.
        float sx = width / 1920f;
        float sy = height / 1080f;
        float uiScale = Math.min(sx, sy);
        View cover = home.findViewWithTag("ott96_cover");
        if (cover == null) {
            return;
        }
        // The cover spans the full width from logical y 560 down to the bottom edge at 1080.
        place(cover, 0, 560, 1920, 520, sx, sy);
        int[] ids = new int[]{Home43.id(home.host, "ott43_live"), Home43.id(home.host, "ott43_cinema"), Home43.id(home.host, "ott43_favorites"), GUIDE, RESUME};
        for (int i = 0; i < ids.length; i++) {
            View card = home.findViewById(ids[i]);
            if (card != null) {
                // Cards are 350 wide on a 369 step, leaving 19 between them: card i starts at 48 +
                // 369i, so card 4 spans 1524 to 1874, and all run from y 600 to 1030. The slot
                // comes from the id's position, so a missing card leaves an empty gap. The cast
                // requires each card to be a ViewGroup.
                place(card, 48 + i * 369, 600, 350, 430, sx, sy);
                labels((ViewGroup) card, uiScale);
            }
        }
        // Stored only after a full pass, so an early return leaves the previous signature in
        // place.
        measured.put(home, signature);
    }

    /**
     * Scales every LinearLayout child of a card, which on the tiles is the label panel: its
     * padding, a height of 104 logical px, and text size 30 for the first child and 23 for the
     * rest. Example: at scale 0.5 that gives a 52 px panel with 15 px and 11.5 px text. It edits
     * the existing layout params, so the panel's gravity survives.
     */
    static void labels(ViewGroup parent, float scale) {
        for (int index = 0; index < parent.getChildCount(); index++) {
            View child = parent.getChildAt(index);
            if (child instanceof LinearLayout) {
                LinearLayout panel = (LinearLayout) child;
                panel.setPadding(Math.round(18 * scale), 0, Math.round(10 * scale), Math.round(14 * scale));
                ViewGroup.LayoutParams layout = panel.getLayoutParams();
                layout.height = Math.round(104 * scale);
                panel.setLayoutParams(layout);
                for (int text = 0; text < panel.getChildCount(); text++) {
                    if (panel.getChildAt(text) instanceof TextView) {
                        ((TextView) panel.getChildAt(text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (text == 0 ? 30 : 23) * scale);
                    }
                }
            }
        }
    }

    /**
     * Replaces the view's layout params with fresh FrameLayout ones, so any gravity is dropped and
     * the view is positioned only by its left and top margins. Each value is rounded on its own,
     * so at sx 0.667 the logical 48 becomes 32 and 350 becomes 233.
     */
    static void place(View view, int logicalX, int logicalY, int logicalWidth, int logicalHeight, float sx, float sy) {
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(Math.round(logicalWidth * sx), Math.round(logicalHeight * sy));
        layout.leftMargin = Math.round(logicalX * sx);
        layout.topMargin = Math.round(logicalY * sy);
        view.setLayoutParams(layout);
    }

    /**
     * Draws a card backdrop: a crop of the shared artwork scaled to cover the bounds, an overlay
     * chosen by kind, and a rounded frame. kind must be 0 to 4, since it indexes the crop table;
     * kind 4 reuses the crop of kind 1.
     */
    static final class Art extends Drawable {

        final Bitmap bitmap;

        final int kind;

        /**
         * One paint serves the bitmap and every overlay; draw sets the colour before each shape
         * and leaves the style at FILL for the next pass.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        /**
         * Stored by setAlpha and applied in draw through a layer; 255 means no fade.
         */
        int alpha = 255;

        Art(Bitmap source, int type) {
            bitmap = source;
            kind = type;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty()) {
                return;
            }
            // A faded drawable draws into a layer at its alpha, since each setColor below resets
            // the paint's alpha.
            int restore = alpha == 255 ? canvas.save() : canvas.saveLayerAlpha(new RectF(bounds), alpha);
            canvas.clipRect(bounds);
            canvas.drawColor(0xFF071B35);
            if (bitmap != null) {
                // Source regions per card kind, in 1672x940 artwork coordinates.
                float[][] boxes = new float[][]{{43, 435, 560, 882}, {578, 435, 1095, 882}, {1112, 435, 1632, 882}, {850, 0, 1672, 430}, {578, 435, 1095, 882}};
                float[] box = boxes[kind];
                float sx = bitmap.getWidth() / 1672f;
                float sy = bitmap.getHeight() / 940f;
                RectF source = new RectF(box[0] * sx, box[1] * sy, box[2] * sx, box[3] * sy);
                // Center-crop: the larger ratio makes the crop cover both axes, and clipRect trims
                // the overflow. Example: a 517x447 crop into 350x430 bounds gives scale 0.962, a
                // 497x430 image and about 73.5 px cut from each side.
                float scale = Math.max(bounds.width() / source.width(), bounds.height() / source.height());
                float width = source.width() * scale;
                float height = source.height() * scale;
                RectF target = new RectF(bounds.exactCenterX() - width / 2, bounds.exactCenterY() - height / 2, bounds.exactCenterX() + width / 2, bounds.exactCenterY() + height / 2);
                canvas.drawBitmap(bitmap, new Rect(Math.round(source.left), Math.round(source.top), Math.round(source.right), Math.round(source.bottom)), target, paint);
            }
            // Overlays are centred horizontally and at 43% of the height, sized to 20% of the
            // width; at 350x430 bounds that gives a centre of (175, 184.9) and a size of 70.
            float centerX = bounds.exactCenterX();
            float centerY = bounds.top + bounds.height() * 0.43f;
            float size = bounds.width() * 0.20f;
            // Resume kind: a translucent disc, a stroked ring, then a play triangle filled in the
            // ring's colour, because the style returns to FILL before the colour changes.
            if (kind == 4) {
                paint.setColor(0xB0091C35);
                canvas.drawCircle(centerX, centerY, size, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                paint.setColor(0xFF50E5FF);
                canvas.drawCircle(centerX, centerY, size, paint);
                paint.setStyle(Paint.Style.FILL);
                Path glyph = new Path();
                glyph.moveTo(centerX - size * 0.28f, centerY - size * 0.48f);
                glyph.lineTo(centerX + size * 0.52f, centerY);
                glyph.lineTo(centerX - size * 0.28f, centerY + size * 0.48f);
                glyph.close();
                canvas.drawPath(glyph, paint);
                paint.setColor(0xB0FFFFFF);
                // A 5 px progress track whose bottom sits 120 px above the card's bottom, with its
                // fill ending at 64% of the width; these offsets are device pixels and do not
                // scale with the bounds.
                canvas.drawRect(bounds.left + 25, bounds.bottom - 125, bounds.right - 25, bounds.bottom - 120, paint);
                paint.setColor(0xFF40DFFF);
                canvas.drawRect(bounds.left + 25, bounds.bottom - 125, bounds.left + bounds.width() * 0.64f, bounds.bottom - 120, paint);
            }
            // Guide kind: a rounded badge 2·size wide and 1.4·size tall, with centred bold text at
            // 42% of size; the text settings stay on the shared paint but only text drawing reads
            // them.
            if (kind == 3) {
                paint.setColor(0xD907192C);
                RectF badge = new RectF(centerX - size, centerY - size * 0.70f, centerX + size, centerY + size * 0.70f);
                canvas.drawRoundRect(badge, 12, 12, paint);
                paint.setColor(0xFF43E0FC);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                paint.setTextSize(size * 0.42f);
                canvas.drawText("EN DIRECTO", centerX, centerY + size * 0.13f, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(0xFF245A83);
            // The 1 px inset keeps the 2 px stroke, which straddles the path, inside the clipped
            // bounds.
            RectF frame = new RectF(bounds.left + 1, bounds.top + 1, bounds.right - 1, bounds.bottom - 1);
            canvas.drawRoundRect(frame, 18, 18, paint);
            paint.setStyle(Paint.Style.FILL);
            // Unwinds the save or layer taken at the start; for a layer this is when the content
            // is composited at alpha.
            canvas.restoreToCount(restore);
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // The filter goes on the shared paint, so it applies to the bitmap and every overlay
            // alike.
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Opaque holds unless faded, because draw() fills the whole bounds with an opaque
            // colour first.
            return alpha == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
        }
    }
}
