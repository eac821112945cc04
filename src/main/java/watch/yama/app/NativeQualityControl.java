/*
 * Builds the player's quality badge and the sheet it can open. The constructor adds a hidden
 * borderless button to the chrome and keeps it below the header through a layout listener;
 * update(label) sets its text and accessibility label and makes it visible, and a click runs the
 * caller's runnable. Picker is a dialog that builds its heading and rows in onCreate from the
 * given groups, then sizes and places its window in onStart. updateCurrent can be called at any
 * time, because the heading view exists only after onCreate.
 */
package watch.yama.app;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.annotation.Nullable;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

/**
 * The player's quality badge: a button in the chrome, just below the header at the left, that
 * shows the active quality and opens the quality picker. It hides and shows with the controls.
 */
final class NativeQualityControl {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    final Button button;
    private final NativeHomeActivity host;

    NativeQualityControl(NativeHomeActivity host, FrameLayout chrome, LinearLayout header,
                         Runnable onClick) {
        this.host = host;
        // The borderless style drops the default button frame so the ripple background set below
        // is the only one drawn.
        button = new Button(host, null, android.R.attr.borderlessButtonStyle);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setTextColor(0xfffaf6ed);
        button.setSingleLine(true);
        button.setMinWidth(host.dp(48));
        button.setMinimumWidth(host.dp(48));
        // Both minimum heights are zeroed so the style's minimum cannot stretch the badge past the
        // fixed 40dp height given in the layout params.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPaddingRelative(host.dp(10), 0, host.dp(12), 0);
        button.setCompoundDrawablePadding(host.dp(6));
        Drawable icon = host.getDrawable(R.drawable.playback_quality);
        // setCompoundDrawablesRelative draws drawables at their own bounds, so without these
        // bounds the icon would not show at 18dp.
        if (icon != null) icon.setBounds(0, 0, host.dp(18), host.dp(18));
        button.setCompoundDrawablesRelative(icon, null, null, null);
        // With no mask layer the ripple is clipped to the rounded surface, so it follows the
        // badge's corners.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x36ffffff),
                NativeStyle.surface(0xe810161d, 0x33ffffff, host.dp(12), host.dp(1)), null));
        // Nothing is shown until update() names the first quality.
        button.setVisibility(View.GONE);
        button.setOnClickListener(ignored -> onClick.run());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(WRAP, host.dp(40),
                Gravity.TOP | Gravity.LEFT);
        params.leftMargin = host.dp(12);
        chrome.addView(button, params);
        // The badge follows the header's bottom edge, which moves with insets and fullscreen.
        header.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            FrameLayout.LayoutParams placed = (FrameLayout.LayoutParams) button.getLayoutParams();
            // For example, a header whose bottom is at 96px with dp(4) at 8px gives a top margin
            // of 104px.
            int margin = bottom + host.dp(4);
            // Returning when the margin is unchanged avoids calling setLayoutParams on every
            // header layout, since each call requests another layout pass.
            if (placed.topMargin == margin) return;
            placed.topMargin = margin;
            button.setLayoutParams(placed);
        });
    }

    void update(String label) {
        button.setText(label);
        NativeStyle.type(button, true);
        // The spoken label joins the translated word for quality and the label, so a reader hears
        // both.
        button.setContentDescription(host.tr("کیفیت", "کیفیت", "Quality") + " · " + label);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * The quality sheet: each group as a titled section of rows, the active quality in its
     * heading. A row closes the sheet, then runs its action.
     */
    static class Picker extends ComponentDialog {
        private final NativeHomeActivity host;
        private final FrameLayout chrome;
        private final boolean fullscreen;
        private final List<NativePlaybackSheet.Group> groups;
        private final String fallback;
        /**
         * currentView stays null until onCreate, so updateCurrent only stores the value before
         * then.
         */
        private String current;
        private TextView currentView;

        Picker(NativeHomeActivity host, FrameLayout chrome, boolean fullscreen, String current,
               List<NativePlaybackSheet.Group> groups, String fallback) {
            super(host);
            this.host = host;
            this.chrome = chrome;
            this.fullscreen = fullscreen;
            this.current = current;
            this.groups = groups;
            this.fallback = fallback;
        }

        void updateCurrent(String value) {
            current = value;
            if (currentView != null) showCurrent();
        }

        private void showCurrent() {
            currentView.setText(current);
            NativeStyle.type(currentView, false);
            // A null or empty quality hides the heading line instead of leaving a blank row.
            currentView.setVisibility(current == null || current.isEmpty() ? View.GONE : View.VISIBLE);
        }

        @Override
        protected void onCreate(@Nullable Bundle state) {
            super.onCreate(state);
            // This must come before setContentView, which happens at the end of onCreate.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout root = new LinearLayout(host);
            root.setLayoutDirection(host.isRtl() ? View.LAYOUT_DIRECTION_RTL
                    : View.LAYOUT_DIRECTION_LTR);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(host.dp(8), host.dp(6), host.dp(8), host.dp(8));
            root.setBackground(NativeStyle.surface(0xff131e26, 0xff354047, host.dp(20), host.dp(1)));

            LinearLayout header = new LinearLayout(host);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPaddingRelative(host.dp(9), host.dp(6), host.dp(2), host.dp(6));
            LinearLayout titles = new LinearLayout(host);
            titles.setOrientation(LinearLayout.VERTICAL);
            titles.addView(text(host.tr("کیفیت", "کیفیت", "Quality"), 20, 0xfffaf6ed, true));
            // The view starts empty and showCurrent fills it from current, whether that was set by
            // the constructor or by updateCurrent.
            currentView = text("", 14, 0xffe7c786, false);
            titles.addView(currentView);
            showCurrent();
            // Zero width with weight 1 gives the titles all space left after the fixed 48dp close
            // button.
            header.addView(titles, new LinearLayout.LayoutParams(0, WRAP, 1));
            Button close = new Button(host, null, android.R.attr.borderlessButtonStyle);
            close.setPadding(0, 0, 0, 0);
            close.setText("×");
            close.setTextSize(25);
            close.setTextColor(0xfffaf6ed);
            close.setContentDescription(host.tr("تړل", "بستن", "Close"));
            close.setOnClickListener(ignored -> dismiss());
            header.addView(close, host.dp(48), host.dp(48));
            root.addView(header, MATCH, WRAP);
            View rule = new View(host);
            rule.setBackgroundColor(0xff354047);
            root.addView(rule, MATCH, host.dp(1));

            LinearLayout rows = new LinearLayout(host);
            rows.setOrientation(LinearLayout.VERTICAL);
            // With no groups only the fallback message is shown, since the loop below then adds
            // nothing.
            if (groups.isEmpty()) {
                TextView message = text(fallback, 15, 0xffc3ccce, false);
                message.setPadding(host.dp(16), host.dp(16), host.dp(16), host.dp(16));
                rows.addView(message);
            }
            for (NativePlaybackSheet.Group group : groups) {
                TextView title = text(group.title, 14, 0xffc3ccce, true);
                title.setPaddingRelative(host.dp(16), host.dp(12), host.dp(16), host.dp(4));
                rows.addView(title);
                // names and actions are read by the same index, so actions must have at least as
                // many entries as names.
                for (int index = 0; index < group.names.size(); index++) {
                    rows.addView(row(group.names.get(index), group.actions.get(index)));
                }
            }
            ScrollView scroll = new ScrollView(host);
            scroll.addView(rows);
            // Wrapping the scroll view's height lets the sheet shrink to short lists, while long
            // lists scroll within the window.
            root.addView(scroll, new LinearLayout.LayoutParams(MATCH, WRAP));
            setContentView(root);
            setCanceledOnTouchOutside(true);
        }

        private View row(String name, Runnable action) {
            // Active entries carry the sheet's check prefix, as NativePlaybackSheet marks them.
            boolean active = name.startsWith("✓  ");
            // For example, "✓  720p" becomes "720p" with active true, and "480p" stays as it is
            // with active false.
            String label = active ? name.substring(3) : name;
            LinearLayout row = new LinearLayout(host);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(host.dp(52));
            row.setPaddingRelative(host.dp(16), host.dp(6), host.dp(14), host.dp(6));
            // The white ColorDrawable is only the ripple mask, which keeps the ripple inside the
            // row; the content layer is the rounded highlight for the active row, or none.
            row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33e7c786),
                    active ? NativeStyle.surface(0xff2e2b21, 0, host.dp(12), 0) : null,
                    new ColorDrawable(0xffffffff)));
            row.addView(text(label, 16, active ? 0xffe7c786 : 0xfffaf6ed, active),
                    new LinearLayout.LayoutParams(0, WRAP, 1));
            if (active) {
                ImageView mark = new ImageView(host);
                mark.setImageResource(R.drawable.playback_selected);
                // The check image is skipped by accessibility because the row's description
                // already says it is selected.
                mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                row.addView(mark, host.dp(20), host.dp(20));
            }
            row.setContentDescription(active
                    ? label + ", " + host.tr("ټاکل شوی", "انتخاب شده", "Selected") : label);
            row.setOnClickListener(ignored -> {
                // The sheet is dismissed before the action runs, so the action sees the sheet
                // already closed.
                dismiss();
                action.run();
            });
            return row;
        }

        private TextView text(String value, int sizeSp, int color, boolean bold) {
            TextView view = new TextView(host);
            view.setText(value);
            view.setTextSize(sizeSp);
            view.setTextColor(color);
            // Each label takes its direction from its first strong character, so a Latin label
            // aligns correctly inside a right-to-left sheet.
            view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
            NativeStyle.type(view, bold);
            return view;
        }

        @Override
        protected void onStart() {
            super.onStart();
            Window window = getWindow();
            if (window == null) return;
            // Width follows the player's chrome minus 20dp, clamped to 120-440dp, as the other
            // sheets size themselves.
            int width = Math.min(host.dp(440), Math.max(host.dp(120), chrome.getWidth() - host.dp(20)));
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = width;
            params.height = WRAP;
            // Under bottom gravity, y lifts the sheet this far above the bottom edge.
            params.y = host.dp(8);
            params.dimAmount = 0.46f;
            // The dim amount above takes effect only while this flag is set.
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(params);
            if (fullscreen) {
                // The sheet has its own window, so the bars are hidden again to keep fullscreen.
                WindowCompat.getInsetsController(window, window.getDecorView()).hide(
                        WindowInsetsCompat.Type.systemBars());
            }
        }
    }
}
