package watch.yama.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;

/**
 * Vertical swipe paging between Ātar scenes. The current slide follows the finger and the
 * neighbour on that side, built on first need, peeks in one page away. A release past a quarter
 * of the height, or a fling that way, pages: finger up is the next scene (+1), down the previous
 * (-1).
 */
final class NativeScenePager extends FrameLayout {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    /** Whether a page may start from a touch at (x, y) in the slide's coordinates. */
    interface Gate {
        boolean allowsPageFrom(float x, float y, int direction);
    }

    private final int slop, minFling;
    private View current, before, after;
    private boolean hasBefore, hasAfter;
    private Gate gate;
    private IntFunction<View> neighbour;
    private IntConsumer page;
    /** Counts show() calls, so a page that was refused can be told from one that was taken. */
    private int shown;
    private float downX, downY, offset;
    private int direction;
    private boolean dragging, undecided;
    private VelocityTracker velocity;
    private ValueAnimator motion;

    NativeScenePager(Context context) {
        super(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        slop = configuration.getScaledTouchSlop();
        // A fling pages at 400dp/s or more, as paging views do; slower releases go by distance.
        minFling = Math.round(400 * context.getResources().getDisplayMetrics().density);
    }

    void show(View slide, boolean hasBefore, boolean hasAfter, Gate gate,
              IntFunction<View> neighbour, IntConsumer page) {
        resetMotion();
        removeAllViews();
        shown++;
        current = slide;
        before = after = null;
        this.hasBefore = hasBefore;
        this.hasAfter = hasAfter;
        this.gate = gate;
        this.neighbour = neighbour;
        this.page = page;
        addView(slide, new LayoutParams(MATCH, MATCH));
    }

    /** Cancels a drag or a running animation without paging. */
    void resetMotion() {
        ValueAnimator running = motion;
        motion = null;
        if (running != null) running.cancel();
        dragging = false;
        undecided = false;
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
        offset = 0;
        if (current != null) current.setTranslationY(0);
        dropPeek();
    }

    void clear() {
        resetMotion();
        removeAllViews();
        current = before = after = null;
        gate = null;
        neighbour = null;
        page = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return track(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taking DOWN when no child did keeps the rest of the gesture coming here.
        return track(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN && current != null;
    }

    private boolean track(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (motion != null) return false;
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                undecided = current != null;
                if (velocity != null) velocity.recycle();
                velocity = VelocityTracker.obtain();
                velocity.addMovement(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (velocity != null) velocity.addMovement(event);
                if (!dragging && undecided) decide(event);
                if (dragging) follow(event.getY() - downY);
                return dragging;
            case MotionEvent.ACTION_UP:
                if (velocity != null) velocity.addMovement(event);
                if (dragging) release(false);
                undecided = false;
                return false;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) release(true);
                undecided = false;
                return false;
            default:
                return dragging;
        }
    }

    private void decide(MotionEvent event) {
        float dx = event.getX() - downX, dy = event.getY() - downY;
        if (Math.abs(dx) <= slop && Math.abs(dy) <= slop) return;
        undecided = false;
        if (Math.abs(dy) <= Math.abs(dx)) return;
        int wanted = dy < 0 ? 1 : -1;
        if (!(wanted > 0 ? hasAfter : hasBefore) || gate == null
                || !gate.allowsPageFrom(downX - current.getLeft(),
                downY - current.getTop(), wanted)) return;
        direction = wanted;
        dragging = true;
        // The gesture is taken from the children from here on.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        peek();
    }

    private View peek() {
        View side = direction > 0 ? after : before;
        if (side == null) {
            side = neighbour.apply(direction);
            if (direction > 0) after = side;
            else before = side;
        }
        if (side.getParent() == null) addView(side, new LayoutParams(MATCH, MATCH));
        return side;
    }

    private void dropPeek() {
        if (before != null && before.getParent() == this) removeView(before);
        if (after != null && after.getParent() == this) removeView(after);
    }

    private void follow(float distance) {
        int height = getHeight();
        // The drag stays on the side it started toward, and at most one page away.
        offset = direction > 0 ? Math.max(-height, Math.min(0, distance))
                : Math.min(height, Math.max(0, distance));
        place(offset);
    }

    private void place(float at) {
        current.setTranslationY(at);
        View side = direction > 0 ? after : before;
        if (side != null) side.setTranslationY(at + direction * getHeight());
    }

    private void release(boolean cancelled) {
        dragging = false;
        float speed = 0;
        if (velocity != null) {
            velocity.computeCurrentVelocity(1000);
            speed = velocity.getYVelocity();
            velocity.recycle();
            velocity = null;
        }
        boolean fling = Math.abs(speed) > minFling && Math.signum(-speed) == direction;
        boolean commit = !cancelled && (Math.abs(offset) > getHeight() / 4f || fling);
        int paging = direction;
        if (!commit) {
            animateTo(0, this::settled);
            return;
        }
        animateTo(-paging * getHeight(), () -> {
            int before = shown;
            page.accept(paging);
            // A refused change leaves this slide in place: it settles back and the peek goes.
            if (before == shown) animateTo(0, this::settled);
        });
    }

    private void settled() {
        offset = 0;
        if (current != null) current.setTranslationY(0);
        dropPeek();
    }

    private void animateTo(float target, Runnable done) {
        if (!ValueAnimator.areAnimatorsEnabled()) {
            offset = target;
            place(target);
            done.run();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(220);
        animator.addUpdateListener(update -> {
            offset = (Float) update.getAnimatedValue();
            place(offset);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator ended) {
                // A reset cancels the animation and clears motion first, so nothing follows it.
                if (motion != animator) return;
                motion = null;
                done.run();
            }
        });
        motion = animator;
        animator.start();
    }
}
