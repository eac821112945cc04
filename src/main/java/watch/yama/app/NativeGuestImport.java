/*
 * Reads allow-listed records from the web app's localStorage for two origins, in the order listed,
 * through an offscreen WebView, and reports once through the done consumer: the collected map on
 * success, null on failure, timeout or cancel. start configures the WebView, then readOrigin loads
 * a stub page under the current origin's URL; onPageFinished starts readPage, whose callback pages
 * through keys and then moves to the next origin or finishes. finish is the single exit, guarded
 * by finished, and it destroys the WebView.
 */
package watch.yama.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeGuestImport {
    private static final String[] ORIGINS = {"https://www.yama.watch", "https://yama.watch"};
    private static final String DOCUMENT = "<!doctype html><meta charset=utf-8>"
            + "<meta http-equiv=Content-Security-Policy content=\"default-src 'none'; base-uri 'none'; form-action 'none'\">";
    private final Activity activity;
    private final Consumer<Map<String, String>> done;
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Runnable timeout = () -> finish(false);
    private WebView view;
    private boolean finished;
    private int origin;
    private String documentUrl;

    NativeGuestImport(Activity activity, Consumer<Map<String, String>> done) {
        this.activity = activity;
        this.done = done;
    }

    void start() {
        try {
            view = new WebView(activity);
            WebSettings settings = view.getSettings();
            settings.setBlockNetworkLoads(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setLoadsImagesAutomatically(false);
            settings.setDomStorageEnabled(true);
            settings.setJavaScriptEnabled(true);
            // Navigation is refused and every request gets an empty body, and with network loads
            // blocked the WebView holds only the inline stub document.
            view.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) { return true; }
                @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest request) {
                    return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
                }
                @Override public void onPageFinished(WebView v, String url) {
                    // Only the stub's own URL starts reading, and not once the import has ended.
                    if (!finished && documentUrl.equals(url)) readPage(0);
                }
            });
            readOrigin();
        } catch (RuntimeException error) {
            finish(false);
        }
    }

    private void readOrigin() {
        documentUrl = ORIGINS[origin] + "/__native_guest_library__";
        // The 15 s timeout restarts for each origin, so each origin's pages share one budget.
        timer.removeCallbacks(timeout);
        timer.postDelayed(timeout, 15_000L);
        // Loading the stub with the origin as base URL gives the page that origin, so its script
        // sees that origin's localStorage; the policy in DOCUMENT forbids loading anything else.
        view.loadDataWithBaseURL(documentUrl, DOCUMENT, "text/html", "UTF-8", documentUrl);
    }

    // Reads the allowed localStorage records of the current origin in bounded pages.
    private void readPage(int start) {
        // Each call scans at most 256 keys and stops early at 40 rows or 20,000 characters,
        // returning the index to resume from, -1 when all keys are read, or null on an origin
        // mismatch or a storage error.
        String script = "(function(){try{if(location.origin!==" + JSONObject.quote(ORIGINS[origin])
                + ")return null;var rows=[],size=0,i=" + start
                + ",limit=Math.min(localStorage.length,i+256);for(;i<limit&&rows.length<40&&size<20000;i++){"
                + "var k=localStorage.key(i);if(k!=='yama-cinema:my-list'&&!/^yama-cinema:(progress|series-last|"
                + "progress-duration|progress-label|resume|watch-history):[A-Za-z0-9_-]{1,128}$/.test(k))continue;"
                + "var v=localStorage.getItem(k);if(v===null||v.length>(k==='yama-cinema:my-list'?16384:1024))continue;"
                + "rows.push([k,v]);size+=k.length+v.length;}return {rows:rows,next:i<localStorage.length?i:-1};"
                + "}catch(e){return null;}})()";
        view.evaluateJavascript(script, encoded -> {
            if (finished) return;
            try {
                // A null result or the string null does not parse as an object, so it lands in the
                // catch and fails the import.
                JSONObject page = new JSONObject(encoded == null ? "" : encoded);
                JSONArray rows = page.getJSONArray("rows");
                for (int i = 0; i < rows.length(); i++) {
                    JSONArray pair = rows.getJSONArray(i);
                    String key = pair.getString(0), value = pair.getString(1);
                    if (!NativeLibrary.validLegacyRecord(key, value)) continue;
                    // For other keys the first origin to supply a value keeps it; only the list is
                    // combined.
                    if ("yama-cinema:my-list".equals(key) && values.containsKey(key)) {
                        // Merge the lists of both origins, bounded in count and encoded size.
                        LinkedHashSet<String> merged = new LinkedHashSet<>();
                        String[] lists = {values.get(key), value};
                        for (String list : lists) {
                            JSONArray items = new JSONArray(list);
                            // Ids keep first-seen order with the first origin's entries ahead; the
                            // union stops at 200 ids, and an id that pushes the encoded array past
                            // 16,384 characters is dropped and ends that list's loop, though the
                            // next list is still read.
                            for (int j = 0; j < items.length() && merged.size() < 200; j++) {
                                String id = items.getString(j);
                                if (merged.add(id) && new JSONArray(merged).toString().length() > 16384) {
                                    merged.remove(id);
                                    break;
                                }
                            }
                        }
                        values.put(key, new JSONArray(merged).toString());
                    } else if (!values.containsKey(key)) {
                        values.put(key, value);
                    }
                }
                int next = page.getInt("next");
                // A next index not past start means no progress, so the import fails instead of
                // looping; -1 moves on to the next origin, and after the last origin the import
                // succeeds.
                if (next > start) readPage(next);
                else if (next != -1) finish(false);
                else if (++origin < ORIGINS.length) readOrigin();
                else finish(true);
            } catch (RuntimeException | JSONException error) {
                finish(false);
            }
        });
    }

    void cancel() { finish(false); }

    private void finish(boolean success) {
        // Only the first call acts; later calls, including cancel after completion, return at once
        // and the consumer is never called twice.
        if (finished) return;
        finished = true;
        timer.removeCallbacks(timeout);
        if (view != null) {
            view.stopLoading();
            view.destroy();
            view = null;
        }
        done.accept(success ? values : null);
    }
}
