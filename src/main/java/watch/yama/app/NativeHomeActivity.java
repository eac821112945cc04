/*
 * Runs the app's main screen as a single activity that builds every view in code: a shell holding
 * a header, and a viewport in which the page content sits under a floating bottom dock. Navigation
 * is a stack of JSON route objects, each keyed by "screen" plus fields such as slug, episode,
 * scroll or room. push, tab and back change that stack, and render() rebuilds the page from the
 * top route while drawBars() rebuilds the header and dock around it. The catalogue comes first
 * from a disk cache and then from the network. Deep links and search requests that arrive before
 * it loads are parked and replayed once it arrives. A viewer-session check decides when library
 * reads and writes may touch the signed-in list. The lifecycle callbacks start, pause and release
 * the helper objects created in onCreate.
 */
package watch.yama.app;

import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Rational;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private methods give same-package classes access to catalogue lookup, translation,
 * navigation and library state. The private methods own the route stack and the view tree.
 */
public final class NativeHomeActivity extends AppCompatActivity {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Screen keys stored under "screen" in route objects. Any key the switch in render() does not
     * list falls through to the home page, and screen() reads a missing key as HOME.
     */
    private static final String HOME = "home", BROWSE = "browse", SAVED = "saved",
            DETAIL = "detail", PLAY = "play", DISCUSS = "discuss", ACCOUNT = "account",
            LIVE = "live", ATAR = "atar", BOARD = "board", LIVE_PLAYER = "livePlayer",
            COLLECTION = "collection";
    /**
     * BG paints the content area and dark text, FG is the normal text colour, and GOLD is the
     * accent for progress, badges and the downloads button.
     */
    private static final int BG = 0xFF081119;
    private static final int FG = 0xFFFAF6ED;
    private static final int GOLD = 0xFFE7C786;

    /**
     * Route stack. Entry 0 is the root: push's size cap and tab() both keep it, and back()
     * finishes the activity when it is the only entry. Routes are mutated in place as the user
     * moves around (scroll, query, audio, room).
     */
    private final List<JSONObject> history = new ArrayList<>();
    /**
     * Maps each tab screen to the route object it last showed, so switching back to a tab restores
     * its query and scroll. It holds the same objects that sit in history, not copies.
     */
    private JSONObject tabPositions = new JSONObject();
    /**
     * catalog is the /api/movies response, with a "movies" array and an optional "settings"
     * object. It is null until the cache or the network supplies one. pendingSearch is search
     * state waiting for the catalogue.
     */
    private JSONObject catalog, pendingSearch;
    private NativeCatalogueCache catalogueCache;
    /**
     * catalogueError is empty while no load has failed. render() uses it to choose between a
     * loading message and a failure message with a retry button.
     */
    private String locale, catalogueError = "";
    /**
     * Deep link deferred until a live catalogue arrives. push, tab and back clear it, so a later
     * user navigation overrides the waiting link.
     */
    private Uri pendingLink;
    /**
     * fetching stops a second /api/movies request while one is in flight. started is true only
     * between onResume and onPause.
     */
    private boolean fetching, started;
    /**
     * cachedCatalogue marks a catalogue that came from disk, or that was kept after a connection
     * failure. Once acceptCachedCatalogue is false, a late disk read is ignored so it cannot
     * overwrite a network answer.
     */
    private boolean cachedCatalogue, acceptCachedCatalogue = true;
    /**
     * Time in elapsedRealtime milliseconds of the last applied session answer. onResume checks the
     * session again once it is more than 15000 ms, that is 15 seconds, old.
     */
    private long checkedSession;

