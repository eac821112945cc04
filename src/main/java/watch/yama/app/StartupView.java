/*
 * Full-screen dark startup overlay that centres a logo above two right-to-left captions and paints
 * a pulsing glow, a diamond outline and a sliding progress bar behind them. One repeating animator
 * moves a phase from 0 to 1, and onDraw turns that phase into opacities, sizes and positions.
 * show, hideImmediately and dismiss control visibility, while the visibility and detach callbacks
 * start or stop the animator, which is never created while the system animator duration scale is
 * zero.
 */
package watch.yama.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class StartupView extends FrameLayout {
  private final ImageView logo;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private ValueAnimator pulse;
  private float phase;
  private boolean dismissing;

  StartupView(Context context) {
    super(context);
    // Lets onDraw run for this container, where the glow, diamond and bar are painted.
    setWillNotDraw(false);
    setBackgroundColor(Color.rgb(2, 3, 5));
    // A clickable view consumes taps, so they do not fall through to views beneath the overlay.
    setClickable(true);

    LinearLayout content = new LinearLayout(context);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setGravity(Gravity.CENTER);
    content.setPadding(dp(24), dp(12), dp(24), dp(12));
    addView(content, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER));

    logo = new ImageView(context);
    logo.setImageResource(R.drawable.yama_startup_logo);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logo.setContentDescription("Yama Watch");
    // The square logo is capped at 300dp, at screen width minus 48dp, and at screen height minus
    // 180dp but never below 96dp; a 320x400dp screen gives min(300, 272) = 272, then min(272,
    // max(96, 220)) = 220dp.
    int artworkSize = Math.min(dp(300), getResources().getDisplayMetrics().widthPixels - dp(48));
    artworkSize = Math.min(artworkSize, Math.max(
        dp(96), getResources().getDisplayMetrics().heightPixels - dp(180)));
    content.addView(logo, new LinearLayout.LayoutParams(artworkSize, artworkSize));

    TextView primary = line("یوه شېبه تم شئ…", "ps-AF", 19, Color.rgb(238, 213, 159));
    content.addView(primary, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    TextView secondary = line("یک لحظه صبر کنید…", "fa-AF", 16, Color.rgb(177, 167, 148));
    LinearLayout.LayoutParams secondLine = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    secondLine.topMargin = dp(6);
    content.addView(secondary, secondLine);

    View spacer = new View(context);
    // The 30dp spacer leaves room below the captions, where onDraw places the progress bar 18dp
    // above the column's bottom edge.
    content.addView(spacer, new LinearLayout.LayoutParams(1, dp(30)));
  }

  /**
   * Builds one centred serif caption, forced right-to-left, with the given language tag, size in
   * sp and colour and a soft gold shadow; the polite live region lets accessibility services
   * announce it.
   */
  private TextView line(String text, String locale, int sp, int color) {
    TextView view = new TextView(getContext());
    view.setText(text);
    view.setTextLocale(Locale.forLanguageTag(locale));
    view.setTextDirection(View.TEXT_DIRECTION_RTL);
    view.setGravity(Gravity.CENTER);
    view.setTextColor(color);
    view.setTextSize(sp);
    view.setTypeface(Typeface.create("serif", Typeface.NORMAL));
    view.setIncludeFontPadding(true);
    view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    view.setShadowLayer(dp(12), 0, 0, Color.argb(50, 229, 187, 101));
    return view;
  }

  /**
   * Cancels any fade and clears a pending dismissal so the overlay can reappear at full opacity;
   * the pulse starts only if the view is actually on screen.
   */
  void show() {
    animate().cancel();
    dismissing = false;
    setAlpha(1f);
    setVisibility(VISIBLE);
    updateAnimation(isShown());
  }

  /**
   * Alpha is restored after hiding so a later show does not begin transparent.
   */
  void hideImmediately() {
    animate().cancel();
    dismissing = false;
    setVisibility(GONE);
    setAlpha(1f);
    updateAnimation(false);
  }

  /**
   * Further calls are ignored until show or hideImmediately clears the flag; with motion off it
   * hides and runs completion at once, otherwise it fades out over 240ms and then does both.
   */
  void dismiss(Runnable completion) {
    if (dismissing) return;
    dismissing = true;
    if (!motionEnabled()) {
      hideImmediately();
      completion.run();
      return;
    }
    animate()
        .alpha(0f)
        .setDuration(240)
        .withEndAction(() -> {
          hideImmediately();
          completion.run();
        })
        .start();
  }

  /**
   * A duration scale of zero counts as motion turned off; an unset value reads as 1.
   */
  private boolean motionEnabled() {
    return Settings.Global.getFloat(
        getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
  }

  /**
   * Drops the animator when hidden or motion is off, and otherwise creates one only if none
   * exists, so repeated visibility callbacks never stack animators; each 3.4s linear cycle moves
   * phase from 0 to 1 and redraws.
   */
  private void updateAnimation(boolean visible) {
    if (!visible || !motionEnabled()) {
      if (pulse != null) {
        pulse.cancel();
        pulse = null;
      }
      return;
    }
    if (pulse != null) {
      return;
    }
    pulse = ValueAnimator.ofFloat(0f, 1f);
    pulse.setDuration(3_400);
    pulse.setRepeatCount(ValueAnimator.INFINITE);
    pulse.setInterpolator(new LinearInterpolator());
    pulse.addUpdateListener(animation -> {
      phase = (Float) animation.getAnimatedValue();
      invalidate();
    });
    pulse.start();
  }

  /**
   * Ties the pulse to real visibility, including when an ancestor hides this view.
   */
  @Override
  public void onVisibilityAggregated(boolean visible) {
    super.onVisibilityAggregated(visible);
    updateAnimation(visible);
  }

  @Override
  protected void onDetachedFromWindow() {
    // Stops the fade and the pulse so neither keeps running after the view is removed.
    animate().cancel();
    updateAnimation(false);
    super.onDetachedFromWindow();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float cx = getWidth() / 2f;
    // The glow centre sits 28% of the way down the logo, measured in this view's coordinates as
    // the column's top plus the logo's top within it.
    float cy = ((View) logo.getParent()).getTop() + logo.getTop() + logo.getHeight() * 0.28f;
    float radius = Math.min(getWidth() * 0.48f, dp(240));
    if (radius <= 0) {
      return;
    }

    // Goes from 0 at phase 0 to 1 at phase 0.5 and back to 0, so the repeat has no jump; phase
    // 0.25 gives 0.5.
    float pulseOpacity = (1f - (float) Math.cos(phase * Math.PI * 2)) / 2f;
    paint.setStyle(Paint.Style.FILL);
    // Centre alpha swings between 30 and 44 with the pulse, dims at 48% of the radius and is
    // transparent at the edge; the shader is cleared afterwards so later fills use plain colours.
    paint.setShader(new RadialGradient(
        cx,
        cy,
        radius,
        new int[] {
          Color.argb((int) (30 + 14 * pulseOpacity), 225, 177, 81),
          Color.argb(7, 151, 79, 28),
          Color.TRANSPARENT
        },
        new float[] {0f, 0.48f, 1f},
        Shader.TileMode.CLAMP));
    canvas.drawCircle(cx, cy, radius, paint);
    paint.setShader(null);

    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(dp(1));
    paint.setColor(Color.argb((int) (30 + 32 * pulseOpacity), 230, 194, 117));
    // The side is the smaller of 112dp and 28% of the width, scaled from 0.96 to 1.035 by the
    // pulse; save and restore keep the 45° rotation off the bar.
    float diamond = Math.min(dp(112), getWidth() * 0.28f) * (0.96f + pulseOpacity * 0.075f);
    canvas.save();
    canvas.rotate(45f, cx, cy);
    canvas.drawRoundRect(
        cx - diamond / 2f, cy - diamond / 2f,
        cx + diamond / 2f, cy + diamond / 2f,
        dp(16), dp(16), paint);
    canvas.restore();

    paint.setStyle(Paint.Style.FILL);
    // Kept at least 20dp above this view's bottom even if the column runs lower.
    float y = Math.min(getHeight() - dp(20), ((View) logo.getParent()).getBottom() - dp(18));
    float width = dp(62);
    paint.setColor(Color.argb(55, 200, 164, 95));
    canvas.drawRect(cx - width / 2f, y, cx + width / 2f, y + dp(1), paint);
    paint.setColor(Color.rgb(214, 182, 111));
    // The bright segment is 35% of the 62dp track, and phase slides its left edge across 65% of
    // it, so at phase 1 it ends exactly at the track's end (40.3 + 21.7 = 62); with no pulse it
    // rests centred at 32.5%.
    float progress = pulse != null ? phase * width * 0.65f : width * 0.325f;
    canvas.drawRect(
        cx - width / 2f + progress,
        y,
        cx - width / 2f + progress + width * 0.35f,
        y + dp(1),
        paint);
  }

  /**
   * Converts dp to pixels, rounded to the nearest; 24dp at density 2.75 gives 66.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
