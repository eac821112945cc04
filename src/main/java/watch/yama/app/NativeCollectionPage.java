/*
 * Builds a native screen for a collection page. The link is first reduced to a checked request
 * path. The HTML is then fetched through `NativeHomeRows.loadCollection` and confirmed to be that
 * page through its canonical link and required sections. Finally its intro, link strips and card
 * grid are turned into views inside one scroll view. Loading, unavailable, error and content
 * states each clear `body` before drawing. Card and link taps pass an absolute `Uri` to
 * `navigate`.
 */
package watch.yama.app;

import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import java.net.URI;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

final class NativeCollectionPage {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private final NativeHomeActivity host;
    private final Consumer<Uri> navigate;
    private final ScrollView page;
    private final LinearLayout body;
    /**
     * Read once at construction; every later load uses this value.
     */
    private final String language;

    NativeCollectionPage(NativeHomeActivity host, Consumer<Uri> navigate) {
        this.host = host;
        this.navigate = navigate;
        this.language = host.language();
        page = new ScrollView(host);
        page.setVerticalScrollBarEnabled(false);
        body = column();
        body.setPadding(dp(16), dp(12), dp(16), dp(32));
        page.addView(body);
    }

    /**
     * Returns the same scroll view at once. Loading is posted so it runs after the view can be
     * attached, since `load` does nothing on a detached page. The saved `scroll` offset defaults
     * to 0.
     */
    View open(JSONObject item) {
        String path = requestPath(item.optString("url"));
        if (path.isEmpty()) {
            unavailable();
        } else {
            page.post(() -> load(path, item.optInt("scroll")));
        }
        return page;
    }

    /**
     * Returns "" when the input is null, longer than 4096 characters or outside `/collections/`,
     * or when `page` repeats or is malformed. Only `locale=en` and `page` survive, always in that
     * order. For example, "/collections/x?page=3&locale=en&foo=1" becomes
     * "/collections/x?locale=en&page=3".
     */
    static String requestPath(String input) {
        if (input == null || input.length() > 4096) return "";
        String raw = input.trim();
        String path = NativeHomeRows.publicPath(raw);
        if (!path.startsWith("/collections/")) return "";
        URI uri = URI.create(raw);
        String query = uri.getRawQuery();
        String page = null;
        boolean english = false;
        if (query != null) {
            for (String parameter : query.split("&")) {
                if (parameter.equals("locale=en")) english = true;
                if (parameter.equals("page") || parameter.startsWith("page=")) {
                    // A bare "page" yields an empty value, which fails the pattern. Values must be
                    // 1 to 999999 without a leading zero, so "page=0" and "page=1234567" are both
                    // rejected.
                    String value = parameter.substring(Math.min(5, parameter.length()));
                    if (page != null || !value.matches("[1-9][0-9]{0,5}")) return "";
                    page = value;
                }
            }
        }
        // Percent-encodes any non-ASCII characters in the path.
        path = URI.create(path).toASCIIString();
        if (english) path += "?locale=en";
        if (page != null) path += (english ? "&" : "?") + "page=" + page;
        return path;
    }

    /**
     * Attachment is checked again in both callbacks because the page may be detached while the
     * request is pending. A missing document, or one carrying a noindex robots tag, counts as
     * unavailable. Any other mismatch or a failed request shows a retry.
     */
    private void load(String path, int scrollY) {
        if (!page.isAttachedToWindow()) return;
        body.removeAllViews();
        line(body, host.tr(
            "\u067c\u0648\u0644\u06ab\u0647 \u067e\u0648\u0631\u062a\u0647 \u06a9\u06d0\u0696\u064a\u2026",
            "در حال بارگیری مجموعه…",
            "Loading collection…"
        ), 16, false);
        NativeHomeRows.loadCollection(path, language, document -> {
            if (!page.isAttachedToWindow()) return;
            if (document == null) { unavailable(); return; }
            Element main = document.selectFirst("main.discovery-content");
            if (main == null || !matches(document, path)) {
                if (document.selectFirst("meta[name=robots][content*=noindex]") != null) {
                    unavailable();
                } else {
                    error(path, scrollY);
                }
            } else {
                render(main);
                // Posted so the new children can be laid out first; `ScrollView` clamps the scroll
                // position to its content height.
                page.post(() -> page.scrollTo(0, scrollY));
            }
        }, () -> { if (page.isAttachedToWindow()) error(path, scrollY); });
    }

