/*
 * Turns single-pointer touches on a view into player actions. A short tap waits out the double-tap
 * timeout and then clicks, which calls tap(). A second tap on the same half within that window and
 * slop calls skip() instead. A press held past HOLD_MS starts a boost, which ends when the gesture
 * is cancelled. Timing runs through Runnables posted on the view's own queue. Every interruption
 * routes through cancel(), which resets the shared state: extra fingers, drags, focus loss,
 * resize, configuration change and detach.
 */
package watch.yama.app;

import android.content.Context;
import android.content.res.Configuration;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/** A transparent overlay that turns taps, double taps and holds into player actions. */
final class NativePlayerGestures extends View {
    // How long a press must last before the speed boost starts.
    private static final long HOLD_MS = 450L;
    /**
     * The system double-tap timeout serves as both the double-tap window and the delay before a
     * single tap fires.
     */
    private static final long DOUBLE_TAP_MS = ViewConfiguration.getDoubleTapTimeout();

    interface Actions {
        void tap();
        void skip(boolean forward);
        void beginBoost();
        void endBoost();
    }

    private final Actions actions;
    private final int movementSlop;
    private final int doubleTapSlop;
    private final Runnable hold = this::startHold;
    private final Runnable single = this::confirmTap;
    /**
     * The value is -1 when no gesture is tracked; startHold checks it so a stale hold callback
     * does nothing.
     */
    private int pointer = -1;
    private long downAt;
    private boolean doubleTap;
    private boolean held;
    /**
     * Set after a finished tap that is waiting for either the single callback or a second down.
     */
    private boolean pendingTap;
    private long lastTapAt;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;

    NativePlayerGestures(Context context, Actions actions) {
        super(context);
        this.actions = actions;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        movementSlop = configuration.getScaledTouchSlop();
        doubleTapSlop = configuration.getScaledDoubleTapSlop();
        // confirmTap goes through performClick, so a confirmed single tap reaches actions.tap()
        // via this listener.
        setOnClickListener(view -> actions.tap());
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private void startHold() {
        if (pointer == -1) return;
        held = true;
        actions.beginBoost();
    }

    private void confirmTap() {
        if (!pendingTap) return;
        pendingTap = false;
        performClick();
    }

    void cancel() {
        removeCallbacks(hold);
        removeCallbacks(single);
        pendingTap = false;
        doubleTap = false;
        pointer = -1;
        if (!held) return;
        held = false;
        actions.endBoost();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                // A new down while a gesture is still tracked ends that gesture first, including
                // any running boost.
                if (pointer != -1) cancel();
                // Secondary and tertiary mouse presses are not handled; returning false on a down
                // means the rest of that stream is not delivered here.
                if (event.isFromSource(InputDevice.SOURCE_MOUSE)
                        && (event.getButtonState() & (MotionEvent.BUTTON_SECONDARY | MotionEvent.BUTTON_TERTIARY)) != 0)
                    return false;
                downAt = event.getEventTime();
                // A double tap needs all of these: a pending tap, a down within the timeout, the
                // same half of the width, and a position within double-tap slop of where the first
                // tap ended.
                doubleTap = pendingTap && downAt - lastTapAt <= DOUBLE_TAP_MS
                        && (x < getWidth() / 2f) == (lastX < getWidth() / 2f)
                        && Math.hypot(x - lastX, y - lastY) <= doubleTapSlop;
                // A second down on the same half turns the pending tap into a double tap;
                // otherwise the pending tap fires now.
                removeCallbacks(single);
                if (pendingTap && !doubleTap) confirmTap();
                pendingTap = false;
                pointer = event.getPointerId(0);
                downX = x;
                downY = y;
                // The hold fires after 450 ms unless cancel() removes it first.
                postDelayed(hold, HOLD_MS);
                return true;
            }
            case MotionEvent.ACTION_MOVE -> {
                if (pointer == -1) return true;
                // Any drag or change of pointer cancels the gesture.
                if (event.getPointerCount() != 1 || event.getPointerId(0) != pointer
                        || Math.hypot(x - downX, y - downY) > movementSlop) cancel();
                return true;
            }
            case MotionEvent.ACTION_UP -> {
                // An up from a pointer that is not being tracked, such as one that arrives after a
                // cancel, is ignored.
                if (pointer != event.getPointerId(0)) return true;
                // A tap must end before HOLD_MS, inside the view and within touch slop of its down
                // point. A press that started a boost never counts.
                boolean tap = !held && event.getEventTime() - downAt < HOLD_MS
                        && x >= 0 && x < getWidth() && y >= 0 && y < getHeight()
                        && Math.hypot(x - downX, y - downY) <= movementSlop;
                boolean skip = doubleTap;
                // cancel() clears doubleTap and ends any boost, which is why the flag is read into
                // skip first.
                cancel();
                // Direction comes from where the second press went down: the right half skips
                // forward.
                if (tap && skip) actions.skip(downX >= getWidth() / 2f);
                else if (tap) {
                    pendingTap = true;
                    lastTapAt = event.getEventTime();
                    lastX = x;
                    lastY = y;
                    postDelayed(single, DOUBLE_TAP_MS);
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL,
                 MotionEvent.ACTION_OUTSIDE,
                 MotionEvent.ACTION_POINTER_DOWN,
                 MotionEvent.ACTION_POINTER_UP -> {
                // Another finger or an interrupted stream ends the current gesture.
                cancel();
                return true;
            }
            default -> {
                return super.onTouchEvent(event);
            }
        }
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) cancel();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The first layout, with an old size of 0, keeps the gesture alive; any later size change
        // drops it.
        if (oldWidth > 0 && oldHeight > 0) cancel();
    }

    @Override protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        cancel();
    }

    @Override protected void onDetachedFromWindow() {
        cancel();
        super.onDetachedFromWindow();
    }
}
