/*
 * Draws small line icons from vector path data, either as a standalone view or as a Drawable for
 * other widgets. Both routes build a private Glyph that parses the path for a kind, chooses fill
 * or stroke by kind, and scales the path from a 24-unit grid into a centered square inside its
 * bounds. The view resizes its glyph to itself on every draw and mirrors the back arrow in
 * right-to-left layouts. The static factory converts a dp size to pixels and reports it as the
 * drawable's intrinsic size.
 */
package watch.yama.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.graphics.PathParser;

final class NativeNavIcon extends View {
    private final Glyph glyph;

    /**
     * The glyph is created with size 0 and takes the view's bounds in onDraw. The view is hidden
     * from accessibility, so any spoken label must come from a surrounding view.
     */
    NativeNavIcon(Context context, String kind, int color) {
        super(context);
        glyph = new Glyph(kind, color, 0);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    static Drawable drawable(Context context, String kind, int color, int size) {
        // The size is in dp; for example, 24 at density 2.75 gives 66 pixels after rounding.
        int pixels = Math.round(size * context.getResources().getDisplayMetrics().density);
        Glyph glyph = new Glyph(kind, color, pixels);
        // Glyph.draw reads these bounds, and a fresh Drawable has empty bounds, which would give a
        // zero side and draw nothing.
        glyph.setBounds(0, 0, pixels, pixels);
        return glyph;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bounds follow the current view size on each draw, so resizing needs no extra
        // bookkeeping.
        glyph.setBounds(0, 0, getWidth(), getHeight());
        // Only the back kind flips, and it is recomputed on every draw from the current layout
        // direction.
        glyph.mirror = "back".equals(glyph.kind)
                && getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        glyph.draw(canvas);
    }

    private static final class Glyph extends Drawable {
        private final String kind;
        /**
         * The intrinsic size in pixels; it is 0 for the view-owned instance, which reports no
         * preferred size.
         */
        private final int size;
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path;
        /**
         * The owning view sets this before each draw; the factory-built drawable leaves it false.
         */
        boolean mirror;

        Glyph(String kind, int color, int size) {
            this.kind = kind;
            this.size = size;
            pen.setColor(color);
            // Only the two filled kinds use FILL. The heart outline and the filled heart share one
            // path and differ only here.
            pen.setStyle("play".equals(kind) || "heartFilled".equals(kind)
                    ? Paint.Style.FILL : Paint.Style.STROKE);
            // The width is in grid units because the canvas is scaled before drawing; at a
            // 48-pixel side it becomes 3.3 pixels.
            pen.setStrokeWidth(1.65f);
            pen.setStrokeCap(Paint.Cap.ROUND);
            pen.setStrokeJoin(Paint.Join.ROUND);
            // The path is parsed once per glyph and reused for every draw.
            path = PathParser.createPathFromPathData(data(kind));
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Draws into the largest centered square that fits; bounds of 100x60 give side 60 and
            // a left offset of 20.
            float side = Math.min(bounds.width(), bounds.height());
            canvas.save();
            canvas.translate(bounds.left + (bounds.width() - side) / 2f,
                    bounds.top + (bounds.height() - side) / 2f);
            // Path data is authored on a 24x24 grid
            canvas.scale(side / 24f, side / 24f);
            // The flip happens after scaling, so it works in grid units: x maps to 24 - x and the
            // icon stays inside its square.
            if (mirror) {
                canvas.translate(24f, 0f);
                canvas.scale(-1f, 1f);
            }
            canvas.drawPath(path, pen);
            // Pairs with save so the translate, scale and flip do not leak into the caller's
            // canvas.
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and color filter act on the shared paint, so they apply to every later draw of
            // this glyph.
            pen.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            pen.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the icon covers only part of its bounds, with
            // antialiased edges.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }
    }

    /**
     * Maps each kind to path data on the 24x24 grid. Some kinds share one path: prev and up, next
     * and down, heart and heartFilled.
     */
    private static String data(String kind) {
        switch (kind) {
            case "home":
                return "m3.7 10.7 8.3-7 8.3 7v9h-5.8v-6h-5v6H3.7Z";
            case "browse":
                return "M5.9 4.3h12.2a2.4 2.4 0 0 1 2.4 2.4v10.6a2.4 2.4 0 0 1-2.4 2.4H5.9a2.4 2.4 0 0 1-2.4-2.4V6.7a2.4 2.4 0 0 1 2.4-2.4ZM8.2 4.5v15M15.8 4.5v15M3.7 9.5h16.6m-16.6 5h16.6";
            case "atar":
                return "M13.55 2.2c.75 4.65-4.1 6.05-3.68 9.32-1.42-.66-2.22-1.89-2.3-3.38C5.13 10.44 3.8 12.62 3.8 15.15c0 3.83 3.28 6.68 7.72 6.68 4.76 0 8.67-3.24 8.67-7.75 0-3.48-2.08-6.02-3.87-7.6.13 1.65-.25 3.02-1.15 3.92.27-3.17-.03-5.73-1.62-8.2ZM10.45 21.63c-3.45-3.58.9-5.32 1.83-8.02.28 1.78 2.9 3.1 2.9 5.19 0 1.01-.44 1.91-1.15 2.64";
            case "saved":
                return "M6.5 4.3h11a1 1 0 0 1 1 1v15l-6.5-4-6.5 4v-15a1 1 0 0 1 1-1Z";
            case "comments":
                return "M20.5 11.6c0 4.45-3.85 7.65-8.55 7.65a10 10 0 0 1-3.25-.52l-5.15 1.48 1.53-4.18a6.95 6.95 0 0 1-1.65-4.43c0-4.2 3.8-7.5 8.52-7.5s8.55 3.3 8.55 7.5Z";
            case "board":
                return "M20.5 11.6a8.6 8.6 0 0 1-11.8 7.3l-5.2 1.5L5 16.2a7.3 7.3 0 0 1-1.6-4.6c0-4.3 3.8-7.5 8.5-7.5s8.6 3.2 8.6 7.5ZM8 10h8m-8 3.6h5";
            case "swipeUp":
                return "M6 10l6-6 6 6m-12 8 6-6 6 6";
            case "close":
                return "M5.5 5.5l13 13m0-13-13 13";
            case "back":
                return "m14.7 4.8-7.2 7.2 7.2 7.2";
            case "play":
                return "M7.5 4.7a.8.8 0 0 1 1.2-.7l11 7.3a.85.85 0 0 1 0 1.4l-11 7.3a.8.8 0 0 1-1.2-.7Z";
            case "prev":
            case "up":
                return "m6.5 14.5 5.5-5.5 5.5 5.5";
            case "next":
            case "down":
                return "m6.5 9.5 5.5 5.5 5.5-5.5";
            case "language":
                return "M21 12a9 9 0 1 1-18 0 9 9 0 1 1 18 0ZM3.5 9h17m-17 6h17M12 3c-4.4 4.8-4.4 13.2 0 18m0-18c4.4 4.8 4.4 13.2 0 18";
            case "audio":
                return "M3 9h4l5-4v14l-5-4H3Zm12-.5a5 5 0 0 1 0 7m3-10a9 9 0 0 1 0 13";
            case "search":
                return "M18 10.5a7.5 7.5 0 1 1-15 0 7.5 7.5 0 1 1 15 0ZM16 16l5 5";
            case "download":
                return "M12 3v12m-5-5 5 5 5-5M4 16v5h16v-5";
            case "account":
                return "M16.2 7.8a4.2 4.2 0 1 1-8.4 0 4.2 4.2 0 1 1 8.4 0ZM3.8 20a8.4 8.4 0 0 1 16.4 0";
            case "settings":
                return "m9.2 3 .6-1h4.4l.6 2 2 .9 2-.7 2 3.4-1.4 1.6.2 2.4 1.4 1.5-1.9 3.5-2.2-.5-2 1.1-.6 2.2h-4.2l-.6-2.2-2-1.1-2.1.5-2-3.5 1.4-1.5.2-2.4-1.4-1.6 2-3.4 2 .7 2-.9ZM15.5 11a3.5 3.5 0 1 1-7 0 3.5 3.5 0 1 1 7 0Z";
            case "live":
                return "M5 6h14a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V8a2 2 0 0 1 2-2Zm2-4 5 4 5-4";
            case "heart":
            case "heartFilled":
                return "M20.8 4.7a5.6 5.6 0 0 0-7.9 0l-.9.9-.9-.9a5.6 5.6 0 0 0-7.9 7.9l8.8 8.1 8.8-8.1a5.6 5.6 0 0 0 0-7.9Z";
            case "info":
                return "M21 12a9 9 0 1 1-18 0 9 9 0 1 1 18 0ZM12 10.7v5.5m0-9.2v.1";
            case "plus":
                return "M12 4v16M4 12h16";
            case "check":
                return "m4.5 12 5 5 10-10";
            default:
                // An unknown kind gets a bare move, which parses but draws nothing.
                return "M0 0";
        }
    }
}
