/*
 * Builds the episode-jump dialog: a digit-only search field over a list of episodes and an
 * empty-state message. Typing narrows the list to episodes whose number equals the typed value,
 * and tapping a row dismisses the dialog and hands that episode to the caller's consumer. The
 * adapter reads a mutable copy of the ordered episodes that the text watcher refills, so the click
 * handler must look rows up in that same copy. Row labels use number for locale digits and gap for
 * notes about skipped numbers between neighbours in one season.
 */
package watch.yama.app;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

final class NativeEpisodeFinder {
    private NativeEpisodeFinder() {}

    static String label(NativeHomeActivity host) {
        return host.tr("برخې ته لاړ شئ", "رفتن به قسمت", "Jump to episode");
    }

    /**
     * Uses the integer format of the host's language tag with grouping off, so 1000 stays one
     * unbroken run of digits with no separator.
     */
    static String number(NativeHomeActivity host, int value) {
        NumberFormat format = NumberFormat.getIntegerInstance(Locale.forLanguageTag(host.language()));
        format.setGroupingUsed(false);
        return format.format(value);
    }

    /**
     * Returns an empty string unless both episodes share a season (a missing season counts as 1)
     * and at least one number lies strictly between them; for example 3 then 5 gives the
     * single-episode message for 4, while 3 then 7 gives the range 4–6.
     */
    static String gap(NativeHomeActivity host, JSONObject previous, JSONObject current) {
        if (previous == null || previous.optInt("seasonNumber", 1) != current.optInt("seasonNumber", 1)) {
            return "";
        }
        int before = previous.optInt("episodeNumber");
        int after = current.optInt("episodeNumber");
        // The long subtraction keeps a huge gap from overflowing int, and a previous number below
        // 1 yields no note.
        if (before < 1 || after - (long) before < 2) {
            return "";
        }
        String first = number(host, before + 1);
        if (after - before == 2) {
            return host.tr(first + " برخه په کتلاګ کې نشته.",
                    "قسمت " + first + " در فهرست نیست.", "Episode " + first + " is missing from the catalogue.");
        }
        String last = number(host, after - 1);
        String range = first + "–" + last;
        return host.tr(range + " برخې په کتلاګ کې نشته.",
                "قسمت‌های " + range + " در فهرست نیستند.", "Episodes " + range + " are missing from the catalogue.");
    }

    static AlertDialog create(NativeHomeActivity host, JSONObject movie, List<JSONObject> ordered,
                              JSONObject selected, boolean nowPlayingFocus, Consumer<JSONObject> choose) {
        LinearLayout container = new LinearLayout(host);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutDirection(host.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        container.setPadding(host.dp(18F), host.dp(4F), host.dp(18F), 0);
        EditText search = new EditText(host);
        search.setId(android.R.id.input);
        // The filter compares the normalized text with String.valueOf of the episode number, which
        // is always written in ASCII digits.
        search.setKeyListener(DigitsKeyListener.getInstance("0123456789۰۱۲۳۴۵۶۷۸۹٠١٢٣٤٥٦٧٨٩"));
        search.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        search.setSingleLine(true);
        search.setHint(host.tr("د برخې شمېره", "شمارهٔ قسمت", "Episode number"));
        search.setImeOptions(EditorInfo.IME_ACTION_DONE);
        container.addView(search, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ListView list = new ListView(host);
        list.setId(android.R.id.list);
        list.setDividerHeight(0);
        container.addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView empty = new TextView(host);
        empty.setText(host.tr("دا شمېره په دې لېست کې نشته.", "این شماره در این فهرست نیست.",
                "This episode number is not in this list."));
        empty.setPadding(0, host.dp(16F), 0, host.dp(16F));
        empty.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        container.addView(empty, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The polite live region lets screen readers announce this message when filtering leaves
        // no rows.
        list.setEmptyView(empty);
        // The adapter and the click listener read only this copy, so filtering can clear and
        // refill it without touching the caller's list.
        List<JSONObject> visible = new ArrayList<>(ordered);
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return visible.size(); }
            @Override public JSONObject getItem(int position) { return visible.get(position); }
            @Override public long getItemId(int position) { return position; }
            // With nowPlayingFocus set, rows for unplayable episodes are disabled and drawn at 68%
            // opacity; otherwise every row is enabled.
            @Override public boolean areAllItemsEnabled() { return !nowPlayingFocus; }
            @Override public boolean isEnabled(int position) {
                return !nowPlayingFocus || NativeTitles.playable(getItem(position));
            }
            @Override public View getView(int position, View reused, ViewGroup parent) {
                TextView row = reused instanceof TextView ? (TextView) reused : row(host);
                JSONObject episode = getItem(position);
                String season = number(host, episode.optInt("seasonNumber", 1));
                String episodeNumber = number(host, episode.optInt("episodeNumber", 1));
                String label = host.tr("پړاو " + season + " · برخه " + episodeNumber,
                        "فصل " + season + " · قسمت " + episodeNumber, "Season " + season + " · Episode " + episodeNumber);
                if (host.watched(movie, episode)) label += " · " + host.tr("کتل شوې", "تماشاشده", "Watched");
                if (!NativeTitles.playable(episode)) label += " · " + host.tr("ډېر ژر", "به‌زودی", "Coming soon");
                String title = NativeTitles.localized(episode, "title", host.language());
                if (!title.isEmpty()) label += "\n" + title;
                // Gap notes appear only in the unfiltered list, because after filtering adjacent
                // rows are no longer neighbours in ordered.
                if (search.length() == 0 && position > 0) {
                    String detectedGap = gap(host, getItem(position - 1), episode);
                    if (!detectedGap.isEmpty()) label += "\n" + detectedGap;
                }
                row.setText(label);
                // Reference comparison: only the very object passed as selected is highlighted.
                row.setTextColor(episode == selected ? 0xffe7c786 : 0xfffaf6ed);
                row.setAlpha(isEnabled(position) ? 1F : .68F);
                return row;
            }
        };
        list.setAdapter(adapter);
        // indexOf gives -1 when selected is absent and 0 when it already heads the list; in both
        // cases the list stays at its top.
        int selection = ordered.indexOf(selected);
        if (selection > 0) list.setSelection(selection);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                String needle = NativeTitles.normalize(s.toString());
                visible.clear();
                for (JSONObject episode : ordered) {
                    // Matches the episode number alone, so in a multi-season list typing 3 keeps
                    // episode 3 of every season; an empty needle restores all episodes.
                    if (needle.isEmpty() || String.valueOf(episode.optInt("episodeNumber", 1)).equals(needle)) {
                        visible.add(episode);
                    }
                }
                adapter.notifyDataSetChanged();
                list.setSelection(0);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle(label(host))
                .setView(container)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The position indexes visible because that is what the adapter shows after filtering; the
        // dialog is dismissed before the consumer runs.
        list.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject episode = visible.get(position);
            dialog.dismiss();
            choose.accept(episode);
        });
        container.setFocusableInTouchMode(true);
        container.requestFocus();
        return dialog;
    }

    /**
     * Converts the 9 dp padding and 52 dp minimum height with the display density of the given
     * Context; first-strong direction lets each label follow its own script.
     */
    private static TextView row(Context context) {
        TextView row = new TextView(context);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = Math.round(9 * density);
        row.setPaddingRelative(padding, padding, padding, padding);
        row.setMinHeight(Math.round(52 * density));
        row.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
        row.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        row.setTextSize(15);
        return row;
    }

}
