/*
 * Builds the shared look of the native screens: palette constants, font selection by script,
 * rounded backgrounds, and small composite views for the home activity. type picks between the
 * naskh and geist families by scanning the view's current text, so it must run after that text is
 * set. channelLogo layers an image over an initials fallback and swaps between them as the bitmap
 * changes. brandMark crops the launcher mipmap with a matrix that it recomputes on every layout.
 */
package watch.yama.app;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import org.json.JSONObject;

final class NativeStyle {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;

    static final int INK = 0xFF081119;
    static final int PAPER = 0xFFFAF6ED;
    static final int MUTED = 0xFFC3CCCE;
    static final int BRASS = 0xFFE7C786;

    private NativeStyle() {}
    /**
     * When the text is empty, the hint is checked instead. Any character in the Arabic Unicode
     * blocks or their presentation forms selects the naskh fonts. If getFont returns null, the
     * current typeface is kept.
     */
    static void type(TextView view, boolean strong) {
        CharSequence current = view.getText();
        if (current == null || current.length() == 0)
            current = view.getHint();
        boolean persianScript = false;
        if (current != null) {
            for (int i = 0; i < current.length(); i++) {
                char value = current.charAt(i);
                if ((value >= 0x0600 && value <= 0x08FF)
                        || (value >= 0xFB50 && value <= 0xFDFF)
                        || (value >= 0xFE70 && value <= 0xFEFC)) {
                    persianScript = true;
                    break;
                }
            }
        }
        int font = persianScript ? strong ? R.font.naskh_bold : R.font.naskh_regular
                : strong ? R.font.geist_bold : R.font.geist_regular;
        Typeface face = ResourcesCompat.getFont(view.getContext(), font);
        if (face != null) view.setTypeface(face);
        view.setIncludeFontPadding(false);
    }
    /**
     * A stroke is drawn only for a positive width, so passing 0 gives a plain filled shape.
     */
    static GradientDrawable surface(int color, int stroke, float radius, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) drawable.setStroke(strokeWidth, stroke);
        return drawable;
    }
    static FrameLayout broadcastBanner(NativeHomeActivity host) {
        FrameLayout banner = new FrameLayout(host);
        banner.setBackground(surface(0xFF10212C, 0xFF37454B,
                host.dp(13f), host.dp(1f)));
        // Clipping to the outline makes the full-bleed artwork follow the rounded corners of the
        // background.
        banner.setClipToOutline(true);
        ImageView art = new ImageView(host);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        art.setImageResource(R.drawable.live_broadcast);
        art.setAlpha(0.60f);
        art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        banner.addView(art, MATCH, MATCH);
        return banner;
    }
    static void channelLogo(NativeHomeActivity host, FrameLayout logo,
                            JSONObject channel, String name) {
        String logoUrl = NativeTitles.text(channel, "logoUrl");
        StringBuilder initials = new StringBuilder();
        // Takes the first code point of at most the first two whitespace-separated words, so
        // "Alpha Beta Gamma" gives "AB" and surrogate pairs stay whole. The split limit of 3
        // leaves everything after the second word in one piece.
        for (String word : name.trim().split("\\s+", 3)) {
            if (!word.isEmpty())
                initials.appendCodePoint(word.codePointAt(0));
            if (initials.codePointCount(0, initials.length()) == 2)
                break;
        }
        TextView mark = new TextView(host);
        mark.setText(initials);
        mark.setTextColor(BRASS);
        mark.setTextSize(21);
        mark.setGravity(Gravity.CENTER);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // type runs after setText so that script detection sees the initials.
        type(mark, true);
        // The mark is added first, so the image added later is drawn on top of it.
        logo.addView(mark, MATCH, MATCH);
        if (logoUrl.isEmpty()) return;
        // Initials stay visible until the logo bitmap arrives.
        ImageView image = new AppCompatImageView(host) {
            @Override
            public void setImageBitmap(Bitmap bitmap) {
                super.setImageBitmap(bitmap);
                // Only a non-null bitmap passed through this method hides the initials. Clearing
                // it with null shows them again.
                mark.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
            }
        };
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        logo.addView(image, MATCH, MATCH);
        host.artwork(image, logoUrl);
    }
    static void brandMark(ImageView image) {
        image.setImageResource(R.mipmap.yama_watch_brand);
        Drawable drawable = image.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            // mutate keeps these filtering flags off any other drawable that shares the same
            // bitmap state.
            BitmapDrawable bitmap = (BitmapDrawable) drawable.mutate();
            bitmap.setFilterBitmap(true);
            bitmap.setMipMap(true);
        }
        // MATRIX scale type is required for the image matrix set in the listener to take effect.
        image.setScaleType(ImageView.ScaleType.MATRIX);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0.88f);
        // After the saturation step, each colour channel is multiplied by 1.12 while alpha stays
        // unchanged.
        matrix.postConcat(new ColorMatrix(new float[]{
                1.12f, 0, 0, 0, 0,
                0, 1.12f, 0, 0, 0,
                0, 0, 1.12f, 0, 0,
                0, 0, 0, 1, 0}));
        image.setColorFilter(new ColorMatrixColorFilter(matrix));
        image.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            Drawable value = image.getDrawable();
            // The listener skips layouts before the view has a size or has an image, because the
            // math below divides by the drawable's intrinsic size.
            if (value == null || right <= left || bottom <= top) return;
            int width = right - left;
            int height = bottom - top;
            float square = Math.min(width, height);
            float scale = 1.84f;
            Matrix crop = new Matrix();
            // Scales the drawable to 1.84 times the smaller side of the view and shifts it up and
            // left, so only part of the enlarged image shows. In a 100×100 view the image is
            // 184×184 and is moved by -42 and -31.5.
            crop.setScale(square * scale / value.getIntrinsicWidth(),
                    square * scale / value.getIntrinsicHeight());
            crop.postTranslate(
                    (width - square) / 2f - square * 0.42f,
                    (height - square) / 2f - square * 0.315f);
            image.setImageMatrix(crop);
        });
    }
}