    /**
     * The page must have a canonical link, an intro heading and a grid, and the canonical path
     * must equal the requested one. A page whose canonical points elsewhere is rejected, and so is
     * an empty requested path.
     */
    static boolean matches(Document document, String path) {
        Element canonical = document.selectFirst("link[rel=canonical][href]");
        if (canonical == null || document.selectFirst(
            "main.discovery-content .discovery-intro h1") == null
            || document.selectFirst(
                "main.discovery-content .discovery-section .discovery-grid") == null) {
            return false;
        }
        String requested = NativeHomeRows.publicPath(path);
        return !requested.isEmpty() && requested.equals(NativeHomeRows.publicPath(
            canonical.attr("href")));
    }

    private void unavailable() {
        body.removeAllViews();
        line(body, host.tr("\u062f\u0627 \u067c\u0648\u0644\u06ab\u0647 \u0648\u0646\u0647 \u0645\u0648\u0646\u062f\u0644 \u0634\u0648\u0647.", "این مجموعه پیدا نشد.", "Collection unavailable"), 22, true);
        button(body, host.tr("کتلاګ وګورئ", "\u0645\u0634\u0627\u0647\u062f\u0647\u0654 \u0641\u0647\u0631\u0633\u062a", "Browse titles"), host::openBrowse);
    }

    private void error(String path, int scrollY) {
        body.removeAllViews();
        line(body, host.tr("\u067c\u0648\u0644\u06ab\u0647 \u067e\u0648\u0631\u062a\u0647 \u0646\u0647 \u0634\u0648\u0647.", "بارگیری مجموعه ممکن نشد.", "Couldn’t load the collection"), 18, true);
        // Retry reloads with the same path and scroll offset.
        button(body, host.tr("بیا هڅه وکړئ", "دوباره تلاش کنید", "Try again"), () -> load(path, scrollY));
    }

