/*
 * Draws a soft, tinted shadow under a circular or rounded-square shape, and fades its tint and
 * strength when the shadow colour changes. On the first size change with a non-zero size, the
 * plain shape is drawn once into a bitmap, halved, blurred by ArtworkDecoder and scaled back up.
 * From then on onDraw paints that cached bitmap shifted down by shadowOffset. setShadowLevel turns
 * a colour into a target alpha from its luminance, then either applies it at once or runs a 500 ms
 * animator that tints the paint through a SRC_ATOP colour filter and moves its alpha. setShape
 * should come before layout, because the rectangle bounds and the cached bitmap are built from it
 * in onSizeChanged.
 */
package com.velmerix.music.widget;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.velmerix.music.R;
import com.velmerix.music.artwork.ArtworkDecoder;

public class ShadowView extends View {

    private int shapeSize = 0;
    private int cornerRadius;
    private boolean darkMode = false;
    private boolean circular = false;
    /**
     * Upper limit for alphaFactor, set by setMaxAlpha or setAlpha.
     */
    private float maxAlpha = 1f;
    /**
     * Multiplier on the paint alpha; during an animation it ramps toward maxAlpha with the
     * animated fraction.
     */
    private float alphaFactor = 1f;
    /**
     * Alpha at which the next animation begins; it is updated on end or cancel, so a new animation
     * continues from where the last one stopped.
     */
    private int startAlpha = 0;
    private int currentAlpha = 0;
    private int targetAlpha = 0;
    private int shadowOffset = 64;
    private int transparentColor;
    private int currentColor;
    private int targetColor;
    private Paint paint;
    private Bitmap shadowBitmap;
    private ValueAnimator colorAnimator;
    private RectF bounds = new RectF();
    private int width, height;

    public ShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private Bitmap createShadowBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // draw() runs onDraw while shadowBitmap is still null, so the plain shape is rendered with
        // the paint's current colour filter and alpha.
        draw(canvas);
        // The blur works on a half-size copy, which is then scaled back to full size; integer
        // division turns a width of 301 into 150.
        bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width / 2), Math.round(height / 2), true);
        return Bitmap.createScaledBitmap(ArtworkDecoder.blur(getContext(), bitmap, shadowOffset), width, height, true);
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.BLACK);
        setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        transparentColor = getResources().getColor(R.color.transparent);
        currentColor = transparentColor;
        shadowOffset = getResources().getDimensionPixelSize(R.dimen.sixteen_dp);
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.eight_dp);
    }

    private void startShadowAnimation() {
        if (width > 0 && height > 0) {
            // The bitmap is built only while shadowBitmap is null, so later size or shape changes
            // keep the first one.
            if (shadowBitmap == null) {
                shadowBitmap = createShadowBitmap(width, height);
            }
            if (colorAnimator != null) {
                colorAnimator.cancel();
            }
            // Starting from currentColor lets a restarted animation continue from the colour shown
            // when the previous one was cancelled.
            colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), currentColor, targetColor);
            colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    currentColor = (int) animator.getAnimatedValue();
                    PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP);
                    paint.setColorFilter(colorFilter);
                    // Alpha moves linearly from startAlpha to targetAlpha: going from 40 to 120,
                    // fraction 0.25 gives 40 + 20 = 60.
                    currentAlpha = startAlpha + Float.valueOf((targetAlpha - startAlpha) * animator.getAnimatedFraction()).intValue();
                    // alphaFactor follows the fraction until it reaches maxAlpha and then stays
                    // there; with maxAlpha 1 and alphaFactor 0, fraction 0.5 gives 0.5.
                    alphaFactor = alphaFactor < maxAlpha
                            ? maxAlpha * animator.getAnimatedFraction()
                            : maxAlpha;
                    paint.setAlpha(Math.round(currentAlpha * alphaFactor));
                    invalidate();
                }
            });
            colorAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    startAlpha = currentAlpha;
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    startAlpha = currentAlpha;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            colorAnimator.setDuration(500);
            colorAnimator.start();
        }
    }

    public void setShape(boolean darkMode, boolean circular, int size) {
        this.darkMode = darkMode;
        this.circular = circular;
        this.shapeSize = size;
        invalidate();
    }

    public void setMaxAlpha(int level) {
        // The int level becomes the alpha ceiling, and the animation is replayed toward the same
        // target colour.
        maxAlpha = level;
        startShadowAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shadowBitmap == null) {
            if (circular) {
                // The circle is centred horizontally, and its centre lies shapeSize/2 +
                // shadowOffset/2 from the top.
                canvas.drawCircle(width / 2, shapeSize / 2 + shadowOffset / 2, shapeSize / 2, paint);
            } else {
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
            }
        } else {
            canvas.drawBitmap(shadowBitmap, 0, shadowOffset, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // Bounds are centred horizontally and run from shadowOffset down to shapeSize; for example
        // width 300 and shapeSize 200 give left 50 and right 250.
        if (!circular && shapeSize != 0) {
            bounds.left = (width - shapeSize) / 2;
            bounds.top = shadowOffset;
            bounds.right = (width - shapeSize) / 2 + shapeSize;
            bounds.bottom = shapeSize;
        }
        startShadowAnimation();
    }

    public void setShadowLevel(int level, boolean animated) {
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        targetColor = level;
        // Luminance in 0..1 picks the shadow alpha. In dark mode it falls from 64 as the colour
        // brightens (r = 1 gives 13). In light mode near-black gets 64, r below 0.5 gets 96r + 32
        // (r = 0.3 gives 60), and brighter colours get a steeper slope (r = 0.8 gives 156).
        double r = ColorUtils.calculateLuminance(level);
        int a;
        if (darkMode) {
            a = Double.valueOf(64 - r * (128 - 77)).intValue();
        } else {
            if (r < 0.01) {
                a = 64;
            } else if (r < 0.5) {
                a = Double.valueOf(96 * r + 32).intValue();
            } else {
                a = Double.valueOf(r * (r < 0.7 ? 163 : 175) + 16).intValue();
            }
        }
        targetAlpha = a;
        if (animated) {
            startShadowAnimation();
        } else {
            // Without animation, the colour and alpha jump to the target, and startAlpha is synced
            // so that a later animation starts from here.
            currentColor = level;
            paint.setColorFilter(new PorterDuffColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP));
            startAlpha = currentAlpha = targetAlpha;
            paint.setAlpha(Math.round(currentAlpha * alphaFactor));
            invalidate();
        }
    }

    @Override
    public void setAlpha(float alpha) {
        // The View's own alpha property is left as it is; the value only caps the paint alpha, and
        // 0 clears the paint alpha at once.
        maxAlpha = alpha;
        if (alpha == 0) {
            alphaFactor = 0;
            paint.setAlpha(Math.round(currentAlpha * alpha));
            invalidate();
        }
    }

    /**
     * The flag is only stored; it takes effect at the next setShadowLevel call.
     */
    public void setDarkMode(boolean enabled) {
        darkMode = enabled;
    }
}