    private NativeService network = new NativeService();
    /**
     * The session check is given a fetch function for the viewer-session endpoint and a callback
     * that applies each answer without promoting guest data.
     */
    private final ViewerSessionCheck viewerSession = new ViewerSessionCheck(
            (ok, fail) -> api("GET", "/api/viewer/session", null, ok, fail),
            user -> applyViewer(user, false));
    private NativeLibrary library;
    private DownloadController downloads;
    private NativeCatalogue catalogueUi;
    private NativeCommunity community;
    private NativePlayback player;
    private NativeChannels channels;
    /**
     * viewerConfirmed turns true after the first session answer is applied.
     * privateSessionAtStartup records whether the network layer held a viewer session at creation.
     * While the first is false and the second true, saved-list reads return nothing and writes are
     * deferred or dropped.
     */
    private boolean viewerConfirmed, viewerIsOwner, privateSessionAtStartup;
    private NativeSearchDialog searchDialog;
    private FrameLayout content, viewport;
    private FrameLayout headerBell;
    private TextView headerUnread;
    /**
     * pageScroller is the scrolling view of the current page, whose bottom padding is widened to
     * clear the dock. notice is the cached-catalogue banner last inserted into the home page.
     */
    private View tabUnread, pageScroller, notice;
    private LinearLayout communityTab;
    private int communityUnread;
    private LinearLayout shell, header, dock;
    /**
     * dockAllowed is set by drawBars and keyboardVisible by the IME insets; the dock shows only
     * when both allow it.
     */
    private boolean showingPlayer, showingAtar, dockAllowed, keyboardVisible;
    /**
     * originalBottomPadding is pageScroller's padding before any dock space was added. playerScope
     * is the library epoch captured when a player opened, and savePosition writes only while the
     * epoch still matches it.
     */
    private int originalBottomPadding, playerScope;
    /**
     * Copy of the last seen configuration; onConfigurationChanged diffs each new configuration
     * against it to see what changed.
     */
    private Configuration layoutConfiguration;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Copied so that the later updateFrom call has a stable baseline to compare against.
        layoutConfiguration = new Configuration(getResources().getConfiguration());
        // Without a stored choice the UI starts in "ps", which tr() also treats as its default
        // branch.
        locale = getSharedPreferences("native.ui", MODE_PRIVATE).getString("locale", "ps");
        // Read before any session work runs, so it reflects the state the app launched with.
        privateSessionAtStartup = network.hasViewerSession();
        library = new NativeLibrary(this);
        catalogueUi = new NativeCatalogue(this);
        channels = new NativeChannels(this);
        community = new NativeCommunity(this);
        player = new NativePlayback(this);
        downloads = new DownloadController(this);
        catalogueCache = new NativeCatalogueCache(getCacheDir());
        // Draws behind the system bars; the insets listener below pads the shell back inside them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        shell = new LinearLayout(this);
        shell.setBackgroundColor(BG);
        shell.setOrientation(LinearLayout.VERTICAL);
        header = new LinearLayout(this);
        content = new FrameLayout(this);
        dock = new LinearLayout(this);
        viewport = new FrameLayout(this);
        // Replaces the BG set a few steps earlier, so the shell shows this darker tone and BG only
        // paints content.
        shell.setBackgroundColor(0xFF0D151A);
        content.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                // The outline rectangle reaches c pixels below the view's bottom, so only the top
                // corners show as rounded. At density 2, c is 44 px and the rounded bottom lies
                // entirely outside the view. The outline only clips while clipToOutline is on,
                // which render() enables for home alone.
                int c = dp(22); o.setRoundRect(0, 0, v.getWidth(), v.getHeight() + c, c);
            }
        });
        shell.addView(header, MATCH, WRAP);
        // Weight 1 with zero height lets the viewport take all the height left under the header.
        shell.addView(viewport, new LinearLayout.LayoutParams(MATCH, 0, 1));
        viewport.addView(content, new FrameLayout.LayoutParams(MATCH, MATCH));
        // The dock overlays the bottom of the content rather than taking its own row, which is why
        // pages need extra bottom space.
        viewport.addView(dock, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        dock.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob) -> {
            // Only a height change matters, because the space reserved for the dock is derived
            // from its height.
            if (b - t != ob - ot) updateDockSpace();
        });
        ViewCompat.setOnApplyWindowInsetsListener(shell, (v, insets) -> {
            // The keyboard inset is included, so the shell's padding lifts everything above an
            // open keyboard.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // The dock is re-evaluated only when keyboard visibility flips, so it hides while
            // typing.
            boolean visible = insets.isVisible(WindowInsetsCompat.Type.ime());
            if (visible != keyboardVisible) {
                keyboardVisible = visible;
                updateDockSpace();
            }
            // Returning the insets unconsumed leaves them available to child views.
            return insets;
        });
        setContentView(shell);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Every system back gesture goes through back(), which decides between closing
            // dialogs, the player, a route or the activity.
            @Override public void handleOnBackPressed() { back(); }
        });

        // Restore order matters: catalogue UI state, then search, tab positions and history. Any
        // parse failure skips the rest of the try, leaving whatever was restored up to that point.
        if (saved != null) {
            catalogueUi.restoreState(saved.getBundle("nativeCatalogUi"));
            try {
                if (saved.containsKey("search")) {
                    pendingSearch = new JSONObject(saved.getString("search"));
                }
                tabPositions = new JSONObject(saved.getString("tabPositions", "{}"));
                JSONArray restored = new JSONArray(saved.getString("history", "[]"));
                for (int i = 0; i < restored.length(); i++) {
                    // Entries that are not JSON objects are skipped instead of failing the whole
                    // restore.
                    if (restored.optJSONObject(i) != null) history.add(restored.optJSONObject(i));
                }
            } catch (Exception ignored) {
            }
            if (saved.getString("link") != null) pendingLink = Uri.parse(saved.getString("link"));
        }
        // Guarantees a non-empty stack, because here(), screen() and render() all read the top
        // entry without checking.
        if (history.isEmpty()) history.add(route(HOME));
        // Library changes re-render the home, detail and saved screens through
        // refreshLibraryScreen.
        library.onChange(this::refreshLibraryScreen);
        render();
        if (saved == null) handleIntent(getIntent());
        // The cached snapshot is used only if the activity is still alive, no network answer or
        // failure has turned cache reading off, and no catalogue is present yet.
        catalogueCache.read(snapshot -> {
            if (isDestroyed() || isFinishing() || !acceptCachedCatalogue || catalog != null) return;
            if (snapshot == null) return;
            catalog = snapshot;
            cachedCatalogue = true;
            // The play screen is not rebuilt from cache; it keeps waiting for the network answer.
            if (needsCatalogue(screen()) && !PLAY.equals(screen())) render();
        });
        // Runs even when the cache will supply data, because a cached catalogue is shown as
        // offline until this fetch replaces it.
        loadCatalogue();
    }

    private static JSONObject route(String screen) {
        return put(new JSONObject(), "screen", screen);
    }

    /**
     * Swallows JSONException and returns the same object, so calls can be nested to build a route
     * in one expression. With org.json, a null value removes the key instead of storing it.
     */
    private static JSONObject put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException ignored) {
        }
        return object;
    }

    private JSONObject here() {
        // Relies on the stack never being empty, which onCreate guarantees.
        return history.get(history.size() - 1);
    }

    private String screen() {
        return here().optString("screen", HOME);
    }

    /**
     * Screens whose pages read titles from the catalogue; render() shows a loading or error
     * message for these while catalog is null.
     */
    private static boolean needsCatalogue(String screen) {
        return HOME.equals(screen) || BROWSE.equals(screen) || DETAIL.equals(screen)
                || PLAY.equals(screen) || SAVED.equals(screen) || DISCUSS.equals(screen);
    }

    /**
     * Fetches the catalogue once at a time. On success it replaces any cached copy, saves it to
     * disk and replays a waiting link or search. On failure it keeps or drops the cached copy
     * depending on the error.
     */
    private void loadCatalogue() {
        if (fetching) return;
        fetching = true;
        catalogueError = "";
        // When the screen shows no catalogue, or only a cached one, render now so the page shows
        // the loading message or the "updating" banner. remember() runs first to keep the scroll
        // position across the rebuild.
        if ((catalog == null || cachedCatalogue) && needsCatalogue(screen())) {
            if (catalog != null) remember();
            render();
        }
        api("GET", "/api/movies", null, json -> {
            fetching = false;
            // A reply without a "movies" array counts as a failed load, and the cached copy is
            // dropped as well.
            if (json.optJSONArray("movies") == null) {
                discardCachedCatalogue();
                catalogueError = tr("کتلاګ پورته نه شو", "فهرست بارگیری نشد", "Couldn’t load the catalogue");
                if (needsCatalogue(screen())) render();
                // A search that was waiting for this catalogue is cancelled, and the user is told
                // why.
                if (pendingSearch != null) {
                    pendingSearch = null;
                    Toast.makeText(this, catalogueError, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // From here on, a late disk read can no longer replace the live catalogue.
            acceptCachedCatalogue = false;
            cachedCatalogue = false;
            // Captures scroll and query into the current route before the page is rebuilt with new
            // data.
            if (needsCatalogue(screen())) remember();
            catalog = json;
            catalogueCache.save(json);
            community.settingsChanged();
            if (pendingLink != null) {
                Uri link = pendingLink;
                pendingLink = null;
                JSONObject before = here();
                openLink(link);
                // If openLink did not push a new route, the current page is still stale, so it is
                // rendered here.
                if (here() == before && needsCatalogue(screen())) render();
            } else if (needsCatalogue(screen()) || setting("maintenanceMode", false)
                    || (BOARD.equals(screen()) && !setting("communityEnabled", true))) {
                render();
            } else {
                drawBars();
            }
            // Reached only after catalog is set, so openSearch opens the dialog instead of
            // deferring again.
            if (pendingSearch != null) openSearch(pendingSearch);
        }, error -> {
            fetching = false;
            catalogueError = error;
            // Only the "Connection unavailable" error keeps a catalogue that is already loaded,
            // marking it as cached/offline; any other error drops it and clears the disk copy.
            if (!"Connection unavailable".equals(error)) discardCachedCatalogue();
            else if (catalog != null) cachedCatalogue = true;
            if (needsCatalogue(screen())) render();
            if (pendingSearch != null) {
                pendingSearch = null;
                Toast.makeText(
                        this,
                        tr("اړیکه وګورئ او بیا هڅه وکړئ", "اتصال را بررسی کنید و دوباره تلاش کنید",
                                "Check your connection and try again"),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Also turns off late cache reads, so a pending disk read cannot bring back data the network
     * rejected.
     */
    private void discardCachedCatalogue() {
        acceptCachedCatalogue = false;
        catalog = null;
        cachedCatalogue = false;
        catalogueCache.clear();
    }

    private void fetchSession() {
        // Both callbacks are empty; the answer takes effect through the apply callback given to
        // viewerSession.
        checkViewer(user -> { }, error -> { });
    }

    void checkViewer(Consumer<JSONObject> ok, Consumer<String> fail) {
        viewerSession.check(ok, fail);
    }

    /**
     * Always tells the catalogue UI that the library changed. It rebuilds the page only while
     * resumed, with a catalogue, and on the three screens that show saved or progress state.
     */
    private void refreshLibraryScreen() {
        catalogueUi.homeLibraryChanged();
        if (!started || catalog == null) return;
        if (!HOME.equals(screen()) && !DETAIL.equals(screen()) && !SAVED.equals(screen())) return;
        remember();
        render();
    }

    void onViewerChanged(JSONObject authenticated) {
        viewerSession.invalidate();
        applyViewer(authenticated, false);
    }

    /**
     * Records when the session was confirmed, updates the owner icon, passes the account to the
     * library and the community, and refreshes library screens only when the library's epoch
     * moved.
     */
    private void applyViewer(JSONObject authenticated, boolean promoteGuest) {
        boolean firstAuthoritativeAnswer = !viewerConfirmed;
        viewerConfirmed = true;
        checkedSession = SystemClock.elapsedRealtime();
        updateAccountIcon(authenticated);
        int epoch = library.epoch();
        library.account(authenticated, promoteGuest);
        // A player opened before the first session answer carries an old epoch; moving its scope
        // to the new epoch lets its positions keep saving.
        if (firstAuthoritativeAnswer && showingPlayer) playerScope = library.epoch();
        community.viewerChanged(authenticated);
        if (epoch != library.epoch()) refreshLibraryScreen();
    }

    private void updateAccountIcon(JSONObject authenticated) {
        boolean owner = authenticated != null && authenticated.optBoolean("isOwner");
        // The header is redrawn only when the owner flag flips, because iconButton draws the
        // account glyph from viewerIsOwner.
        if (owner == viewerIsOwner) return;
        viewerIsOwner = owner;
        drawBars();
    }

    void onViewerSignedIn(JSONObject authenticated) {
        viewerSession.invalidate();
        // Unlike onViewerChanged, this passes true for promoteGuest, letting the library bring
        // guest data into the signed-in account.
        applyViewer(authenticated, true);
    }

    boolean hasDiscussionGuest() {
        return network.hasDiscussionGuest();
    }

    boolean canImportGuest() {
        return library.canImportGuest();
    }

    void importGuest(Consumer<Integer> done) {
        library.importLegacyGuest(done);
    }

    boolean setting(String key, boolean fallback) {
        JSONObject settings = catalog == null ? null : catalog.optJSONObject("settings");
        // Falls back when no catalogue has loaded, it has no "settings", or the key is absent or
        // not a boolean.
        return settings == null ? fallback : settings.optBoolean(key, fallback);
    }

    JSONObject catalog() {
        return catalog;
    }

    int dp(float value) {
        // Rounds density times dp; at density 2.625, dp(22) is 57.75, which rounds to 58 px.
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    String language() {
        return locale;
    }

    String tr(String ps, String fa, String en) {
        // Any locale other than "en" or "fa-AF" gets the Pashto string.
        return "en".equals(locale) ? en : "fa-AF".equals(locale) ? fa : ps;
    }

    boolean isRtl() {
        // Only English lays out left to right; both other languages use RTL.
        return !"en".equals(locale);
    }

    /**
     * Stores the value returned by DownloadPolicy.locale, saves it, and rebuilds the page so every
     * tr() call picks up the new language.
     */
    void setLanguage(String value) {
        locale = DownloadPolicy.locale(value);
        getSharedPreferences("native.ui", MODE_PRIVATE).edit().putString("locale", locale).apply();
        render();
    }

    void artwork(ImageView image, String value) {
        network.artwork(image, value);
    }

    void api(String method, String path, JSONObject body, Consumer<JSONObject> ok,
             Consumer<String> fail) {
        network.api(method, path, body, ok, fail);
    }

    /**
     * Linear scan of the movies array by slug. Returns null when no catalogue is loaded or nothing
     * matches, and render() turns that null into the "unavailable" page.
     */
    private JSONObject find(String slug) {
        JSONArray movies = catalog == null ? null : catalog.optJSONArray("movies");
        for (int i = 0; movies != null && i < movies.length(); i++) {
            JSONObject movie = movies.optJSONObject(i);
            if (movie != null && slug.equals(movie.optString("slug"))) return movie;
        }
        return null;
    }

    private JSONObject episode(JSONObject movie, String id) {
        // An empty id means "no episode", so the title itself is played or shown.
        if (movie == null || id.isEmpty()) return null;
        for (JSONObject item : NativeTitles.items(movie.optJSONArray("episodes"))) {
            if (id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    Set<String> savedTitleIds() {
        // While the startup session is still unconfirmed, no saved ids are exposed, so the list is
        // not shown against an account that may have changed.
        return !viewerConfirmed && privateSessionAtStartup
                ? Collections.emptySet() : library.savedIds();
    }

    boolean saved(String slug) {
        JSONObject movie = find(slug);
        return movie != null && (viewerConfirmed || !privateSessionAtStartup)
                && library.saved(movie);
    }

    /**
     * If the startup session is unconfirmed, it checks the session first and then can only add the
     * title, never remove it. The revision captured before the check discards the answer if the
     * session was invalidated in the meantime.
     */
    void toggleSaved(String slug) {
        JSONObject movie = find(slug);
        if (movie == null) return;
        if (!viewerConfirmed && privateSessionAtStartup) {
            int revision = viewerSession.revision();
            checkViewer(user -> {
                if (revision != viewerSession.revision()) return;
                // A null "user" in the session reply means nobody is signed in any more, so the
                // list is left untouched.
                if (user.isNull("user")) {
                    Toast.makeText(this,
                            tr("د خپل لېست لپاره بیا ننوځئ", "برای فهرست خود دوباره وارد شوید",
                                    "Sign in again to update your list"), Toast.LENGTH_SHORT).show();
                } else if (!library.saved(movie)) {
                    changeSaved(movie);
                }
                refreshLibraryScreen();
            }, error -> Toast.makeText(this,
                    tr("حساب تایید نه شو. بیا هڅه وکړئ.", "حساب تأیید نشد. دوباره تلاش کنید.",
                            "Couldn’t verify your account. Try again."), Toast.LENGTH_SHORT).show());
            return;
        }
        changeSaved(movie);
    }

    private void changeSaved(JSONObject movie) {
        // A false return from toggle is reported as a full list; on success the home rows are told
        // to refresh.
        if (!library.toggle(movie)) {
            Toast.makeText(this,
                    tr("لېست ډک دی", "فهرست پر است", "Your list is full"), Toast.LENGTH_SHORT).show();
        } else {
            catalogueUi.homeLibraryChanged();
        }
    }

    String displayDuration(String value) {
        return catalogueUi.displayDuration(value);
    }

    long position(JSONObject movie, JSONObject episode) {
        return library.position(movie, episode);
    }

    boolean watched(JSONObject movie, JSONObject episode) {
        return library.watched(movie, episode);
    }

    long playbackDuration(JSONObject movie, JSONObject episode) {
        return library.playbackDuration(movie, episode);
    }

    Map<String, Long> lastWatched() {
        return library.lastWatched();
    }

    JSONObject resumeEpisode(JSONObject movie) {
        return library.resumeEpisode(movie);
    }

    void savePosition(JSONObject movie, JSONObject episode, long position, long duration,
                      JSONObject next) {
        // Positions are written only when the session is settled, the library epoch still matches
        // the one captured when the player opened, and a title is given.
        if ((viewerConfirmed || !privateSessionAtStartup) && playerScope == library.epoch()
                && movie != null) {
            library.savePosition(movie, episode, position, duration, next);
            catalogueUi.homeLibraryChanged();
        }
    }

    String audioName(String code) {
        return catalogueUi.audioName(code);
    }

    void addTitleMetadata(LinearLayout parent, JSONObject movie) {
        catalogueUi.addMetadata(parent, movie);
    }

    void rememberPlayerAudio(JSONObject movie, String audio) {
        // The chosen audio is stored on the current route only when that route is for the same
        // title, so it survives a re-render or restore.
        if (movie != null && here().optString("slug").equals(movie.optString("slug"))) {
            put(here(), "audio", audio);
        }
    }

    void openCollection(String path) {
        push(put(route(COLLECTION), "url", path));
    }

    void playTrailer(JSONObject movie) {
        // The trailer flag makes render() open the trailer player before any release check.
        if (movie != null) push(put(put(route(PLAY), "slug", movie.optString("slug")), "trailer", true));
    }

    void openTitle(String slug) {
        push(put(route(DETAIL), "slug", slug));
    }

    JSONObject linkedEpisode(JSONObject movie) {
        // Returns an episode only on the detail screen of this same title, using the episode id
        // stored in its route.
        return DETAIL.equals(screen())
                && here().optString("slug").equals(movie.optString("slug"))
                ? episode(movie, here().optString("episode")) : null;
    }

    String titleAudio(JSONObject movie) {
        // Gives the audio remembered on the current route for this title, or "" when the route is
        // for a different title.
        return movie != null && here().optString("slug").equals(movie.optString("slug"))
                ? here().optString("audio") : "";
    }

    void openHome() { tab(HOME); }

    void openBrowse() { tab(BROWSE); }

    void openAtar() { tab(ATAR); }

    void removeFromContinue(JSONObject movie) {
        // Ignored until the session is confirmed, like the other library writes.
        if (!viewerConfirmed && privateSessionAtStartup) return;
        library.removeFromContinue(movie);
        refreshLibraryScreen();
    }

    String audioLanguageLabel() {
        return tr("د غږ ژبه", "زبان صدا", "Audio language");
    }

    String audioSummary(JSONObject movie) {
        return catalogueUi.audioSummary(movie);
    }

    private void openSearch() {
        openSearch(new JSONObject());
    }

    /**
     * Without a catalogue the request is parked and a fetch starts; loadCatalogue reopens it on
     * success or drops it with a message on failure. Only one dialog is open at a time.
     */
    private void openSearch(JSONObject state) {
        if (catalog == null) {
            pendingSearch = state;
            if (!fetching) loadCatalogue();
            return;
        }
        pendingSearch = null;
        if (searchDialog != null || isFinishing() || isDestroyed()) return;
        searchDialog = new NativeSearchDialog(this);
        searchDialog.open(state);
    }

    void searchClosed(NativeSearchDialog dialog) {
        // Identity check, so a closing dialog that was already replaced does not clear the newer
        // one.
        if (searchDialog == dialog) searchDialog = null;
    }

    private void dismissSearch() {
        pendingSearch = null;
        if (searchDialog != null) searchDialog.dismiss();
    }

    void openSearchResult(String slug, JSONObject returnState) {
        // The search state travels in the detail route, so back() can reopen the search where it
        // was left.
        push(put(put(route(DETAIL), "slug", slug), "returnToSearch", returnState));
    }

    void openAccount() {
        // Skips the push when already on that screen, so repeated taps do not stack duplicates.
        if (!ACCOUNT.equals(screen())) push(route(ACCOUNT));
    }

    void openLive() {
        if (!LIVE.equals(screen())) push(route(LIVE));
    }

    void showDownloadLicences() {
        downloads.showLicences();
    }

    void setCommunityUnread(int unread) {
        // Negative counts are clamped to 0, and nothing is redrawn when the value is unchanged.
        int next = Math.max(0, unread);
        if (communityUnread == next) return;
        communityUnread = next;
        updateReplyIndicators();
    }

    void setCommunityRoom(String room) {
        // Keeps the board route on the room the user picked. It drops the post, receipt and inbox
        // targets so a later render does not jump back to them.
        if (BOARD.equals(screen())) {
            put(here(), "room", room);
            here().remove("post");
            here().remove("receipt");
            here().remove("inbox");
        }
    }

    void openDiscussionNotice(
            String room, String slug, long postId, long receiptId) {
        // A non-empty slug means title comments, gated by "commentsEnabled"; otherwise it is a
        // community room, gated by "communityEnabled".
        boolean title = slug != null && !slug.isEmpty();
        if (!setting(title ? "commentsEnabled" : "communityEnabled", true)) {
            Toast.makeText(
                    this,
                    tr("دا بحث اوس بند دی", "این گفتگو اکنون بسته است",
                            "This discussion is currently closed"), Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject destination = title
                ? put(route(DISCUSS), "slug", slug)
                : put(route(BOARD), "room", room);
        put(destination, "post", postId);
        put(destination, "receipt", receiptId);
        push(destination);
    }

    Dialog showAtarComments(JSONObject scene, Runnable changed) {
        return community.atarComments(scene, changed);
    }

    void showDiscussion(JSONObject movie) {
        if (movie != null && setting("commentsEnabled", true)) {
            push(put(route(DISCUSS), "slug", movie.optString("slug")));
        }
    }

    static String downloadArtwork(JSONObject movie, JSONObject episode) {
        // Falls back from the episode image to the title image and then to its portrait image; ""
        // when none is present.
        String value = NativeTitles.text(episode, "image");
        if (value.isEmpty()) value = NativeTitles.text(movie, "image");
        if (value.isEmpty()) value = NativeTitles.text(movie, "portraitImage");
        return value;
    }

    void openDownloads(JSONObject movie, JSONObject episode) {
        // Prefers the episode's download reference. A missing or invalid reference, including the
        // call with two nulls from the downloads buttons, just shows download progress.
        JSONObject target = episode == null ? movie : episode;
        JSONObject reference = target == null ? null : target.optJSONObject("nativeDownload");
        if (reference == null || !DownloadPolicy.validReference(
                reference.optString("kind"), reference.optString("id"))) {
            downloads.showProgress(locale);
            return;
        }
        downloads.prepare(reference.optString("kind"), reference.optString("id"), locale,
                downloadArtwork(movie, episode));
    }

    void play(JSONObject movie, JSONObject episode) {
        // A series with no episode given plays the episode the catalogue UI has selected.
        if (movie != null && episode == null && NativeTitles.series(movie)) {
            episode = catalogueUi.selectedEpisode(movie);
        }
        // Returns without navigating for a missing title, a series still lacking an episode, an
        // unreleased title, or a target that is not playable.
        if (movie == null || (NativeTitles.series(movie) && episode == null)
                || !NativeTitles.released(movie) || !NativeTitles.playable(episode != null ? episode : movie)) return;
        JSONObject destination = put(put(route(PLAY), "slug", movie.optString("slug")),
                "episode", episode == null ? "" : episode.optString("id"));
        String audio = titleAudio(movie);
        if (!audio.isEmpty()) put(destination, "audio", audio);
        // Replace the current player instead of stacking another one.
        if (PLAY.equals(screen())) {
            history.set(history.size() - 1, destination);
            render();
        } else {
            push(destination);
        }
    }

    void playLive(JSONObject channel) {
        String id = NativeTitles.text(channel, "id");
        // An empty channel id is ignored.
        if (!id.isEmpty()) push(put(route(LIVE), "channelId", id));
    }

    void openProvider(String value) {
        if (value == null) return;
        // A site-relative path gets the site host. A "//" path is left as is; it parses with
        // no scheme and is rejected below.
        if (value.startsWith("/") && !value.startsWith("//")) {
            value = "https://www.yama.watch" + value;
        }
        Uri uri = Uri.parse(value);
        // Only absolute https URLs with a host and no user-info are opened; anything else returns
        // silently.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) return;
        try {
            // Internal URLs open in MainActivity; others go to a browser.
            if (UrlPolicy.isInternal(value)) {
                // The extra marks the request as coming from this screen for MainActivity.
                startActivity(new Intent(this, MainActivity.class)
                        .setAction(Intent.ACTION_VIEW)
                        .setData(uri)
                        .putExtra("nativeProvider", true));
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, uri)
                        .addCategory(Intent.CATEGORY_BROWSABLE));
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, tr("لینک نه پرانیستل کېږي",
                            "پیوند باز نشد", "Couldn’t open this link"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the live page state into the top route before it is discarded: Atar scene, browse
     * query and the scroll of the first ScrollView. Tab screens also store the route in
     * tabPositions. It does nothing before any page exists.
     */
    private void remember() {
        if (content == null || content.getChildCount() == 0) return;
        if (showingAtar) channels.rememberScene();
        if (BROWSE.equals(screen())) put(here(), "query", catalogueUi.query());
        ScrollView scroll = scrollView(content.getChildAt(0));
        if (scroll != null) put(here(), "scroll", scroll.getScrollY());
        if (isTab(screen())) put(tabPositions, screen(), here());
    }

    /**
     * Depth-first search returning the first ScrollView found; unlike findScroller it ignores list
     * views.
     */
    private ScrollView scrollView(View root) {
        if (root instanceof ScrollView) return (ScrollView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                ScrollView nested = scrollView(group.getChildAt(i));
                if (nested != null) return nested;
            }
        }
        return null;
    }

    private void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused == null) return;
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Clearing focus too stops a focused field from bringing the keyboard straight back.
        input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        focused.clearFocus();
    }

    /**
     * Clears a waiting link and the search, saves the outgoing page's state into its route, then
     * adds the new one.
     */
    private void push(JSONObject item) {
        pendingLink = null;
        dismissSearch();
        remember();
        hideKeyboard();
        history.add(item);
        // The cap keeps the root: adding a 33rd entry drops index 1, the oldest non-root route, so
        // the stack stays at 32.
        if (history.size() > 32) history.remove(1);
        render();
    }

    /**
     * Resets the stack to the root plus the tab's route, reusing the remembered route so the tab
     * reopens as it was left. For HOME only the root remains. Selecting the current screen returns
     * early.
     */
    private void tab(String value) {
        pendingLink = null;
        if (value.equals(screen())) return;
        dismissSearch();
        remember();
        hideKeyboard();
        JSONObject home = history.get(0);
        history.clear();
        history.add(home);
        if (!HOME.equals(value)) {
            JSONObject saved = tabPositions.optJSONObject(value);
            history.add(saved == null ? route(value) : saved);
        }
        render();
    }

    private void selectTab(String value) {
        if (!value.equals(screen())) {
            tab(value);
            return;
        }
        // Tapping the current tab again scrolls its page back to the top instead of navigating.
        pendingLink = null;
        if (pageScroller instanceof AbsListView) {
            ((AbsListView) pageScroller).setSelection(0);
        } else if (pageScroller instanceof ScrollView) {
            ((ScrollView) pageScroller).smoothScrollTo(0, 0);
        }
    }

    void back() {
        // Order of precedence: an open download dialog, then the player's own back handling, then
        // finishing the activity on the last route, and only then popping.
        if (downloads.dismiss()) return;
        if (showingPlayer && player.onBack()) {
            return;
        }
        if (history.size() == 1) {
            finish();
            return;
        }
        pendingLink = null;
        dismissSearch();
        hideKeyboard();
        // The outgoing route is remembered before removal so tabPositions still holds its latest
        // state.
        remember();
        JSONObject discarded = history.remove(history.size() - 1);
        render();
        JSONObject returnSearch = discarded.optJSONObject("returnToSearch");
        // A detail page opened from search reopens the search dialog with its earlier state.
        if (returnSearch != null) openSearch(returnSearch);
    }

    /**
     * Stops the current player and channels, restores the outgoing scroller's padding, and builds
     * the page for the top route. It then redraws the bars, adds overlays, reserves dock space and
     * restores scroll. Precedence: maintenance mode, except on the account page; a missing
     * catalogue; a play route backed only by a cached catalogue; then the per-screen switch.
     */
    private void render() {
        if (showingPlayer) player.stop();
        channels.stop();
        // The flags are reset before the switch so only the branch that opens a player or Atar
        // sets them again.
        showingPlayer = showingAtar = false;
        // A page may be reused, so it leaves with the bottom padding it was built with.
        if (pageScroller != null) pageScroller.setPadding(pageScroller.getPaddingLeft(),
                pageScroller.getPaddingTop(), pageScroller.getPaddingRight(), originalBottomPadding);
        // Cleared so that updateDockSpace does not pad a view that is no longer shown.
        pageScroller = null;
        content.removeAllViews();
        shell.setLayoutDirection(isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        JSONObject route = here();
        String screen = screen();
        JSONObject movie = find(route.optString("slug"));
        View page;
        if (setting("maintenanceMode", false) && !ACCOUNT.equals(screen)) {
            // settings cannot be null here, because setting() returned true only when the object
            // exists.
            JSONObject settings = catalog.optJSONObject("settings");
            page = message(settings.optString("maintenanceMessage", tr("بیا هڅه وکړئ",
                    "دوباره تلاش کنید", "Try again shortly")), true);
        } else if (needsCatalogue(screen) && catalog == null) {
            // The retry argument is true only after a failure; while loading, message() shows a
            // spinner instead.
            page = message(
                    catalogueError.isEmpty()
                            ? tr("یوه شېبه تم شئ…",
                                    "یک لحظه صبر کنید…", "Loading your catalogue…")
                            : tr("کتلاګ پورته نه شو. خپله اړیکه وګورئ.",
                                    "فهرست بارگیری نشد. اتصال خود را بررسی کنید.",
                                    "Couldn’t load the catalogue. Check your connection."),
                    !catalogueError.isEmpty());
        } else if (PLAY.equals(screen) && cachedCatalogue) {
            // A cached catalogue is not enough to play. While the fetch runs the page shows a
            // spinner; after it ends it offers retry and downloads.
            page = message(
                    fetching
                            ? tr("ویډیو کتل کېږي…", "در حال بررسی ویدیو…", "Checking this video…")
                            : tr("د کتلو لپاره انټرنېټ سره ونښلئ یا ډاونلوډونه پرانیزئ.",
                                    "برای تماشا به اینترنت وصل شوید یا دانلودها را باز کنید.",
                                    "Connect to watch this title or open your downloads."),
                    !fetching);
        } else {
            switch (screen) {
                case BROWSE:
                    // null is passed when the route holds no query, so the browse page starts
                    // without one.
                    page = catalogueUi.browse(route.optString("query", null));
                    break;
                case SAVED:
                    page = catalogueUi.savedList();
                    break;
                case DETAIL:
                    page = movie == null ? missing() : catalogueUi.detail(movie);
                    break;
                case ACCOUNT:
                    page = community.account();
                    break;
                case DISCUSS:
                    page = movie == null || !setting("commentsEnabled", true)
                            ? missing()
                            : community.comments(
                                    movie, route.optLong("post"),
                                    route.optLong("receipt"));
                    // The receipt target is consumed after one render so a later rebuild does not
                    // jump to it again.
                    route.remove("receipt");
                    break;
                case BOARD:
                    if (!setting("communityEnabled", true)) {
                        // With the community off, a board route can still show the replies inbox,
                        // but only when comments are on and the route asks for it.
                        page = setting("commentsEnabled", true) && route.optBoolean("inbox")
                                ? community.replies() : missing();
                    } else {
                        page = community.board(
                                route.optString("room", "general"), route.optLong("post"),
                                route.optLong("receipt"), route.optBoolean("inbox"));
                        // Inbox and receipt are one-time targets, removed after the first render
                        // like the receipt above.
                        route.remove("inbox");
                        route.remove("receipt");
                    }
                    break;
                case LIVE:
                    page = channels.live(route);
                    break;
                case ATAR:
                    showingAtar = true;
                    page = channels.atar(route);
                    break;
                case LIVE_PLAYER:
                    showingPlayer = true;
                    // Captured before opening so position saves from this player are tied to the
                    // current library epoch.
                    playerScope = library.epoch();
                    page = player.open(route.optJSONObject("channel"), null, true);
                    break;
                case COLLECTION:
                    // A new collection page is built on every render, and links inside it go
                    // through openLink.
                    page = new NativeCollectionPage(this, this::openLink).open(route);
                    break;
                case PLAY:
                    // A trailer plays before release, so it skips the checks below.
                    if (route.optBoolean("trailer") && movie != null) {
                        showingPlayer = true;
                        playerScope = library.epoch();
                        page = player.openTrailer(movie);
                        break;
                    }
                    String wantedEpisode = route.optString("episode");
                    JSONObject playbackEpisode = episode(movie, wantedEpisode);
                    // A missing title, an episode id that is no longer in the catalogue, an
                    // unreleased title or an unplayable target all show the "unavailable" page.
                    if (movie == null || (!wantedEpisode.isEmpty() && playbackEpisode == null)
                            || !NativeTitles.released(movie) || !NativeTitles.playable(playbackEpisode == null ? movie : playbackEpisode)) {
                        page = missing();
                        break;
                    }
                    showingPlayer = true;
                    playerScope = library.epoch();
                    page = player.open(movie, playbackEpisode, false);
                    break;
                default:
                    // Also reached for unknown screen keys, so such routes fall back to the home
                    // page.
                    page = catalogueUi.home(true);
                    // A reused home page still holds the notice from its last render.
                    if (notice != null && notice.getParent() instanceof ViewGroup) {
                        ((ViewGroup) notice.getParent()).removeView(notice);
                    }
                    // The banner goes at the top of the first LinearLayout inside the home
                    // ScrollView, and only while the catalogue is cached.
                    if (cachedCatalogue && page instanceof ScrollView) {
                        View childView = ((ScrollView) page).getChildAt(0);
                        if (childView instanceof LinearLayout) {
                            ((LinearLayout) childView).addView(notice = cachedNotice(), 0);
                        }
                    }
                    break;
            }
        }
        content.setBackgroundColor(BG);
        // Only the home page clips to the rounded outline.
        content.setClipToOutline(HOME.equals(screen));

        // Runs after the player and Atar flags are set, so the header and dock hide for those
        // screens.
        drawBars();
        content.addView(page, new FrameLayout.LayoutParams(MATCH, MATCH));

        // The detail screen has no header, so a close button is laid over the page's top end
        // corner.
        if (DETAIL.equals(screen)) {
            FrameLayout back = iconButton(
                    "close", tr("معلومات بند کړئ", "بستن جزئیات", "Close details"), this::back);
            back.setBackground(tap(0xE0050C12, 0x47FFFFFF, 24));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.END);
            params.topMargin = dp(12);
            params.setMarginEnd(dp(12));
            content.addView(back, params);
        }
        // Board, discussion and Atar pages are not padded; updateDockSpace shrinks the content
        // area for them instead.
        if (!NativeHomeActivity.ATAR.equals(screen) && !hasPinnedContent(screen)) {
            pageScroller = findScroller(page);
            if (pageScroller instanceof ViewGroup) {
                // The padding is saved before dock space is added so it can be put back on the
                // next render, and clipToPadding off lets rows scroll under the dock.
                originalBottomPadding = pageScroller.getPaddingBottom();
                ((ViewGroup) pageScroller).setClipToPadding(false);
            }
        }
        updateDockSpace();
        int scroll = route.optInt("scroll");
        // Posted so the scroll runs after the new page has been laid out and has its height.
        if (scroll > 0) {
            final ScrollView root = scrollView(page);
            if (root != null) root.post(() -> root.scrollTo(0, scroll));
        }
        // Asks for insets again so the padding listener runs for the new tree.
        ViewCompat.requestApplyInsets(shell);
    }

    private View missing() {
        return message(tr("دا پاڼه پیدا نه شوه", "این صفحه پیدا نشد", "This page is unavailable"), false);
    }

    /**
     * Spinner only while a fetch runs and no retry is offered. The downloads button is added on
     * catalogue screens whenever the catalogue is missing or cached, so offline users still have
     * somewhere to go.
     */
    private View message(String text, boolean retry) {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setPadding(dp(24), dp(24), dp(24), dp(24));
        if (fetching && !retry) {
            ProgressBar progress = new ProgressBar(this);
            progress.setIndeterminateTintList(ColorStateList.valueOf(GOLD));
            page.addView(progress, dp(32), dp(32));
        }
        TextView label = label(text, 17, FG);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, dp(12), 0, dp(12));
        page.addView(label);
        if (retry) page.addView(connectionButton(false));
        if (needsCatalogue(screen()) && (catalog == null || cachedCatalogue)) {
            page.addView(connectionButton(true));
        }
        return page;
    }

    /**
     * true builds a gold "Open Downloads" button; false builds a "Try again" button that starts
     * another catalogue fetch.
     */
    private Button connectionButton(boolean downloads) {
        Button action = new Button(this);
        action.setAllCaps(false);
        action.setMinimumHeight(dp(48));
        action.setTextSize(15);
        action.setText(downloads
                ? tr("ډاونلوډونه پرانیزئ", "باز کردن دانلودها", "Open Downloads")
                : tr("بیا هڅه وکړئ", "تلاش دوباره", "Try again"));
        NativeStyle.type(action, true);
        action.setTextColor(downloads ? BG : FG);
        action.setBackgroundTintList(ColorStateList.valueOf(downloads ? GOLD : BG));
        action.setOnClickListener(view -> {
            if (downloads) openDownloads(null, null);
            else loadCatalogue();
        });
        return action;
    }

    /**
     * While a fetch runs the banner reads "updating" and offers only downloads; once it ends it
     * reads "offline" and adds a retry button.
     */
    private View cachedNotice() {
        LinearLayout notice = new LinearLayout(this);
        notice.setOrientation(LinearLayout.VERTICAL);
        notice.setPadding(dp(16), dp(10), dp(16), dp(10));
        notice.addView(label(fetching
                ? tr("خوندي کتلاګ · تازه کېږي…", "فهرست ذخیره‌شده · در حال به‌روزرسانی…",
                "Saved catalogue · updating…")
                : tr("خوندي کتلاګ · آفلاین", "فهرست ذخیره‌شده · آفلاین",
                "Saved catalogue · offline"), 15, FG));
        LinearLayout actions = new LinearLayout(this);
        actions.addView(connectionButton(true),
                new LinearLayout.LayoutParams(0, WRAP, 1));
        if (!fetching) {
            actions.addView(connectionButton(false),
                    new LinearLayout.LayoutParams(0, WRAP, 1));
        }
        notice.addView(actions);
        return notice;
    }

    private TextView label(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        NativeStyle.type(view, false);
        return view;
    }

    /**
     * Depth-first search for the first list or scroll view, which receives the dock padding.
     */
    private View findScroller(View view) {
        if (view instanceof AbsListView || view instanceof ScrollView) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = findScroller(group.getChildAt(i));
                if (child != null) return child;
            }
        }
        return null;
    }

    private boolean hasPinnedContent(String screen) {
        // These pages manage their own bottom-anchored layout, so the content area is shortened
        // above the dock instead of being padded.
        return BOARD.equals(screen) || DISCUSS.equals(screen);
    }

    /**
     * A stroke of 0 also gives a border width of 0, so borderless buttons draw no outline.
     */
    private RippleDrawable tap(int fill, int stroke, int radius) {
        return new RippleDrawable(ColorStateList.valueOf(0x28E8C67F),
                NativeStyle.surface(fill, stroke, dp(radius), stroke == 0 ? 0 : dp(1)), null);
    }

    private FrameLayout iconButton(String icon, String label, Runnable action) {
        FrameLayout button = new FrameLayout(this);
        button.setContentDescription(label);
        button.setFocusable(true);
        // The downloads icon gets a gold fill and border; every other icon is transparent with no
        // border.
        boolean gold = "download".equals(icon);
        button.setBackground(tap(gold ? 0xFF322C22 : 0x00151C22, gold ? 0x4FE7C786 : 0, 16));
        View glyph;
        // For an owner the account icon shows the brand mark; the bell uses a drawable, and all
        // other icons draw through NativeNavIcon.
        if ("account".equals(icon) && viewerIsOwner) {
            ImageView brand = new ImageView(this);
            glyph = brand;
            NativeStyle.brandMark(brand);
        } else if ("bell".equals(icon)) {
            ImageView indicator = new ImageView(this);
            glyph = indicator;
            indicator.setImageResource(R.drawable.community_bell);
        } else {
            glyph = new NativeNavIcon(this, icon, gold ? 0xFFF0D39A : 0xFFE0E1DA);
        }
        button.addView(glyph, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Rebuilds the header and dock from scratch for the current screen and configuration. The
     * indicator references are cleared first, because updateReplyIndicators writes into whichever
     * views exist.
     */
    private void drawBars() {
        String screen = screen();
        boolean atar = ATAR.equals(screen);
        Configuration config = getResources().getConfiguration();
        // wide means landscape with at most 500dp of height; on Atar that moves the dock to a side
        // layout, and the header uses tighter padding.
        boolean wide = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                && config.screenHeightDp <= 500;
        boolean sideDock = atar && wide;
        headerBell = null;
        headerUnread = null;
        communityTab = null;
        tabUnread = null;
        header.removeAllViews();
        dock.removeAllViews();
        header.setVisibility(showingPlayer || atar || DETAIL.equals(screen) ? View.GONE : View.VISIBLE);
        // The dock space is updated before the early return, so on player and detail screens the
        // dock is still hidden.
        dockAllowed = !showingPlayer && !sideDock && !DETAIL.equals(screen);
        updateDockSpace();
        if (showingPlayer || DETAIL.equals(screen)) return;
        if (!atar) {
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setBaselineAligned(false);
            header.setLayoutDirection(shell.getLayoutDirection());
            LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) header.getLayoutParams();
            headerParams.setMargins(0, 0, 0, 0);
            header.setLayoutParams(headerParams);
            header.setPaddingRelative(dp(14), dp(wide ? 1 : 5), dp(8), dp(wide ? 1 : 5));
            header.setMinimumHeight(dp(wide ? 50 : 60));
            header.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { 0xFF111B20, 0xFF0D151A }));

            // A back button is shown only on non-tab screens deeper than the root, because tabs
            // are reached through the dock.
            if (history.size() > 1 && !isTab(screen)) {
                FrameLayout back = iconButton("back", tr("شاته", "بازگشت", "Back"), this::back);
                back.setLayoutDirection(isRtl()
                        ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
                header.addView(back, dp(48), dp(48));
            }

            // Weight 1 gives the brand all header width left after the buttons; its onMeasure
            // shortens the wordmark to fit.
            header.addView(brandButton(), new LinearLayout.LayoutParams(
                    0, dp(48), 1));
            if (BOARD.equals(screen) && setting("communityEnabled", true)) {
                addHeader("browse", tabLabel(BROWSE), this::openBrowse);
                addLocale();
                addHeader("account", tr("حساب", "حساب", "Account"), this::openAccount);
                addHeader("bell", noticeLabel(), community::openInbox);
            } else if (LIVE.equals(screen)) {
                // At 400dp or wider with a font scale below 1.35, text links are used; otherwise a
                // single icon opens a picker. addLocale uses the same rule.
                if (config.screenWidthDp >= 400 && config.fontScale < 1.35f) {
                    addAudioLink("پښتو", "ps");
                    addAudioLink("دری", "fa-AF");
                } else {
                    addHeader("audio", audioLanguageLabel(), () ->
                            new AlertDialog.Builder(this)
                                    .setItems(new String[] { "پښتو", "دری" }, (dialog, index) -> {
                                        catalogueUi.selectAudioLanguage(index == 0 ? "ps" : "fa-AF");
                                        openFilteredBrowse();
                                    }).show());
                }
                addHeader("account", tr("حساب", "حساب", "Account"), this::openAccount);
                addLocale();
            } else {
                if (HOME.equals(screen) && inboxEnabled()) {
                    addHeader("bell", noticeLabel(), () -> push(put(route(BOARD), "inbox", true)));
                }
                addHeader("search", tr("لټون", "جستجو", "Search"), this::openSearch);
                addHeader("download", tr("ډاونلوډونه", "دانلودها", "Downloads"),
                        () -> downloads.showProgress(locale));
                addHeader("account", tr("حساب", "حساب", "Account"), this::openAccount);
            }
        }

        FrameLayout.LayoutParams dockParams = (FrameLayout.LayoutParams) dock.getLayoutParams();
        // The dock spans the screen width less 10dp on each side, capped at 608dp. At density 2
        // and 360dp: 720 − 40 = 680 px, under the 1216 px cap. At 800dp: 1600 − 40 = 1560 px,
        // capped to 1216. The max with dp(1) keeps the width positive.
        int margin = dp(10), dockWidth = Math.min(dp(608), Math.max(dp(1), dp(config.screenWidthDp) - margin * 2));
        dockParams.width = dockWidth;
        dockParams.setMargins(margin, 0, margin, dp(8));
        dock.setLayoutParams(dockParams);
        dock.setPadding(dp(4), dp(4), dp(4), dp(4));
        dock.setElevation(dp(9));
        dock.setBackground(NativeStyle.surface(0xFF111A1E, 0x48CEAE71, dp(22), dp(1)));
        String[] tabs = { HOME, BROWSE, ATAR, SAVED, BOARD };
        for (String item : tabs) {
            // Settings can hide My List and Community, and the remaining cells share the width
            // equally.
            if (SAVED.equals(item) && !setting("showMyList", true)) continue;
            if (BOARD.equals(item) && !setting("communityEnabled", true)) continue;
            String label = tabLabel(item);
            boolean selected = item.equals(screen);
            LinearLayout button = new LinearLayout(this);
            button.setOrientation(sideDock ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            button.setGravity(Gravity.CENTER);
            button.setContentDescription(label);
            button.setSelected(selected);
            button.setFocusable(true);
            button.setBackground(tap(
                    selected ? 0xFF302C24 : 0, selected ? 0x45E8C67F : 0, 15));
            int color = selected ? 0xFFFFDF9B : 0xFFB9C3C6;
            NativeNavIcon glyph = new NativeNavIcon(this, item, color);
            // Only the Community tab gets the unread dot, placed at the top end of a stack around
            // its icon.
            if (BOARD.equals(item)) {
                communityTab = button;
                FrameLayout stack = new FrameLayout(this);
                button.addView(stack, dp(34), dp(21));
                stack.addView(glyph, new FrameLayout.LayoutParams(dp(21), dp(21), Gravity.CENTER));
                tabUnread = new View(this);
                tabUnread.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                tabUnread.setBackground(NativeStyle.surface(
                        GOLD, BG, dp(5), dp(1)));
                stack.addView(tabUnread, new FrameLayout.LayoutParams(
                        dp(9), dp(9), Gravity.TOP | Gravity.END));
            } else {
                if (ATAR.equals(item)) button.addView(glyph, dp(24), dp(24));
                else button.addView(glyph, dp(21), dp(21));
            }
            TextView text = label(label, 13, color);
            NativeStyle.type(text, selected);
            text.setMaxLines(2);
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setGravity(Gravity.CENTER);
            text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams text_params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (sideDock) {
                text_params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                text_params.setMarginStart(dp(5));
            } else {
                text_params.topMargin = dp(2);
            }
            button.addView(text, text_params);
            LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Every cell after the first gets a small start margin as a gap.
            if (dock.getChildCount() > 0) cell.setMarginStart(dp(2));
            button.setMinimumHeight(dp(sideDock ? 48 : 54));
            button.setOnClickListener(view -> selectTab(item));
            dock.addView(button, cell);
        }
        // Puts the current unread state onto the freshly built bell and tab views.
        updateReplyIndicators();
    }

    private LinearLayout brandButton() {
        TextView wordmark = label("YAMA WATCH", 13, 0xFFF3D9A1);
        wordmark.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        wordmark.setSingleLine(true);
        wordmark.setLetterSpacing(0.085f);
        wordmark.setPadding(dp(6), 0, 0, 0);
        wordmark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        ImageView mark = new ImageView(this);
        NativeStyle.brandMark(mark);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout brand = new LinearLayout(this) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // Measures the space left after the 35dp mark and an 8dp allowance. The full
                // wordmark is used when it fits, otherwise the short form. The short form is
                // hidden if even it does not fit; the full form, of length 10, only appears when
                // it already fits.
                int available = View.MeasureSpec.getSize(widthSpec) - dp(35 + 8);
                String value = available >= Layout.getDesiredWidth("YAMA WATCH", wordmark.getPaint())
                        ? "YAMA WATCH" : "YAMA";
                if (!value.contentEquals(wordmark.getText())) wordmark.setText(value);
                boolean visible = value.length() == 10 || available >= Layout.getDesiredWidth(value, wordmark.getPaint());
                wordmark.setVisibility(visible ? View.VISIBLE : View.GONE);
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        // Keep the wordmark LTR even in RTL locales; the rest of the header follows the locale.
        brand.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // Align the brand to the reading-side edge.
        brand.setGravity((isRtl() ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        brand.setFocusable(true);
        // The description pairs the brand with the Home label, since tapping it selects the Home
        // tab.
        brand.setContentDescription("Yama Watch · " + tabLabel(HOME));
        brand.setOnClickListener(view -> selectTab(HOME));
        brand.addView(mark, dp(35), dp(35));
        brand.addView(wordmark, new LinearLayout.LayoutParams(WRAP, WRAP));
        return brand;
    }

    private boolean inboxEnabled() {
        // Inbox features are off during maintenance, and also when both the community and comments
        // are off.
        return !setting("maintenanceMode", false)
                && (setting("communityEnabled", true) || setting("commentsEnabled", true));
    }

    private String noticeLabel() {
        return tr("خبرتیاوې", "اعلان‌ها", "Notifications");
    }

    /**
     * Syncs the bell badge and the Community tab dot with communityUnread. Counts above 99 are
     * shown as a localized "99+"; 150 unread gives "99+". The bell stays visible on the board even
     * with nothing unread.
     */
    private void updateReplyIndicators() {
        if (headerBell == null && communityTab == null) return;
        boolean visible = communityUnread > 0 && inboxEnabled();
        String amount = NumberFormat.getIntegerInstance(
                Locale.forLanguageTag(language())).format(communityUnread);
        String details = visible
                ? " · " + amount + " " + tr("نالوستي", "خوانده‌نشده", "unread") : "";
        if (headerBell != null) {
            headerBell.setVisibility(
                    visible || BOARD.equals(screen()) ? View.VISIBLE : View.GONE);
            headerBell.setContentDescription(noticeLabel() + details);
            headerUnread.setText(communityUnread > 99
                    ? NumberFormat.getIntegerInstance(
                    Locale.forLanguageTag(language())).format(99) + "+"
                    : amount);
            headerUnread.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (communityTab != null) {
            communityTab.setContentDescription(tabLabel(BOARD) + details);
            tabUnread.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Decides whether the dock shows, and reserves its height plus bottom margin either as a
     * content bottom margin on pinned screens or as extra scroller padding elsewhere. At density 2
     * with a 124 px dock: max(108, 124) + 16 = 140 px, and scrolling pages get their own padding +
     * 8 + 140. The early return covers calls that can arrive before the stack is filled.
     */
    private void updateDockSpace() {
        if (history.isEmpty()) return;
        boolean visible = dockAllowed && !keyboardVisible;
        dock.setVisibility(visible ? View.VISIBLE : View.GONE);
        boolean pinned = hasPinnedContent(screen()) || NativeHomeActivity.ATAR.equals(screen());
        FrameLayout.LayoutParams dockParams = (FrameLayout.LayoutParams) dock.getLayoutParams();
        int dockSpace = visible ? Math.max(dp(54), dock.getHeight()) + dockParams.bottomMargin : 0;
        FrameLayout.LayoutParams container = (FrameLayout.LayoutParams) content.getLayoutParams();
        int contentMargin = pinned ? dockSpace : 0;
        // Layout params are reassigned only on a real change, so a dock resize does not cause
        // needless relayouts.
        if (container.bottomMargin != contentMargin) {
            container.bottomMargin = contentMargin;
            content.setLayoutParams(container);
        }
        if (pageScroller != null) {
            int padding = originalBottomPadding + (visible && !pinned
                    ? dp(4) + dockSpace : 0);
            if (pageScroller.getPaddingBottom() != padding) {
                pageScroller.setPadding(pageScroller.getPaddingLeft(), pageScroller.getPaddingTop(),
                        pageScroller.getPaddingRight(), padding);
            }
        }
    }

    private void addAudioLink(String text, String language) {
        String description = audioLanguageLabel() + " · " + text;
        addHeaderText(text, description, () -> {
            catalogueUi.selectAudioLanguage(language);
            openFilteredBrowse();
        });
    }

    private void addLocale() {
        String[] labels = { "پښتو", "دری", "English" };
        String[] codes = { "ps", "fa-AF", "en" };
        String description = tr("د اپ ژبه", "زبان برنامه", "Interface language");
        // Maps the current locale to its index in labels and codes; any value other than "en" or
        // "fa-AF" selects Pashto.
        int current = "en".equals(locale) ? 2 : "fa-AF".equals(locale) ? 1 : 0;
        Runnable choose = () -> new AlertDialog.Builder(this)
                .setTitle(description)
                .setSingleChoiceItems(labels, current, (dialog, which) -> {
                    // The dialog closes before setLanguage rebuilds the page.
                    dialog.dismiss();
                    setLanguage(codes[which]);
                }).show();
        Configuration config = getResources().getConfiguration();
        if (config.screenWidthDp >= 400 && config.fontScale < 1.35f) {
            addHeaderText(labels[current] + " ▾", description, choose);
        } else {
            addHeader("language", description + " · " + labels[current], choose);
        }
    }

    /**
     * A text button with a 48dp minimum size for touch, whose text direction follows its first
     * strong character so Pashto, Dari and English labels read correctly.
     */
    private void addHeaderText(String value, String description, Runnable action) {
        TextView button = label(value, 14, FG);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        button.setContentDescription(description);
        button.setFocusable(true);
        button.setBackground(tap(0xFF142229, 0x33D6BD80, 10));
        button.setPadding(dp(7), 0, dp(7), 0);
        button.setMinimumWidth(dp(48));
        button.setMinimumHeight(dp(48));
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(dp(3));
        header.addView(button, params);
    }

    private void addHeader(String icon, String label, Runnable action) {
        FrameLayout button = iconButton(icon, label, action);
        // The bell gets a counter badge, and both views are kept in fields so
        // updateReplyIndicators can change them later.
        if ("bell".equals(icon)) {
            headerBell = button;
            headerUnread = label("", 11, BG);
            headerUnread.setGravity(Gravity.CENTER);
            headerUnread.setSingleLine(true);
            headerUnread.setMinimumWidth(dp(18));
            headerUnread.setMinimumHeight(dp(18));
            headerUnread.setPadding(dp(3), 0, dp(3), 0);
            headerUnread.setBackground(NativeStyle.surface(GOLD, BG, dp(10), dp(1)));
            headerUnread.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            FrameLayout.LayoutParams counter = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.END);
            counter.topMargin = dp(1);
            counter.setMarginEnd(dp(1));
            button.addView(headerUnread, counter);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(48), dp(48));
        int width = getResources().getConfiguration().screenWidthDp;
        // Screens narrower than 368dp get 2dp gaps instead of 6dp between header buttons.
        params.setMarginStart(dp(width < 368 ? 2 : 6));
        header.addView(button, params);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Returns before onCreate has built the views and the stack.
        if (shell == null || history.isEmpty()) return;
        // updateFrom returns the changed bits and also brings the stored copy up to date for the
        // next call.
        int changes = layoutConfiguration.updateFrom(newConfig);
        // Size, orientation, density and font scale changes rebuild the catalogue pages.
        int relevantChanges = ActivityInfo.CONFIG_FONT_SCALE
                | ActivityInfo.CONFIG_DENSITY
                | ActivityInfo.CONFIG_SCREEN_SIZE
                | ActivityInfo.CONFIG_ORIENTATION;
        String screen = screen();
        boolean gridChanged = (changes & relevantChanges) != 0
                && (HOME.equals(screen) || BROWSE.equals(screen)
                || SAVED.equals(screen) || DETAIL.equals(screen));
        // A full rebuild would drop the browse field's focus and caret, so both are read first and
        // put back on the new field. The caret is clamped to the new text length.
        if (gridChanged) {
            EditText focusedField = content.findViewById(R.id.native_browse_query);
            boolean focused = focusedField != null && focusedField.hasFocus();
            int query = focused ? focusedField.getSelectionEnd() : 0;
            remember();
            render();
            EditText freshField = content.findViewById(R.id.native_browse_query);
            if (focused && freshField != null) {
                freshField.requestFocus();
                freshField.setSelection(Math.max(0, Math.min(query, freshField.length())));
            }
        } else {
            // Other screens only need the header and dock redrawn for the new size.
            drawBars();
        }
    }

    private boolean isTab(String screen) {
        return HOME.equals(screen) || BROWSE.equals(screen)
                || ATAR.equals(screen) || SAVED.equals(screen)
                || BOARD.equals(screen);
    }

    private String tabLabel(String screen) {
        switch (screen) {
            case HOME: return tr("کور", "خانه", "Home");
            case BROWSE: return tr("کتلاګ", "فهرست", "Browse");
            case ATAR: return tr("آتر", "آتر", "Ātar");
            case SAVED: return tr("زما لېست", "فهرستم", "My List");
            // BOARD and any other key fall through to the Community label.
            default: return tr("ټولنه", "گفتگو", "Community");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the latest Intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Handles three kinds of Intent: a downloads flag, the custom download scheme, and internal
     * web links. Anything else is ignored.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        if (intent.getBooleanExtra("showDownloads", false)) {
            // The flag is removed after use, so a later pass over this Intent does not reopen
            // downloads.
            intent.removeExtra("showDownloads");
            downloads.showProgress(locale);
            return;
        }
        Uri uri = intent.getData();
        if (uri == null) return;
        // Download links must carry a valid kind and id; their locale goes through
        // DownloadPolicy.locale before use.
        if ("yama-watch".equals(uri.getScheme()) && "download".equals(uri.getHost())) {
            String kind = uri.getQueryParameter("kind");
            String id = uri.getQueryParameter("id");
            if (DownloadPolicy.validReference(kind, id)) {
                downloads.prepare(kind, id, DownloadPolicy.locale(
                        uri.getQueryParameter("locale")));
            }
            return;
        }
        // Web links must have a trusted https origin and be internal URLs; anything else is
        // ignored.
        if (!DownloadPolicy.trustedOrigin("https://" + uri.getHost())
                || !UrlPolicy.isInternal(uri.toString())) return;
        List<String> segments = uri.getPathSegments();
        // Only title paths with a slug need the catalogue to resolve.
        boolean needsCatalogue = segments.size() > 1
                && ("movies".equals(segments.get(0))
                || "series".equals(segments.get(0)));
        // The link opens now when there is a live catalogue, a cached one with no fetch running,
        // or no need for one. Otherwise it waits in pendingLink for the fetch to finish.
        if ((catalog != null && (!cachedCatalogue || !fetching)) || !needsCatalogue) {
            pendingLink = null;
            openLink(uri);
        } else {
            pendingLink = uri;
            if (!fetching) loadCatalogue();
        }
    }

    /**
     * Turns an internal URL into navigation. A bare path with a fragment selects a tab or search.
     * Title paths open details and may also play or open comments. Known sections map to screens,
     * and anything unknown is handed to openProvider.
     */
    private void openLink(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            String fragment = uri.getFragment();
            if ("search".equals(fragment)) {
                tab(HOME);
                openSearch();
            } else {
                // "my-list" selects Saved and "browse" selects Browse; any other fragment, or
                // none, selects Home.
                tab("my-list".equals(fragment) ? SAVED : "browse".equals(fragment) ? BROWSE : HOME);
            }
            return;
        }
        String kind = segments.get(0);
        if (("movies".equals(kind) || "series".equals(kind)) && segments.size() >= 2) {
            String value = segments.get(1);
            JSONObject movie = find(value);
            JSONObject episode = null;
            // A four-segment path is matched against each episode's numbers:
            // "season-2"/"episode-5" matches seasonNumber 2 and episodeNumber 5. When several
            // match, the last one is used.
            if (movie != null && segments.size() >= 4) {
                for (JSONObject item : NativeTitles.items(movie.optJSONArray("episodes"))) {
                    if (("season-" + item.optInt("seasonNumber")).equals(segments.get(2))
                            && ("episode-" + item.optInt("episodeNumber")).equals(segments.get(3))) {
                        episode = item;
                    }
                }
            }
            // If the path kind disagrees with the title type, the segment count is neither 2 nor
            // 4, or a 4-segment path found no episode, the URL is opened externally instead.
            if (movie != null && (NativeTitles.series(movie) != "series".equals(kind)
                    || (segments.size() != 2 && (segments.size() != 4 || episode == null)))) {
                openProvider(uri.toString());
                return;
            }
            if (episode != null) catalogueUi.selectEpisode(value, episode, movie);
            JSONObject destination = put(route(DETAIL), "slug", value);
            String audio = NativeSources.audioCode(uri.getQueryParameter("audio"));
            // Only codes shaped like "ps" or "fa-AF" are stored as the title's audio.
            if (audio.matches("[a-z]{2,3}(-[A-Z]{2})?")) put(destination, "audio", audio);
            if (episode != null) put(destination, "episode", episode.optString("id"));
            // Unknown slugs still push a detail route, which renders the "unavailable" page;
            // playback and comments are then skipped.
            push(destination);
            if (movie == null) return;
            // Play runs after the detail push, so back from the player returns to the detail page.
            if ("1".equals(uri.getQueryParameter("play"))
                    && (segments.size() < 4 || episode != null)) {
                play(movie, episode);
            }
            long postId = discussionPostId(uri);
            if (postId > 0) openDiscussionNotice(null, value, postId, 0);
            return;
        }
        // A title path without a slug opens Browse filtered to series or films.
        if ("movies".equals(kind) || "series".equals(kind)) {
            catalogueUi.selectBrowseType("series".equals(kind));
            openFilteredBrowse();
        } else if ("atar".equals(kind) || "shorts".equals(kind)) {
            // Missing query parameters are null, and put removes such keys, so the route carries
            // only the values present.
            JSONObject destination = put(route(ATAR), "slug", uri.getQueryParameter("title"));
            put(destination, "sceneId", uri.getQueryParameter("scene"));
            if ("1".equals(uri.getQueryParameter("comments"))) {
                put(destination, "openComments", true);
            }
            push(destination);
        } else if ("live-tv".equals(kind)) {
            push(put(route(LIVE), "channelId", uri.getQueryParameter("channel")));
        } else if ("account".equals(kind)) {
            if (segments.size() > 1) openProvider(uri.toString());
            else openAccount();
        } else if ("community".equals(kind)) {
            String room = uri.getQueryParameter("room");
            // Any room other than the two named ones becomes "general".
            if (!"ideas".equals(room) && !"requests".equals(room)) room = "general";
            JSONObject destination = put(route(BOARD), "room", room);
            put(destination, "post", discussionPostId(uri));
            put(destination, "inbox", "1".equals(uri.getQueryParameter("replies")));
            push(destination);
        } else if ("dari".equals(kind) || "pashto".equals(kind)) {
            catalogueUi.selectAudioLanguage("dari".equals(kind) ? "fa-AF" : "ps");
            openFilteredBrowse();
        } else if ("collections".equals(kind)) {
            openCollection(uri.toString());
        } else if ("android".equals(kind)) {
            downloads.showProgress(locale);
        } else {
            openProvider(uri.toString());
        }
    }

    /**
     * Already on Browse, it clears the text query and re-renders. Otherwise it forgets the saved
     * Browse route so the tab opens fresh with the new filter.
     */
    void openFilteredBrowse() {
        if (BROWSE.equals(screen())) {
            here().remove("query");
            dismissSearch();
            hideKeyboard();
            render();
        } else {
            tabPositions.remove(BROWSE);
            tab(BROWSE);
        }
    }

    /**
     * Reads the post id from the "post" query, or from a "discussion-post-" fragment. Returns 0
     * unless it is 1–16 digits without a leading zero and at most 9007199254740991. For example
     * "#discussion-post-42" gives 42 and "0042" gives 0.
     */
    private static long discussionPostId(Uri uri) {
        String value = uri.getQueryParameter("post");
        if (value == null && uri.getFragment() != null
                && uri.getFragment().startsWith("discussion-post-")) {
            value = uri.getFragment().substring("discussion-post-".length());
        }
        if (value == null || !value.matches("[1-9][0-9]{0,15}")) return 0;
        long id = Long.parseLong(value);
        return id <= 9007199254740991L ? id : 0;
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // An open dialog's live state wins over a parked search.
        JSONObject dialogState = searchDialog == null
                ? pendingSearch : searchDialog.snapshot();
        if (dialogState != null) state.putString("search", dialogState.toString());
        // Captures the current page into its route before history is serialized.
        remember();
        state.putBundle("nativeCatalogUi", catalogueUi.saveState());
        super.onSaveInstanceState(state);
        state.putString("history", new JSONArray(history).toString());
        state.putString("tabPositions", tabPositions.toString());
        if (pendingLink != null) state.putString("link", pendingLink.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Session answers and library changes may re-render only while started is true.
        started = true;
        library.setForeground(true);
        if (community != null) community.resume();
        channels.resume();
        if (showingPlayer) player.resumeSurface();
        if (network == null) return;
        // The session is checked again when it has never been confirmed, or when more than 15
        // seconds have passed since the last answer.
        if (!viewerConfirmed || SystemClock.elapsedRealtime() - checkedSession > 15000) {
            fetchSession();
        }
    }

    @Override
    protected void onPause() {
        // Cleared first, so refreshLibraryScreen stops rebuilding pages while paused.
        started = false;
        library.setForeground(false);
        community.stop();
        channels.pause();
        // Keep playing while in picture-in-picture.
        if (showingPlayer && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || !isInPictureInPictureMode())) player.pause();
        super.onPause();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Picture-in-picture is entered only on Android 8.0 or later, while a player is playing
        // and the device supports the feature. Exceptions from the request are ignored, so leaving
        // the app never crashes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && showingPlayer
                && player.isPlaying()
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            try {
                enterPictureInPictureMode(new PictureInPictureParams.Builder()
                        .setAspectRatio(new Rational(16, 9))
                        .build());
            } catch (IllegalStateException | IllegalArgumentException ignored) {
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPictureInPicture, Configuration config) {
        super.onPictureInPictureModeChanged(inPictureInPicture, config);
        // Lets the player adapt its controls to picture-in-picture mode.
        if (showingPlayer) player.pipMode(inPictureInPicture);
    }

    @Override
    protected void onDestroy() {
        // Closes the search dialog and stops playback, channels and community before releasing the
        // library, downloads and network.
        dismissSearch();
        player.stop();
        channels.stop();
        community.stop();
        library.close();
        downloads.close();
        network.close();
        super.onDestroy();
    }
}
