/*
 * Shows a full-screen search dialog over the host's movie catalogue and reports the chosen title
 * back to the host. open builds the views, restores a saved state (query, scroll position,
 * keyboard), and indexes the catalogue into Entry objects on a single worker thread. Once indexing
 * is done, each text change runs filter, which searches inline or on the worker and drops stale
 * background results by comparing queryGeneration. showResults publishes the list into shown,
 * which the Results adapter and ResultRow views read. Dismissal bumps the generation, shuts down
 * the worker and calls host.searchClosed; snapshot reads views that open creates, so it needs open
 * first.
 */
package watch.yama.app;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeSearchDialog {
  /**
   * Catalogues with more than INLINE_QUERY_LIMIT (64) entries are searched on the worker for a
   * non-empty query; smaller ones are searched on the UI thread.
   */
  private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT,
      WRAP = ViewGroup.LayoutParams.WRAP_CONTENT, GOLD = 0xffe6c682, PAPER = 0xfff8f2e7,
      MUTED = 0xffb7c0c5, RULE = 0xff44443a, INLINE_QUERY_LIMIT = 64;

  private final NativeHomeActivity host;
  private final Dialog dialog;
  /**
   * A single thread means the indexing task always runs before any filter task submitted later;
   * dismissal shuts it down with interrupts.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Results adapter = new Results();
  private EditText input;
  private TextView status, emptyDescription;
  private Button clear;
  private ListView list;
  private LinearLayout empty;
  /**
   * all holds every indexed entry and shown holds the rows the adapter displays; both start empty,
   * so the list reports zero rows until indexing finishes.
   */
  private List<Entry> all = Collections.emptyList(), shown = Collections.emptyList();
  private Future<?> pendingFilter;
  /**
   * Incremented by every filter call and by dismissal; a background search only publishes if the
   * generation it captured is still current.
   */
  private int queryGeneration;
  /**
   * indexed stays false until the worker's catalogue pass is published; focusResults remembers a
   * request to focus the list that arrived before results were ready.
   */
  private boolean indexed, focusResults;
  /**
   * Saved state from open, applied once by the next showResults to restore scroll and focus; any
   * edit to the query clears it.
   */
  private JSONObject restoration;

  NativeSearchDialog(NativeHomeActivity host) {
    this.host = host;
    dialog = new Dialog(host, android.R.style.Theme_Material_Dialog_NoActionBar);
  }

  void dismiss() {
    dialog.dismiss();
  }

  JSONObject snapshot() {
    JSONObject state = new JSONObject();
    // With no laid-out child (list empty or not yet drawn) the restoration values are carried
    // forward, so a snapshot taken before they were applied keeps the earlier position; for
    // example first 12 and offset -30 survive unchanged.
    View first = list.getChildAt(0);
    WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(input);
    try {
      state.put("query", input.getText().toString());
      state.put("first", first == null && restoration != null ? restoration.optInt("first") : list.getFirstVisiblePosition());
      // The offset is measured from inside the list padding, which is what setSelectionFromTop
      // expects when the state is restored.
      state.put("offset", first == null ? (restoration == null ? 0 : restoration.optInt("offset")) : first.getTop() - list.getPaddingTop());
      state.put("keyboard", insets != null && insets.isVisible(WindowInsetsCompat.Type.ime()));
    } catch (JSONException impossible) {
      throw new AssertionError(impossible);
    }
    return state;
  }

  void open(JSONObject state) {
    restoration = state;
    FrameLayout screen = new FrameLayout(host) {
      // Sizes the panel inside the viewport with an 8dp margin below 700dp screen width and 24dp
      // otherwise, capped at 940dp by 780dp; a 400dp-wide phone gets a 384dp panel, and the max
      // with zero guards tiny windows.
      @Override protected void onMeasure(int width, int height) {
        int viewportWidth = MeasureSpec.getSize(width), viewportHeight = MeasureSpec.getSize(height);
        View panel = getChildAt(0);
        if (panel != null) {
          FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) panel.getLayoutParams();
          int margin = dp(host.getResources().getConfiguration().screenWidthDp < 700 ? 8 : 24);
          p.width = Math.max(0, Math.min(viewportWidth - margin * 2, dp(940)));
          p.height = Math.max(0, Math.min(viewportHeight - margin * 2, dp(780)));
        }
        super.onMeasure(width, height);
      }
    };
    // Taps on the dim area outside the panel close the dialog; the clickable panel consumes its
    // own taps so they never reach this listener.
    screen.setOnClickListener(v -> dialog.dismiss());
    LinearLayout panel = new LinearLayout(host);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setClickable(true);
    panel.setLayoutDirection(host.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    int pad = dp(host.getResources().getConfiguration().screenWidthDp < 700 ? 16 : 28);
    panel.setPadding(pad, pad, pad, pad);
    GradientDrawable backdrop = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {0xff10212a, 0xff08141b});
    backdrop.setCornerRadius(dp(20));
    backdrop.setStroke(dp(1), 0xff514b3c);
    panel.setBackground(backdrop);
    screen.addView(panel, new FrameLayout.LayoutParams(MATCH, MATCH, Gravity.CENTER));

    LinearLayout head = row();
    panel.addView(head);
    TextView title = label(tr("لټون", "جستجو", "Search"), 26, PAPER, true);
    // Accessibility headings exist only from API 28.
    if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
    grow(head, title);
    FrameLayout close = new FrameLayout(host);
    close.setBackground(ripple(0xff1a282e, RULE, 28));
    close.setContentDescription(tr("لټون بند کړئ", "جستجو را ببندید", "Close search"));
    close.setOnClickListener(v -> dialog.dismiss());
    close.setFocusable(true);
    close.addView(new NativeNavIcon(host, "close", PAPER), new FrameLayout.LayoutParams(dp(21), dp(21), Gravity.CENTER));
    head.addView(close, dp(48), dp(48));

    LinearLayout field = row();
    field.setMinimumHeight(dp(54));
    field.setPaddingRelative(dp(14), 0, dp(12), 0);
    append(panel, field, 14);
    field.addView(new NativeNavIcon(host, "search", GOLD), dp(20), dp(20));
    input = new EditText(host);
    input.setSingleLine(true);
    input.setTextSize(16);
    input.setTextColor(PAPER);
    input.setHintTextColor(MUTED);
    input.setInputType(InputType.TYPE_CLASS_TEXT);
    input.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    input.setBackgroundColor(Color.TRANSPARENT);
    input.setPadding(0, dp(4), 0, dp(4));
    input.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    input.setHint(tr("نوم، ژانر، لوبغاړي یا ډایرکټر", "نام، ژانر، بازیگر یا کارگردان", "Title, genre, cast, or director"));
    input.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
    NativeStyle.type(input, false);
    LinearLayout.LayoutParams entry = new LinearLayout.LayoutParams(0, WRAP, 1);
    input.setMinimumHeight(dp(48));
    entry.setMarginStart(dp(10));
    field.addView(input, entry);
    // The field border turns gold while the input has focus and reverts to the rule colour when
    // focus leaves.
    input.setOnFocusChangeListener((v, focused) -> field.setBackground(
        shape(0xff0a151a, focused ? 0xffba9c62 : RULE, 12)));
    field.setBackground(shape(0xff0a151a, RULE, 12));
    // Tapping anywhere in the field row, including the icon, focuses the input and opens the
    // keyboard.
    field.setOnClickListener(v -> { input.requestFocus(); keyboard(true); });

    LinearLayout summary = row();
    summary.setMinimumHeight(dp(48));
    append(panel, summary, 4);
    status = label(tr("اثرونه چمتو کېږي…", "در حال بارگیری آثار…", "Loading titles…"), 14, MUTED, false);
    // A polite live region lets screen readers announce status changes such as result counts.
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    grow(summary, status);
    clear = new Button(host);
    clear.setAllCaps(false);
    // The minimum width is cleared and then set to 48dp so the button keeps a 48dp touch target
    // whatever the theme minimums are.
    clear.setMinWidth(0);
    clear.setMinimumWidth(0);
    clear.setMinimumHeight(dp(48));
    clear.setMinimumWidth(dp(48));
    clear.setText(tr("پاک کړئ", "پاک کنید", "Clear"));
    clear.setTextColor(GOLD);
    clear.setTextSize(14);
    NativeStyle.type(clear, true);
    clear.setPadding(dp(12), 0, dp(12), 0);
    clear.setBackground(ripple(0xff242a26, 0, 8));
    // Removes the button's default pressed elevation animation.
    clear.setStateListAnimator(null);
    clear.setOnClickListener(v -> {
      input.setText("");
      input.requestFocus();
      keyboard(true);
    });
    summary.addView(clear, WRAP, WRAP);
    // Hidden until filter sees non-blank text.
    clear.setVisibility(View.GONE);

    FrameLayout results = new FrameLayout(host);
    panel.addView(results, new LinearLayout.LayoutParams(MATCH, 0, 1));
    list = new ListView(host);
    list.setVerticalScrollBarEnabled(false);
    list.setDivider(new ColorDrawable(Color.TRANSPARENT));
    list.setDividerHeight(dp(7));
    list.setSelector(shape(0x24e6c682, 0xffb39a69, 11));
    list.setDrawSelectorOnTop(true);
    list.setAdapter(adapter);
    list.setOnItemClickListener((parent, view, position, id) -> {
      // Ignore clicks on rows that no longer show the entry at this position.
      if (!list.isEnabled() || position < 0 || position >= shown.size()
          || !(view instanceof ResultRow)
          || ((ResultRow) view).bound != shown.get(position)) return;
      // The return state forces the keyboard hidden, so coming back restores the scroll position
      // and, in non-touch mode, focus on the list.
      String slug = NativeTitles.text(shown.get(position).movie, "slug");
      if (!slug.isEmpty()) {
        JSONObject returnState = snapshot();
        try { returnState.put("keyboard", false); } catch (JSONException impossible) { throw new AssertionError(impossible); }
        keyboard(false);
        host.openSearchResult(slug, returnState);
      }
    });
    results.addView(list, new FrameLayout.LayoutParams(MATCH, MATCH));
    empty = new LinearLayout(host);
    empty.setOrientation(LinearLayout.VERTICAL);
    empty.setGravity(Gravity.CENTER_HORIZONTAL);
    empty.setPadding(dp(16), dp(24), dp(16), 0);
    empty.addView(new NativeNavIcon(host, "search", GOLD), dp(36), dp(36));
    TextView emptyTitle = label(tr("هېڅ اثر ونه موندل شو", "هیچ اثری یافت نشد", "No titles found"), 22, PAPER, true);
    emptyTitle.setGravity(Gravity.CENTER);
    append(empty, emptyTitle, 10);
    emptyDescription = label("", 15, MUTED, false);
    emptyDescription.setGravity(Gravity.CENTER);
    append(empty, emptyDescription, 6);
    results.addView(empty, new FrameLayout.LayoutParams(MATCH, WRAP));
    empty.setVisibility(View.GONE);

    // The saved query is set before the TextWatcher is attached, so it neither clears restoration
    // nor runs filter; the first filter runs when indexing finishes.
    input.setText(state.optString("query"));
    input.setSelection(input.length());
    input.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start, int before, int after) {}
      @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
        // Editing the query drops the restored position and any pending focus request so new
        // results start at the top.
        restoration = null;
        focusResults = false;
        filter();
      }
      @Override public void afterTextChanged(Editable value) {}
    });
    input.setOnEditorActionListener((view, action, event) -> {
      // IME actions arrive with a null event; hardware Enter arrives as a key event, and only the
      // first ACTION_DOWN triggers, while repeats and ACTION_UP are still consumed.
      boolean enter = event != null
          && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER);
      if (action != EditorInfo.IME_ACTION_SEARCH && !enter) return false;
      if (event == null || (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0))
        moveToResults();
      return true;
    });
    input.setOnKeyListener((view, key, event) -> {
      // D-pad down leaves the field only when there are enabled results to land on; otherwise
      // default key handling continues.
      if (key != KeyEvent.KEYCODE_DPAD_DOWN || event.getAction() != KeyEvent.ACTION_DOWN) return false;
      if (shown.isEmpty() || !list.isEnabled()) return false;
      moveToResults();
      return true;
    });

    dialog.setContentView(screen);
    dialog.setCanceledOnTouchOutside(true);
    // Close the dialog when the host window goes away.
    View anchor = host.getWindow().getDecorView();
    View.OnAttachStateChangeListener lifecycle = new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View view) {}
      @Override public void onViewDetachedFromWindow(View view) { if (dialog.isShowing()) dialog.dismiss(); }
    };
    anchor.addOnAttachStateChangeListener(lifecycle);
    // Bumping the generation makes in-flight UI callbacks drop their results, and shutdownNow
    // interrupts the loops that check the thread's interrupt flag.
    dialog.setOnDismissListener(ignored -> {
      queryGeneration++;
      anchor.removeOnAttachStateChangeListener(lifecycle);
      worker.shutdownNow();
      host.searchClosed(this);
    });
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.setDimAmount(0.75f);
      window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      // The saved keyboard flag, defaulting to true, decides whether the soft keyboard starts
      // visible or hidden; ADJUST_RESIZE shrinks the window so the panel stays above it.
      window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
          | (state.optBoolean("keyboard", true)
              ? android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
              : android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN));
    }
    input.requestFocus();
    try {
      dialog.show();
    } catch (WindowManager.BadTokenException e) {
      anchor.removeOnAttachStateChangeListener(lifecycle);
      worker.shutdownNow();
      host.searchClosed(this);
      return;
    }
    // Set after show so the window fills the screen and onMeasure receives the full viewport.
    if (window != null) window.setLayout(MATCH, MATCH);
    if (state.optBoolean("keyboard", true)) {
      // Posted so the keyboard request runs after the input is attached to the shown window.
      input.post(() -> {
        if (dialog.isShowing()) keyboard(true);
      });
    }
    JSONObject catalogue = host.catalog();
    JSONArray films = catalogue == null ? null : catalogue.optJSONArray("movies");
    // Only movies with a non-empty slug are indexed, so every row can be opened; an interrupted
    // pass returns without publishing, and the UI step is skipped if the dialog has already
    // closed.
    worker.execute(() -> {
      List<Entry> entries = new ArrayList<>();
      for (int i = 0; films != null && i < films.length(); i++) {
        if (Thread.currentThread().isInterrupted()) return;
        JSONObject movie = films.optJSONObject(i);
        if (movie != null && !NativeTitles.text(movie, "slug").isEmpty())
          entries.add(new Entry(movie));
      }
      host.runOnUiThread(() -> {
        if (!dialog.isShowing()) return;
        all = entries;
        indexed = true;
        filter();
      });
    });
  }

  /**
   * Updates the clear button even before indexing, then chooses inline or background search; with
   * 200 entries the query "war" runs on the worker, with 50 it runs inline, and a blank query
   * always shows all entries inline.
   */
  private void filter() {
    String raw = input.getText().toString().trim();
    clear.setVisibility(raw.isEmpty() ? View.GONE : View.VISIBLE);
    if (!indexed) return;
    int generation = ++queryGeneration;
    if (pendingFilter != null) {
      // Cancelling with interrupt stops the previous search, which checks the interrupt flag per
      // entry.
      pendingFilter.cancel(true);
      pendingFilter = null;
    }
    // Large catalogues are searched off the UI thread; stale results are dropped by generation.
    if (!raw.isEmpty() && all.size() > INLINE_QUERY_LIMIT) {
      // The list is disabled while searching, so clicks and D-pad moves on rows from the previous
      // query are ignored.
      list.setEnabled(false);
      list.setVisibility(View.GONE);
      empty.setVisibility(View.GONE);
      status.setText(tr("لټون روان دی…", "در حال جستجو…", "Searching…"));
      pendingFilter = worker.submit(() -> {
        List<Entry> found = matches(raw);
        // An interrupted search posts nothing; the generation check on the UI thread catches
        // searches superseded after finishing.
        if (Thread.currentThread().isInterrupted()) return;
        host.runOnUiThread(() -> {
          if (generation != queryGeneration || !dialog.isShowing()) return;
          pendingFilter = null;
          showResults(raw, found);
        });
      });
      return;
    }
    showResults(raw, raw.isEmpty() ? all : matches(raw));
  }

  /**
   * An entry matches when every space-separated token of the normalized query occurs as a
   * substring of its terms; matches go into four buckets by titleRank (expected 0 to 3) and are
   * returned highest rank first, keeping catalogue order within a bucket. An interrupt yields an
   * empty list, and a query that normalizes to nothing returns all.
   */
  private List<Entry> matches(String raw) {
    String query = NativeTitles.normalize(raw);
    if (query.isEmpty()) return all;
    String[] tokens = query.split(" ");
    List<List<Entry>> ranked = new ArrayList<>(4);
    for (int i = 0; i < 4; i++) ranked.add(new ArrayList<Entry>());
    for (Entry entry : all) {
      if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
      boolean matched = true;
      for (String token : tokens)
        if (!entry.terms.contains(token)) { matched = false; break; }
      if (matched) ranked.get(entry.rank(query)).add(entry);
    }
    List<Entry> found = new ArrayList<>();
    for (int rank = 3; rank >= 0; rank--) found.addAll(ranked.get(rank));
    return found;
  }

  /**
   * Publishes results, updates status and empty text, and restores or resets the scroll;
   * restoration first 40 with 10 results clamps to row 9.
   */
  private void showResults(String raw, List<Entry> results) {
    shown = results;
    list.setEnabled(true);
    int n = shown.size();
    status.setText(raw.isEmpty() ? tr("اثرونه وموموئ", "آثار را پیدا کنید", "Discover titles")
        : number(n) + " " + tr(n == 1 ? "پایله" : "پایلې", "نتیجه", n == 1 ? "result" : "results"));
    NativeStyle.type(status, false);
    list.setVisibility(n == 0 ? View.GONE : View.VISIBLE);
    empty.setVisibility(n == 0 ? View.VISIBLE : View.GONE);
    if (n == 0) {
      String hint = tr("بل نوم یا ژانر وازمویئ.", "نام یا ژانر دیگری را امتحان کنید.", "Try another title or genre.");
      emptyDescription.setText(raw.isEmpty() ? hint
          : tr("له «{q}» سره برابر اثر نشته. ", "اثری مطابق «{q}» یافت نشد. ", "No matches for “{q}”. ").replace("{q}", raw) + " " + hint);
      NativeStyle.type(emptyDescription, false);
    }
    adapter.notifyDataSetChanged();
    if (restoration != null && n > 0) {
      int row = Math.max(0, Math.min(n - 1, restoration.optInt("first")));
      list.setSelectionFromTop(row, restoration.optInt("offset"));
    } else {
      list.setSelection(0);
    }
    // The list takes focus when a focus request is pending, or when restoring a state saved with
    // the keyboard hidden while not in touch mode, as with D-pad navigation.
    if (n > 0 && (focusResults || (restoration != null && restoration.has("first")
        && !restoration.optBoolean("keyboard", true) && !list.isInTouchMode()))) list.requestFocus();
    // Both one-shot flags are consumed here, so later filters start at the top without forcing
    // focus.
    restoration = null;
    focusResults = false;
  }

  /**
   * Hides the keyboard and focuses the list now if results are ready, otherwise defers the focus
   * to the next showResults through focusResults.
   */
  private void moveToResults() {
    keyboard(false);
    if (indexed && list.isEnabled() && !shown.isEmpty()) list.requestFocus();
    else focusResults = true;
  }

  /**
   * Showing targets the input view and hiding uses the input's window token; without an input
   * method service nothing happens.
   */
  private void keyboard(boolean open) {
    InputMethodManager keyboard = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (keyboard == null) return;
    EditText target = input;
    if (open) keyboard.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
    else keyboard.hideSoftInputFromWindow(target.getWindowToken(), 0);
  }

  // Right-to-left locales show Extended Arabic-Indic digits.
  private String number(int value) {
    // Each ASCII digit is offset into the U+06F0 block, so 25 becomes the characters 0x06F2 and
    // 0x06F5.
    String digits = Integer.toString(value);
    if (!host.isRtl()) return digits;
    StringBuilder text = new StringBuilder(digits.length());
    for (int i = 0; i < digits.length(); i++)
      text.append((char) (0x06F0 + digits.charAt(i) - '0'));
    return text.toString();
  }

  private String tr(String ps, String fa, String en) { return host.tr(ps, fa, en); }
  private int dp(int v) { return host.dp(v); }

  /**
   * Rows centre children vertically and skip baseline alignment, so icons and text of mixed
   * heights line up.
   */
  private LinearLayout row() {
    LinearLayout row = new LinearLayout(host);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setBaselineAligned(false);
    return row;
  }
  private void append(LinearLayout panel, View child, int top) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, WRAP);
    params.topMargin = dp(top);
    panel.addView(child, params);
  }
  private void grow(LinearLayout row, View child) {
    row.addView(child, new LinearLayout.LayoutParams(0, WRAP, 1));
  }
  private GradientDrawable shape(int fill, int stroke, int radius) {
    // A transparent stroke (colour 0) gets zero width, so callers passing 0 get a fill-only shape.
    return NativeStyle.surface(fill, stroke, dp(radius), stroke == Color.TRANSPARENT ? 0 : dp(1));
  }
  private RippleDrawable ripple(int fill, int stroke, int radius) {
    return new RippleDrawable(ColorStateList.valueOf(0x33c8a45f), shape(fill, stroke, radius), null);
  }
  private TextView label(String value, int size, int color, boolean bold) {
    TextView view = new TextView(host);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
    NativeStyle.type(view, bold);
    return view;
  }

  /**
   * Precomputed per movie on the worker thread: the display title, a meta line of kind, year and
   * audio joined by " · ", and terms, the normalized text searched by matches.
   */
  private final class Entry {
    final JSONObject movie;
    final String title, meta, terms;
    final List<String> names;

    Entry(JSONObject movie) {
      this.movie = movie;
      title = NativeTitles.localized(movie, "title", host.language());
      names = NativeTitles.searchNames(movie);
      String kind = NativeTitles.series(movie) ? tr("سریال", "سریال", "Series")
          : "short".equals(NativeTitles.text(movie, "contentType")) ? tr("لنډه ویډیو", "ویدیوی کوتاه", "Short video")
          : tr("فلم", "فلم", "Movie");
      String year = NativeTitles.text(movie, "year");
      String audio = host.audioSummary(movie);
      // Only a four-digit year is reformatted through number, so a 2019 year shows in Extended
      // Arabic-Indic digits in right-to-left locales; other values stay as given.
      if (year.matches("[0-9]{4}")) year = number(Integer.parseInt(year));
      meta = kind + (year.isEmpty() ? "" : " · " + year) + (audio.isEmpty() ? "" : " · " + audio);
      StringBuilder searchable = new StringBuilder(meta);
      for (String field : new String[] {"description", "rowTitle", "collection", "country"})
        searchable.append(' ').append(NativeTitles.text(movie, field));
      JSONArray episodes = movie.optJSONArray("episodes");
      for (int i = 0; episodes != null && i < episodes.length(); i++) {
        JSONObject episode = episodes.optJSONObject(i);
        searchable.append(' ').append(NativeTitles.text(episode, "title"))
            .append(' ').append(NativeTitles.text(episode, "description"));
      }
      // Terms join the title-name search text with the normalized meta, description, row title,
      // collection, country and every episode's title and description, so a query can match any of
      // them.
      terms = NativeTitles.searchable(movie, names) + " " + NativeTitles.normalize(searchable.toString());
    }

    int rank(String query) { return NativeTitles.titleRank(names, query); }
  }

  /**
   * Reads shown directly, so notifyDataSetChanged must follow each change to shown; the item id is
   * the position.
   */
  private final class Results extends BaseAdapter {
    @Override public int getCount() { return shown.size(); }
    @Override public Entry getItem(int position) { return shown.get(position); }
    @Override public long getItemId(int position) { return position; }
    @Override public View getView(int position, View recycled, ViewGroup parent) {
      // Recycled views always come from this adapter, so the cast to ResultRow holds.
      ResultRow row = recycled == null ? new ResultRow() : (ResultRow) recycled;
      row.bind(getItem(position));
      return row;
    }
  }

  /**
   * One result row: a still image beside the title and meta line; bound records the entry shown,
   * which the click listener checks against shown.
   */
  private final class ResultRow extends LinearLayout {
    final ImageView still;
    final TextView name, metadata;
    Entry bound;

    ResultRow() {
      super(host);
      setOrientation(HORIZONTAL);
      setGravity(Gravity.CENTER_VERTICAL);
      setBaselineAligned(false);
      setPadding(dp(9), dp(8), dp(9), dp(8));
      setMinimumHeight(dp(72));
      setLayoutParams(new AbsListView.LayoutParams(MATCH, WRAP));
      setBackground(ripple(0xff16242b, 0x33dcd2b4, 11));
      still = new ImageView(host);
      still.setScaleType(ImageView.ScaleType.CENTER_CROP);
      still.setBackground(shape(0xff0a141b, 0, 7));
      still.setClipToOutline(true);
      still.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      addView(still, dp(82), dp(46));
      LinearLayout words = new LinearLayout(host);
      words.setOrientation(VERTICAL);
      LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(0, WRAP, 1);
      size.setMarginStart(dp(12));
      addView(words, size);
      name = label("", 16, PAPER, true);
      name.setMaxLines(2);
      name.setEllipsize(TextUtils.TruncateAt.END);
      words.addView(name);
      metadata = label("", 13, MUTED, false);
      append(words, metadata, 3);
    }

    void bind(Entry value) {
      // Rebinding the same entry is skipped, so artwork is not requested again when the list
      // redraws.
      if (bound == value) return;
      bound = value;
      name.setText(value.title);
      NativeStyle.type(name, true);
      metadata.setText(value.meta);
      NativeStyle.type(metadata, false);
      // The old image is cleared before the new request so a recycled row never shows the previous
      // title's still; the still falls back to posterImage when image is empty.
      still.setImageDrawable(null);
      String image = NativeTitles.text(value.movie, "image");
      if (image.isEmpty()) image = NativeTitles.text(value.movie, "posterImage");
      host.artwork(still, image);
    }
  }
}
