package com.velmerix.music.host;

// The Android host's surface for a TextureView, which Robolectric doesn't make: with no hardware
// renderer the view never gets its SurfaceTexture (onSurfaceTextureAvailable is not called) and
// lockCanvas() returns null. Here the surface is made once the view is laid out with a size and
// shown (Robolectric leaves the window's own visibility GONE, so that isn't asked); lockCanvas()
// gives a canvas over a bitmap of the view's size, unlockCanvasAndPost keeps that frame and waits a
// display frame (16 ms), and drawing the view (as a screenshot does) draws the last frame posted.
// Detaching releases the surface as on a device. Test class path only; a test asks for it with
// @Config(shadows = ShadowBitmapTextureView.class).

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class ShadowBitmapTextureView extends ShadowTextureView {
    private static final long FRAME_MS = 16;
    @RealObject
    private TextureView view;
    private ViewTreeObserver observer;
    private final ViewTreeObserver.OnGlobalLayoutListener onLayout = this::makeSurface;
    /** The bitmap lockCanvas draws on, and the last one posted. */
    private Bitmap drawing;
    private Bitmap posted;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, view).onAttachedToWindow();
        observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(onLayout);
    }

    @Implementation
    protected void onDetachedFromWindowInternal() {
        observer.removeOnGlobalLayoutListener(onLayout);
        reflector(TextureViewReflector.class, view).onDetachedFromWindowInternal();
    }

    private void makeSurface() {
        int width = view.getWidth();
        int height = view.getHeight();
        if (view.isAvailable() || width == 0 || height == 0 || !view.isShown()) return;
        SurfaceTexture surface = new SurfaceTexture(false);
        reflector(TextureViewReflector.class, view).setSurface(surface);
        if (view.getSurfaceTextureListener() != null) {
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Implementation
    protected synchronized Canvas lockCanvas(Rect dirty) {
        if (!view.isAvailable()) return null;
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        if (drawing == null || drawing.getWidth() != width || drawing.getHeight() != height) {
            drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        return new Canvas(drawing);
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        synchronized (this) {
            Bitmap frame = drawing;
            drawing = posted;
            posted = frame;
        }
        try {
            Thread.sleep(FRAME_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation
    @Override
    protected synchronized void draw(Canvas canvas) {
        if (posted != null) canvas.drawBitmap(posted, 0, 0, null);
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void onDetachedFromWindowInternal();

        @Accessor("mSurface")
        void setSurface(SurfaceTexture surface);
    }
}
