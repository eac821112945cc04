/*
 * Plays a provider video inside a WebView. It loads a bundled HTML page from assets after filling
 * two placeholders: whether the address is a YouTube video, and the URL to embed. YouTube
 * addresses become a youtube-nocookie embed with autoplay and a start time; other addresses are
 * embedded as given. The native side reaches the page only through evaluateJavascript calls to
 * functions and variables the page defines. Load and renderer failures are posted to onFailure on
 * the view's queue, and after close() read callbacks and playMedia do nothing.
 */
package watch.yama.app;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;

final class NativeProviderVideo extends WebView {
    final boolean youtube;
    private boolean closed;

    NativeProviderVideo(Context context, String address, long startMs, Runnable onFailure) throws IOException {
        super(context);
        // The package name builds an https origin that serves as both the embed's origin parameter
        // and the page's base URL, so the two match.
        String origin = "https://" + context.getPackageName();
        String id = NativeSources.youtubeId(address);
        youtube = !id.isEmpty();
        Uri embed = youtube
                ? Uri.parse("https://www.youtube-nocookie.com/embed/" + id).buildUpon()
                .appendQueryParameter("enablejsapi", "1")
                .appendQueryParameter("origin", origin)
                .appendQueryParameter("playsinline", "1")
                .appendQueryParameter("autoplay", "1")
                .appendQueryParameter("fs", "0")
                .appendQueryParameter("rel", "0")
                .appendQueryParameter("start", Long.toString(startMs / 1_000))
                .build()
                : Uri.parse(address);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(false);
        setBackgroundColor(Color.BLACK);
        setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true blocks the load: the top page can never navigate away, and
                // subframes may load only https URLs.
                return request.isForMainFrame() || !"https".equalsIgnoreCase(request.getUrl().getScheme());
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only failures of the page itself or of the embed count as a failed load.
                if (request.isForMainFrame() || request.getUrl().equals(embed)) post(onFailure);
            }

            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true keeps the app process alive after the renderer dies. onFailure is
                // posted rather than run inline.
                post(onFailure);
                return true;
            }
        });

        StringBuilder html = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("title-provider.html"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) html.append(line).append('\n');
        }
        String page = html.toString()
                .replace("__YOUTUBE__", Boolean.toString(youtube))
                .replace("__EMBED__", TextUtils.htmlEncode(embed.toString()));
        loadDataWithBaseURL(origin + "/", page, "text/html", "utf-8", null);
    }

    void read(Consumer<JSONArray> callback) {
        // The guard yields null when the page has no readPlayer. A null, "null" or non-array
        // result makes the parse fail, so the callback then receives null.
        evaluateJavascript("typeof readPlayer==='function'?readPlayer():null", value -> {
            // A result that arrives after close() is dropped without calling back.
            if (closed) return;
            JSONArray reading = null;
            try {
                reading = new JSONArray(value);
            } catch (JSONException | NullPointerException ignored) {
            }
            callback.accept(reading);
        });
    }

    void playMedia() {
        if (!youtube || closed) return;
        evaluateJavascript("if(typeof player!=='undefined'&&player&&player.playVideo){"
                + "paused=false;player.playVideo()}", null);
    }

    void pauseMedia() {
        evaluateJavascript("typeof pausePlayer==='function'&&pausePlayer()", null);
        // After asking the page to pause, the WebView itself is paused too; resumeSurface undoes
        // both halves.
        onPause();
    }

    void resumeSurface() {
        onResume();
        // Clears the page's paused flag without starting playback.
        evaluateJavascript("if(typeof paused!=='undefined')paused=false", null);
    }

    void close() {
        closed = true;
        // closed is set before teardown so that evaluateJavascript results still in flight are
        // ignored.
        stopLoading();
        destroy();
    }
}
