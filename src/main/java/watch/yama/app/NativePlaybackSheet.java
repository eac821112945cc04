/*
 * Shows a two-level settings dialog at the bottom of the host activity. The first level lists the
 * groups with each group's current choice, and the second lists one group's options. A single
 * adapter serves both levels, switching on whether the group field is null. Tapping a group opens
 * it; tapping an option closes the dialog and then runs that option's action. Back, from the
 * header button or the system, returns from a group to the overview, or closes the dialog from the
 * overview. Every level change goes through refresh, which rewrites the heading, places and sizes
 * the window, and caps the list height to its measured rows.
 */
package watch.yama.app;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

final class NativePlaybackSheet extends ComponentDialog {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Keeps one group's options as parallel lists that share indices, so add appends to both
     * together. An active option is marked by a check prefix in its stored name instead of a
     * separate flag.
     */
    static final class Group {
        final String title;
        final List<String> names = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();

        Group(String title) {
            this.title = title;
        }

        void add(String label, boolean active, Runnable action) {
            // The prefix is a check followed by two spaces, three characters in all, which plain
            // strips with substring(3).
            names.add((active ? "✓  " : "") + label);
            actions.add(action);
        }

        /**
         * Returns the first checked option without its prefix. If nothing is checked it returns an
         * empty string, and the overview row then shows no value.
         */
        String current() {
            for (String name : names) if (checked(name)) {
                return plain(name);
            }
            return "";
        }
    }

