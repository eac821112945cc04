/*
 * Hosts a bundled YouTube player page inside a WebView and drives it from Java. open checks the
 * video ID, fills placeholders in the HTML asset and loads it under an https base URL built from
 * the package name. Later calls run JavaScript against the page's global scene object. The closed
 * flag, set by close, stops script calls, result callbacks and renderer-loss reports once the view
 * is destroyed.
 */
package watch.yama.app;

import android.content.Context;
import android.graphics.Color;
import android.webkit.RenderProcessGoneDetail;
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

final class NativeYouTubeScene extends WebView {
	private boolean closed;

	NativeYouTubeScene(Context context, Runnable rendererLost) {
		super(context);
		setBackgroundColor(Color.BLACK);
		WebSettings settings = getSettings();
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		settings.setJavaScriptEnabled(true);
		settings.setMediaPlaybackRequiresUserGesture(false);
		settings.setDomStorageEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Returning true blocks the load, so every main-frame navigation and every
				// non-https subframe request is refused.
				return request.isForMainFrame() || !"https".equals(request.getUrl().getScheme());
			}

			@Override
			public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
				if (!closed) rendererLost.run();
				// Returning true reports the crash as handled so the app keeps running;
				// rendererLost fires only while the scene is open.
				return true;
			}
		});
	}

	void open(String videoId, int startSeconds) throws IOException {
		// Only exactly 11 letters, digits, underscores or hyphens pass, so the ID can be inserted
		// into the HTML unescaped.
		if (!videoId.matches("[A-Za-z0-9_-]{11}")) throw new IOException("Invalid video ID");
		StringBuilder source = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				getContext().getAssets().open("atar-youtube.html"), StandardCharsets.UTF_8))) {
			for (String line; (line = reader.readLine()) != null; )
				source.append(line).append('\n');
		}
		String html = source.toString().replace("__VIDEO_ID__", videoId)
				.replace("__START__", String.valueOf(Math.max(0, startSeconds)));
		loadDataWithBaseURL("https://" + getContext().getPackageName() + "/", html,
				"text/html", "utf-8", null);
	}

	void read(Consumer<JSONArray> result) {
		if (closed) return;
		evaluateJavascript("typeof scene==='undefined'?null:scene.read()", stored -> {
			// The callback can arrive after close, so the flag is checked again here.
			if (closed) return;
			JSONArray report = null;
			// A null or unparsable result, including "null" when scene is undefined, reaches the
			// callback as a null report.
			try { report = new JSONArray(stored); }
			catch (JSONException | NullPointerException ignored) {}
			result.accept(report);
		});
	}

	void bounds(NativeClipWindow window, int offset, boolean playing, boolean muted) {
		// Values are concatenated as JavaScript literals, for example bounds(10,25,3,true,false).
		command("bounds(" + window.start + "," + window.end + "," + offset + ","
				+ playing + "," + muted + ")");
	}

	void awaitTap() { command("awaitTap()"); }
	void playing(boolean value) { command("playing(" + value + ")"); }
	void volume(boolean muted) { command("volume(" + muted + ")"); }
	void seek(int seconds) { command("seek(" + seconds + ")"); }

	private void command(String command) {
		// The && guard turns the call into a no-op until the page defines scene.
		if (!closed) evaluateJavascript("typeof scene!=='undefined'&&scene." + command, null);
	}

	void close() {
		closed = true;
		destroy();
	}
}
