/*
 * Builds a WebView screen with a native back/home header and a startup cover over it, then steers
 * every main-frame navigation through route(). ShellClient re-runs styleFor() on each page event,
 * so the injected page styling and the header's visibility follow the current URL. The cover lifts
 * on whichever comes first: the page's ready script answering "true" while polling, a main-frame
 * load error, or the STARTUP_LIMIT_MS timer; liftStartup() then cancels the other two. The
 * provider flag and its start URL survive recreation through the saved-state bundle, and they
 * decide whether handing a link to NativeHomeActivity also closes this screen.
 */
package watch.yama.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Web shell for the site's pages that the native screens don't cover. Links that a native screen
 * serves go back to NativeHomeActivity; site pages load here under a 56dp native header that
 * AppPageStyle leaves room for; a few outside links open in other apps; the rest are blocked.
 */
public class MainActivity extends AppCompatActivity {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    /** The startup cover lifts after this long even when the page never reports ready. */
    static final long STARTUP_LIMIT_MS = 10_000;
    /**
     * Gap between readiness checks of the loaded page while the startup cover is still visible.
     */
    private static final long STARTUP_POLL_MS = 250;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept as fields so liftStartup() and onDestroy() can take these exact Runnable instances back
     * off the Handler queue.
     */
    private final Runnable pollStartup = this::pollStartup;
    private final Runnable liftStartup = this::liftStartup;
    private WebView web;
    private ProgressBar progress;
    private StartupView startup;
    private LinearLayout header;
    /** Set when NativeHomeActivity opened this page; its start URL is never handed back. */
    private boolean provider;
    /**
     * Compared by exact string equality in route(); stays null unless this screen was opened as a
     * provider.
     */
    private String providerStart;
    /**
     * onPageCommitVisible fires for every page, so this flag makes sure the readiness polling
     * starts only once.
     */
    private boolean polling;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_main);
        // Content is drawn behind the system bars; the insets listener below pads the root so
        // nothing ends up under bars, cutouts or the keyboard.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        FrameLayout root = findViewById(R.id.root);
        web = findViewById(R.id.web_view);
        progress = findViewById(R.id.loading_progress);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            // Including ime() makes the bottom padding grow while the keyboard is open, which
            // keeps page inputs above it.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPaddingRelative(dp(4), 0, dp(4), 0);
        // The header mirrors for every locale except English, matching isRtl().
        header.setLayoutDirection(isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        header.addView(headerButton("back", tr("شاته", "بازگشت", "Back"), this::back), dp(48), dp(48));
        // A zero-width spacer with weight 1 pushes the home button to the far end of the header.
        header.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        header.addView(headerButton("home", tr("کور", "خانه", "Home"),
                () -> handOff(UrlPolicy.HOME_URL)), dp(48), dp(48));
        // Added after the WebView from the layout, so the header draws on top of the page.
        root.addView(header, new FrameLayout.LayoutParams(MATCH, dp(56), Gravity.TOP));
        startup = new StartupView(this);
        root.addView(startup, new FrameLayout.LayoutParams(MATCH, MATCH));
        // The cover is added last and would hide the progress bar, so the bar is raised above it.
        progress.bringToFront();

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The page gets no local file or content-provider access, and HTTPS pages may not load
        // HTTP resources.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The viewer signs in here; NativeService reads the same jar.
        CookieManager.getInstance().setAcceptCookie(true);
        web.setWebViewClient(new ShellClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int value) {
                progress.setProgress(value);
                // The bar hides once a load reaches 100 and comes back with the next load.
                progress.setVisibility(value < 100 ? View.VISIBLE : View.GONE);
            }
        });
        // Both the back gesture and the back button go through back(), so page history is walked
        // before the activity closes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                back();
            }
        });

        provider = getIntent().getBooleanExtra("nativeProvider", false);
        String start = startUrl(getIntent());
        if (provider) providerStart = start;
        // On recreation the saved values override the intent's, the cover is skipped, and the
        // WebView restores its own history; the start URL loads fresh only if restoreState returns
        // null.
        if (saved != null) {
            provider = saved.getBoolean("nativeProvider", provider);
            providerStart = saved.getString("providerStart", providerStart);
            startup.hideImmediately();
            if (web.restoreState(saved) == null) web.loadUrl(start);
        } else {
            startup.show();
            // Fallback: lifts the cover after 10 s even if polling never sees a ready page.
            main.postDelayed(liftStartup, STARTUP_LIMIT_MS);
            web.loadUrl(start);
        }
    }

    /**
     * Only an internal URL from the intent is loaded; no intent, no data, or an outside link all
     * open the home URL instead.
     */
    private static String startUrl(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        return data != null && UrlPolicy.isInternal(data.toString())
                ? data.toString() : UrlPolicy.HOME_URL;
    }

    private FrameLayout headerButton(String icon, String label, Runnable action) {
        FrameLayout button = new FrameLayout(this);
        button.setContentDescription(label);
        button.setFocusable(true);
        button.setBackground(NativeStyle.surface(0x00151C22, 0, dp(16), 0));
        button.addView(new NativeNavIcon(this, icon, 0xFFE0E1DA),
                new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * The activity finishes only when the WebView has no earlier page to return to.
     */
    private void back() {
        if (web.canGoBack()) web.goBack();
        else finish();
    }

    /**
     * Main-frame navigation: native links go to NativeHomeActivity, site pages load here,
     * allowed outside links open elsewhere, and anything else is blocked.
     */
    boolean route(String url) {
        // yama-watch: links always go to the native screens, whatever the provider state.
        if (url.startsWith("yama-watch:")) {
            handOff(url);
            return true;
        }
        // The provider's start URL is exempt from hand-off; without this, the page
        // NativeHomeActivity opened here would be sent straight back to it.
        boolean start = provider && url.equals(providerStart);
        if (!start && (UrlPolicy.isNativeTitleLink(url) || UrlPolicy.isTitlePlayback(url)
                || UrlPolicy.isNativeViewerTab(url) || UrlPolicy.isAndroidInstallLink(url))) {
            handOff(url);
            return true;
        }
        // Returning false lets the WebView load the page itself; every other branch returns true
        // and cancels the load.
        if (UrlPolicy.isInternal(url)) return false;
        // Allowed outside links open with the BROWSABLE category; if no app takes them, a toast is
        // shown. Links that are neither internal nor allowed fall through and are dropped.
        if (UrlPolicy.isExternalAllowed(url)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, tr("لینک نه پرانیستل کېږي",
                        "پیوند باز نشد", "Couldn’t open this link"), Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    private void handOff(String url) {
        startActivity(new Intent(this, NativeHomeActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(url)));
        // A provider screen closes after handing off, so the user lands on the native screen
        // rather than back here.
        if (provider) finish();
    }

    private void styleFor(String url) {
        // Runs on page start, commit, finish and history updates, so the style also reaches
        // in-page navigations that change the URL without a new load.
        web.evaluateJavascript(AppPageStyle.SCRIPT, null);
        // Title playback gives the player the whole page, so the native header steps aside.
        boolean playback = UrlPolicy.isTitlePlayback(url);
        header.setVisibility(playback ? View.GONE : View.VISIBLE);
        web.evaluateJavascript(AppPageStyle.headerVisibilityScript(!playback), null);
        if (playback) web.evaluateJavascript(AppPageStyle.playerLanguageScript(locale()), null);
    }

    private void pollStartup() {
        // Stops once the cover is gone, so a callback that arrives after liftStartup() does
        // nothing.
        if (startup.getVisibility() != View.VISIBLE) return;
        web.evaluateJavascript(StartupPageState.SCRIPT, value -> {
            // evaluateJavascript returns the script's result as JSON text, so a boolean true
            // arrives as the string "true"; any other answer schedules another check in 250 ms.
            if ("true".equals(value)) liftStartup();
            else main.postDelayed(pollStartup, STARTUP_POLL_MS);
        });
    }

    private void liftStartup() {
        // Cancels both the poll and the time limit, so whichever trigger fires first wins and
        // later ones do nothing; dismiss runs only while the cover is still up.
        main.removeCallbacks(pollStartup);
        main.removeCallbacks(liftStartup);
        if (startup.getVisibility() == View.VISIBLE) startup.dismiss(() -> { });
    }

    private final class ShellClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Subframe navigations always go ahead; only main-frame URLs are routed, and a true
            // result from route() cancels the load.
            return request.isForMainFrame() && route(request.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            styleFor(url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            styleFor(url);
            if (!polling) {
                polling = true;
                pollStartup();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            styleFor(url);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
            styleFor(url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // A failed page would otherwise leave the cover up until the time limit.
            if (request.isForMainFrame()) liftStartup();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() current. An intent without an internal URL is ignored and
        // the current page stays.
        setIntent(intent);
        Uri data = intent.getData();
        if (data == null || !UrlPolicy.isInternal(data.toString())) return;
        // A new provider intent replaces the start URL, so the exemption in route() follows the
        // latest page; a non-provider intent leaves the earlier provider state as it was.
        if (intent.getBooleanExtra("nativeProvider", false)) {
            provider = true;
            providerStart = data.toString();
        }
        web.loadUrl(data.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
    }

    @Override
    protected void onPause() {
        web.onPause();
        // Writes pending cookies to storage, so a session set by the page survives if the process
        // is killed while paused.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        web.saveState(state);
        state.putBoolean("nativeProvider", provider);
        // Written only when set, so restoring falls back to the value taken from the intent.
        if (providerStart != null) state.putString("providerStart", providerStart);
    }

    @Override
    protected void onDestroy() {
        // Drops pending poll and time-limit callbacks so none of them run against the destroyed
        // WebView.
        main.removeCallbacksAndMessages(null);
        web.destroy();
        super.onDestroy();
    }

    private String locale() {
        // Falls back to Pashto when no locale has been stored.
        return getSharedPreferences("native.ui", MODE_PRIVATE).getString("locale", "ps");
    }

    private boolean isRtl() {
        return !"en".equals(locale());
    }

    private String tr(String ps, String fa, String en) {
        String locale = locale();
        // Any locale other than en or fa-AF, including the default, gets the Pashto text.
        return "en".equals(locale) ? en : "fa-AF".equals(locale) ? fa : ps;
    }

    /**
     * Rounds to the nearest pixel; for example, 56dp at density 2.75 gives 154 px.
     */
    private int dp(float value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }
}