    /**
     * Sections are added in document order: intro, count, language and collection links, grid,
     * empty message, then pagination. Empty texts add nothing.
     */
    private void render(Element main) {
        body.removeAllViews();
        line(body, text(main, ".discovery-intro h1"), 28, true);
        for (Element paragraph : main.select(".discovery-intro > p")) line(body, paragraph.text(), 16, false);
        line(body, text(main, ".collection-count"), 14, false);
        links(main, ".discovery-language-switch a, .discovery-collections a");
        line(body, text(main, "#available-titles"), 21, true);
        line(body, text(main, ".discovery-section-heading > span"), 14, false);
        boolean wide = main.selectFirst(".discovery-grid-portrait") != null;
        int dp = host.getResources().getConfiguration().screenWidthDp;
        // Up to 680dp gives 2 columns and up to 900dp gives 3; wider screens get 5 for a portrait
        // grid or 4 otherwise. A 1000dp screen with a portrait grid gets 5.
        int columns = dp <= 680 ? 2 : dp <= 900 ? 3 : wide ? 5 : 4;
        int index = 0;
        LinearLayout row = null;
        for (Element anchor : main.select(".discovery-section .discovery-grid a.discovery-card[href]")) {
            String href = anchor.attr("href");
            String path = NativeHomeRows.publicPath(href);
            // Skipped anchors do not advance `index`, so the grid stays packed with no gaps.
            if (!(path.startsWith("/movies/") || path.startsWith("/series/"))) continue;
            // Starts a new row every `columns` cards.
            if (index % columns == 0) {
                row = new LinearLayout(host);
                row.setGravity(Gravity.START | Gravity.TOP);
                body.addView(row, new LinearLayout.LayoutParams(MATCH, WRAP));
            }
            LinearLayout card = column();
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0, WRAP, 1);
            // The gap goes only between cells, never before the first cell in a row.
            if (index % columns != 0) parameters.setMarginStart(dp(12));
            parameters.bottomMargin = dp(16);
            row.addView(card, parameters);
            Element image = anchor.selectFirst("img[src]");
            ImageView poster = new AppCompatImageView(host) {
                @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Forces the height from the width: 160px wide gives 240px for portrait
                    // posters (1.5×) or 90px for 16:9 stills (0.5625×).
                    super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Math.round(
                        View.MeasureSpec.getSize(widthMeasureSpec) * (wide ? 1.5F : 0.5625F)),
                        View.MeasureSpec.EXACTLY));
                }
            };
            poster.setBackground(NativeStyle.surface(0xFF111E26, 0x33DCC38A, dp(12), dp(1)));
            poster.setClipToOutline(true);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            card.addView(poster, new LinearLayout.LayoutParams(MATCH, WRAP));
            if (image != null) host.artwork(poster, image.attr("src"));
            line(card, text(anchor, "strong"), 17, true);
            // Only `span` children and the description element become detail lines, each capped at
            // two lines.
            for (Element child : anchor.children()) {
                if (!child.tagName().equals("span")
                    && !child.hasClass("discovery-card-description")) continue;
                TextView detail = line(card, child.text(), 14, false);
                if (detail != null) {
                    detail.setMaxLines(2);
                    detail.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
            card.setFocusable(true);
            card.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33E7C786),
                NativeStyle.surface(0, 0, dp(12), 0), null));
            Uri original = Uri.parse(href);
            // The target is rebuilt from the public path on a fixed origin, and the original query
            // is dropped. Only an `audio` value shaped like "en" or "pt-BR" is carried over.
            Uri.Builder target = Uri.parse("https://www.yama.watch" + URI.create(path).toASCIIString()).buildUpon();
            String audio = original.getQueryParameter("audio");
            if (audio != null && audio.matches("[a-z]{2,3}(-[A-Z]{2})?")) target.appendQueryParameter("audio", audio);
            card.setOnClickListener(view -> navigate.accept(target.build()));
            // At most 24 cards are shown.
            if (++index == 24) break;
        }
        // Pads the last row with weighted empty spacers so its cells keep the width of full rows.
        // For example, 7 cards in 3 columns adds 2 spacers. When no card was added the loop never
        // runs, so the null `row` is not touched.
        while (index % columns != 0) {
            View spacer = new View(host);
            row.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
            index++;
        }
        line(body, text(main, ".discovery-empty"), 16, false);
        links(main, ".discovery-pagination a[rel=prev], .discovery-pagination a[rel=next]");
    }

    /**
     * Each href goes through `requestPath`, so only valid collection links become buttons, and the
     * current page (`aria-current`) is skipped. The strip is added only when at least one button
     * exists.
     */
    private void links(Element main, String selector) {
        HorizontalScrollView strip = new HorizontalScrollView(host);
        strip.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(host);
        strip.addView(row);
        for (Element anchor : main.select(selector)) {
            String path = requestPath(anchor.attr("href"));
            if (!path.isEmpty() && !anchor.hasAttr("aria-current")) {
                button(row, anchor.text(), () -> navigate.accept(
                    Uri.parse("https://www.yama.watch" + path)));
            }
        }
        if (row.getChildCount() > 0) body.addView(strip, new LinearLayout.LayoutParams(MATCH, WRAP));
    }

    /**
     * A missing element yields "", which `line` then skips.
     */
    private static String text(Element parent, String selector) {
        Element found = parent.selectFirst(selector);
        return found == null ? "" : found.text();
    }

    private int dp(int value) { return host.dp(value); }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Returns null and adds nothing for empty text, so callers must null-check. First-strong
     * direction aligns each line by its own script.
     */
    private TextView line(LinearLayout parent, String text, int sp, boolean bold) {
        if (text.isEmpty()) return null;
        TextView view = new TextView(host);
        view.setText(text);
        view.setTextSize(sp);
        NativeStyle.type(view, bold);
        view.setTextColor(bold ? 0xFFFAF6ED : 0xFFC3CCCE);
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        view.setGravity(Gravity.START);
        view.setPadding(0, dp(4), 0, dp(5));
        parent.addView(view, new LinearLayout.LayoutParams(MATCH, WRAP));
        return view;
    }

    private void button(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(host, null, android.R.attr.borderlessButtonStyle);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextColor(0xFFE7C786);
        NativeStyle.type(button, true);
        button.setOnClickListener(view -> action.run());
        button.setMinimumHeight(dp(48));
        parent.addView(button, new LinearLayout.LayoutParams(WRAP, WRAP));
    }
}