    private final NativeHomeActivity host;
    private final List<Group> groups;
    private final String settings;
    /**
     * Every method reads the mutable group field at call time, so notifyDataSetChanged after
     * changing group is enough to switch levels.
     */
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return (group == null ? groups : group.names).size();
        }

        @Override
        public String getItem(int position) {
            return group == null ? groups.get(position).title : plain(group.names.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View recycled, ViewGroup parent) {
            // Rows are built fresh on every call and the recycled view is ignored.
            boolean overview = group == null;
            // Only option rows can be active; overview rows never show the selected style.
            boolean active = !overview && checked(group.names.get(position));
            LinearLayout row = new LinearLayout(host);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(host.dp(54));
            row.setPaddingRelative(host.dp(16), host.dp(7), host.dp(14), host.dp(7));
            if (active) {
                row.setBackground(NativeStyle.surface(0xff2e2b21, 0, host.dp(12), 0));
            }
            TextView title = text(getItem(position), 16, active);
            title.setTextColor(active ? 0xffe7c786 : 0xfffaf6ed);
            row.addView(title, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Only overview rows show a value: the group's current choice.
            String detail = overview ? groups.get(position).current() : "";
            if (!detail.isEmpty()) {
                TextView value = text(detail, 14, false);
                value.setMaxWidth(host.dp(142));
                value.setPaddingRelative(host.dp(8), 0, host.dp(8), 0);
                value.setTextColor(0xffc3ccce);
                row.addView(value);
            }
            if (overview || active) {
                // Overview rows end with a chevron pointing in the reading direction, and active
                // options end with a check. The mark is hidden from accessibility because the
                // description already carries its meaning.
                TextView mark = text(overview ? host.isRtl() ? "‹" : "›" : "✓", 21, false);
                mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                mark.setTextColor(overview ? 0xffc3ccce : 0xffe7c786);
                row.addView(mark);
            }
            // The spoken label joins the title, the current value if there is one, and a
            // selected-state label from host.tr.
            String description = getItem(position);
            if (!detail.isEmpty()) description += ", " + detail;
            if (active) {
                description += ", " + host.tr("ټاکل شوی", "انتخاب شده", "Selected");
            }
            row.setContentDescription(description);
            return row;
        }
    };
    private ListView list;
    private TextView heading;
    private Button back;
    /**
     * Index of the last opened group, restored when returning to the overview.
     */
    private int focusedGroup;
    /**
     * Null means the overview level is showing; otherwise it is the group whose options are
     * listed.
     */
    private Group group;

    NativePlaybackSheet(NativeHomeActivity host, String settings, List<Group> groups) {
        super(host);
        this.host = host;
        this.groups = groups;
        this.settings = settings;
        // System back mirrors the header button inside a group, but from the overview it closes
        // the dialog.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (group == null) dismiss();
                else overview();
            }
        });
    }

    // Selected entries carry a check-mark prefix in their stored name
    private static boolean checked(String label) {
        return label.startsWith("✓  ");
    }

    private static String plain(String label) {
        // Labels without the prefix are returned unchanged.
        return checked(label) ? label.substring(3) : label;
    }

    @Override
    protected void onCreate(@Nullable Bundle ignored) {
        super.onCreate(ignored);
        // Window features must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(host);
        // The direction is set explicitly from the host so the sheet's layout matches the
        // activity.
        root.setLayoutDirection(host.isRtl() ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(host.dp(8), host.dp(6), host.dp(8), host.dp(8));
        root.setBackground(NativeStyle.surface(0xff131e26, 0xff354047, host.dp(20), host.dp(1)));

        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPaddingRelative(host.dp(5), 0, host.dp(2), 0);
        root.addView(header, MATCH, WRAP);
        // The arrow glyph points backward for the current direction; refresh hides this button at
        // the overview level.
        back = icon(host.isRtl() ? "›" : "‹", host.tr("شاته", "بازگشت", "Back"),
                this::overview);
        header.addView(back, host.dp(48), host.dp(48));
        heading = text(settings, 20, true);
        heading.setPaddingRelative(host.dp(9), host.dp(10), host.dp(4), host.dp(10));
        header.addView(heading, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(icon("×", host.tr("تړل", "بستن", "Close"), this::dismiss),
                host.dp(48), host.dp(48));

        View rule = new View(host);
        rule.setBackgroundColor(0xff354047);
        root.addView(rule, MATCH, host.dp(1));
        list = new ListView(host);
        list.setSelector(new RippleDrawable(ColorStateList.valueOf(0x33e7c786), null,
                new ColorDrawable(0xffffffff)));
        list.setDivider(null);
        list.setAdapter(adapter);
        // At the overview, a tap opens that group and records its index. Within a group, it picks
        // an option.
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (group == null) {
                focusedGroup = position;
                group = groups.get(position);
                refresh();
                return;
            }
            Runnable action = group.actions.get(position);
            // Choosing any option closes the whole sheet instead of going back to the overview;
            // dismiss is requested before the action runs.
            dismiss();
            action.run();
        });
        root.addView(list, new LinearLayout.LayoutParams(MATCH, WRAP));
        setContentView(root);
        // Touching outside the sheet cancels it without running any action.
        setCanceledOnTouchOutside(true);
        // refresh dereferences heading, back and list, so it must not run before they are created
        // above.
        refresh();
    }

    private void overview() {
        group = null;
        refresh();
        // This comes after refresh, which scrolls to the top, so the group that was just open is
        // brought back into view.
        list.setSelection(focusedGroup);
    }

    private void refresh() {
        heading.setText(group == null ? settings : group.title);
        NativeStyle.type(heading, true);
        back.setVisibility(group == null ? View.GONE : View.VISIBLE);
        adapter.notifyDataSetChanged();
        // Each level starts scrolled to its first row.
        list.setSelection(0);
        Window window = getWindow();
        // Content, heading and list are already updated; only the window sizing below needs a
        // window.
        if (window == null) return;
        View root = host.getWindow().getDecorView();
        // The width is the decor width minus dp(20), clamped between dp(120) and dp(440). Before
        // the host is laid out the decor width is 0, so the dp(120) minimum applies.
        int width = Math.min(host.dp(440), Math.max(host.dp(120), root.getWidth() - host.dp(20)));
        // At most 82% of the host's height, never below dp(88).
        int maxHeight = Math.max(host.dp(88), (int) (root.getHeight() * 0.82f));
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = width;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // With bottom gravity, y lifts the sheet dp(8) above the bottom edge.
        params.y = host.dp(8);
        params.dimAmount = 0.46f;
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(params);

        // Size the list to its rows, capped so the sheet fits on screen
        ViewGroup.LayoutParams listParams = list.getLayoutParams();
        // The width available to rows is the window width minus the root's padding of dp(8) on
        // each side, kept at least 1.
        int itemWidth = View.MeasureSpec.makeMeasureSpec(Math.max(1, width - host.dp(16)),
                View.MeasureSpec.EXACTLY);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int listHeight = 0;
        // The list cap leaves dp(76) of the maximum height for the rest of the sheet and is never
        // below dp(42).
        int maxList = Math.max(host.dp(42), maxHeight - host.dp(76));
        // Stops measuring once the cap is reached. With a cap of 300 and rows of 100, the loop
        // stops after three rows and the height is 300; with two rows it is 200.
        for (int i = 0; i < adapter.getCount() && listHeight < maxList; i++) {
            View item = adapter.getView(i, null, list);
            item.measure(itemWidth, unspecified);
            listHeight += item.getMeasuredHeight();
        }
        listParams.height = Math.min(listHeight, maxList);
        list.setLayoutParams(listParams);
    }

    private TextView text(String value, int sizeSp, boolean bold) {
        TextView view = new TextView(host);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(0xfffaf6ed);
        // Each label takes its direction from its first strong character, so mixed-script text
        // aligns by its own content.
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        NativeStyle.type(view, bold);
        return view;
    }

    private Button icon(String glyph, String label, Runnable action) {
        // Borderless style keeps the header glyph buttons without a filled background.
        Button button = new Button(host, null, android.R.attr.borderlessButtonStyle);
        button.setPadding(0, 0, 0, 0);
        button.setText(glyph);
        button.setTextSize(25);
        button.setTextColor(0xfffaf6ed);
        button.setContentDescription(label);
        button.setOnClickListener(v -> action.run());
        return button;
    }
}
