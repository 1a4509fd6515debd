/*
 * Draws a ring of audio-reactive bars on a TextureView from the FFT of an audio session.
 * captureUpdater creates a Visualizer on a private HandlerThread, and each FFT capture is stored
 * in fftData. A separate draw thread loops in run(), reducing the latest capture to nine smoothed
 * band levels and painting 9 × 21 rotated bars per frame. Visualizer access is guarded by the
 * captureUpdater monitor, which its synchronized run() also holds. Bars appear only after both
 * onSizeChanged and setLayout have supplied sizes; start() and stop() switch capture and the draw
 * loop, and disable() blocks further session and layout calls.
 */
package com.velmerix.music.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.TextureView;

import com.velmerix.music.R;

public class VisualizerTextureView extends TextureView
        implements Visualizer.OnDataCaptureListener, TextureView.SurfaceTextureListener, Runnable {

    /**
     * Equals bandCount × barCount (9 × 21), so the bars of all bands together go exactly once
     * around the ring.
     */
    private final int circleSegments = 189;
    private final int bandCount = 9;
    private final float bassFallTime = 300f; // decay time for the first bar in ms
    private final float fallTime = 200f; // decay time for the remaining bars in ms
    private Context mContext;
    private Handler mHandler;
    private HandlerThread workerThread;
    private Visualizer visualizer = null;
    private int sampleRange;
    private int sampleValue;
    private int firstBandSize;
    /**
     * Bands taken from the low end of the spectrum: the bass band plus two more.
     */
    private int lowBandCount = 3;
    private int lowBandEnd;
    private int lowBandSize;
    private int midBandSize;
    private float bandMax;
    private int sampleIndex = 0;
    private int bandIndex = 0;
    private int highBandCount;
    private int highRange;
    private int highStep;
    private int barSize;
    private int halfSize;
    private int centerX;
    private int centerY;
    private int barCornerRadius;
    private int barLeft;
    private int barBottom;
    private int pivotX;
    private int pivotY;
    private float rotationStep;
    private float[] barFactors;
    private int barFactorCenter;
    private int barCount = 21;
    private int barMaxLength;
    private float currentLevel;
    private float barLength;
    /**
     * Levels actually drawn, each in 0..1; they fall gradually toward bandLevels instead of
     * dropping at once.
     */
    private float[] displayLevels = new float[bandCount];
    /**
     * Per-frame levels for the nine bands, in 0..1 after scaling and clamping.
     */
    private float[] bandLevels = new float[bandCount];
    private volatile boolean running = false;
    private Thread drawThread = null;
    private boolean surfaceReady = false;
    private Canvas drawCanvas = null;
    private boolean released = false;
    private Paint paint;
    private int color = Color.WHITE;
    private int width;
    private int spacing;
    private float fallStep;
    private float bassFallStep;
    private byte[] fftFrame = null;
    private byte[] fftData = null;
    private float riseOffset = 0f;
    private float now = 0;
    private float lastTime = 0f;
    private float elapsedTime = 0f;
    private int yOffset;
    private int prevOffset;
    private int prevSize;
    private int maxBarOffset = 0;
    /**
     * −1 means no session; captureUpdater rebuilds the Visualizer only when pendingSessionId is
     * set and differs from activeSessionId.
     */
    private int activeSessionId = -1;
    private int pendingSessionId = -1;
    private boolean mStopped = true;
    /**
     * False tells the draw thread, when its loop ends, to paint one frame with all levels zeroed.
     */
    private boolean clearPending = true;

    private Runnable captureUpdater = new Runnable() {
        @Override
        public synchronized void run() {
            if (released) return;
            if (pendingSessionId == activeSessionId) return;
            if (pendingSessionId == -1) return;
            if (visualizer != null) {
                try {
                    visualizer.release();
                } catch (Exception e) {
                    // Do nothing
                }
            }
            activeSessionId = pendingSessionId;
            // Band sizes follow the largest capture size. With 1024 bytes, sampleRange is 682,
            // lowBandEnd 75, lowBandSize 8, midBandSize 33, and highStep 101 across six high
            // bands.
            int[] captureRange = Visualizer.getCaptureSizeRange();
            sampleRange = captureRange[1] * 2 / 3;
            firstBandSize = sampleRange / bandCount;
            lowBandEnd = firstBandSize;
            lowBandSize = lowBandEnd / bandCount;
            midBandSize = lowBandEnd * 4 / bandCount;
            highBandCount = bandCount - lowBandCount;
            highRange = sampleRange - lowBandEnd;
            highStep = highRange / highBandCount;
            visualizer = new Visualizer(activeSessionId);
            visualizer.setEnabled(false);
            visualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
            visualizer.setCaptureSize(captureRange[1]);
            // Capture FFT data only, no waveform
            visualizer.setDataCaptureListener(VisualizerTextureView.this, Visualizer.getMaxCaptureRate(), false, true);
            // Capture is enabled only if start() has already run, so a session change while
            // stopped stays silent.
            visualizer.setEnabled(!mStopped);
        }
    };

    public VisualizerTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        workerThread = new HandlerThread("VisualizerHandlerThread");
        workerThread.start();
        mHandler = new Handler(workerThread.getLooper());
        setOpaque(false);
        setSurfaceTextureListener(this);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        spacing = context.getResources().getDimensionPixelSize(R.dimen.four_dp);
        // barSize is still 0 when this runs, so the maximum bar length is four spacings.
        barMaxLength = spacing * 4 - barSize;
        maxBarOffset = spacing * 2;
        // barCount / 2 is integer division, so the centre index is 10.
        barFactorCenter = Double.valueOf(Math.ceil(barCount / 2)).intValue();
        barFactors = new float[barCount];
        float d = 0;
        // Parabolic profile d(2 − d) with d = i/10: bar 0 gets 0, bar 5 gets 0.75, bar 10 gets 1
        // and bar 20 gets 0, so each band's bars peak in the middle.
        for (int i = 0; i < barFactors.length; i++) {
            d = (float) i / barFactorCenter;
            barFactors[i] = d * (2 - d);
        }
    }

    private void computeBandLevels(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        // On the first call lastTime is 0, so elapsedTime is the whole uptime, and every display
        // level jumps straight to its band level.
        now = SystemClock.uptimeMillis();
        elapsedTime = now - lastTime;
        lastTime = now;
        sampleIndex = 0;
        bandIndex = 0;
        // With the 1024 example, the bass band reads bytes 0–7 and the next two low bands read 33
        // bytes each (8–40, 41–73). The six high bands read 101 bytes each, from 74 up to 679.
        bandMax = 0;
        // Compute bass band
        for (; sampleIndex < lowBandSize; sampleIndex++) {
            // Bytes are signed, so negative values never raise bandMax above its starting 0;
            // dividing by 128 and clamping gives 0..1.
            sampleValue = bytes[sampleIndex];
            if (sampleValue > bandMax) {
                bandMax = sampleValue;
            }
        }
        bandLevels[bandIndex] = Math.min((float) bandMax / 128f, 1);
        bandIndex++;
        // Compute the remaining low bands
        while (sampleIndex < lowBandEnd) {
            bandMax = 0;
            for (int i = 0; i < midBandSize; i++) {
                sampleValue = bytes[sampleIndex];
                if (sampleValue > bandMax) {
                    bandMax = sampleValue;
                }
                sampleIndex++;
            }
            bandLevels[bandIndex] = Math.min((float) bandMax / 128f, 1);
            bandIndex++;
            if (bandIndex >= lowBandCount) {
                break;
            }
        }
        // Compute high frequency bands
        while (sampleIndex < sampleRange) {
            bandMax = 0;
            for (int i = 0; i < highStep; i++) {
                sampleValue = bytes[sampleIndex];
                if (sampleValue > bandMax) {
                    bandMax = sampleValue;
                }
                sampleIndex++;
            }
            bandLevels[bandIndex] = Math.min((float) bandMax / 128f, 1);
            bandIndex++;
            if (bandIndex >= bandCount) {
                break;
            }
        }
        // Scale up band amplitudes for display purpose
        bandLevels[0] = Math.min(bandLevels[0] * 1.5f, 1);
        bandLevels[1] = Math.min(bandLevels[1] * 2.5f, 1);
        bandLevels[2] = Math.min(bandLevels[2] * 4f, 1);
        bandLevels[3] = Math.min(bandLevels[3] * 1.5f, 1);
        for (int i = 4; i < bandLevels.length - 2; i++) {
            bandLevels[i] = Math.min(bandLevels[i] * 16f, 1);
        }
        for (int i = bandLevels.length - 2; i < bandLevels.length; i++) {
            bandLevels[i] = Math.min(bandLevels[i] * 24f, 1);
        }
        // Update the display bar heights:
        // 1. If the current band amplitude is greater than the bar height, set the bar height to the current band amplitude
        // 2. If the current band amplitude is less than the bar height, reduce the bar height by the decay amount per time elapsed since last update
        // 3. If the new bar height is less than the current band amplitude (or less than zero), reset the bar height to the current band amplitude
        bassFallStep = elapsedTime / bassFallTime;
        if (bandLevels[0] < displayLevels[0]) {
            displayLevels[0] -= bassFallStep;
            if (displayLevels[0] < bandLevels[0] || displayLevels[0] < 0f) {
                displayLevels[0] = bandLevels[0];
            }
        } else {
            displayLevels[0] = bandLevels[0];
        }
        fallStep = elapsedTime / fallTime;
        for (int i = 1; i < bandLevels.length; i++) {
            if (bandLevels[i] < displayLevels[i]) {
                displayLevels[i] -= fallStep;
                if (displayLevels[i] < bandLevels[i] || displayLevels[i] < 0f) {
                    displayLevels[i] = bandLevels[i];
                }
            } else {
                displayLevels[i] = bandLevels[i];
            }
        }
    }

    private void updateBarLayout() {
        if (width > 0 && halfSize > 0) {
            // The bar column is centred on pivotX, and its base sits halfSize + spacing + barSize
            // above pivotY. Rotating about the pivot therefore puts the bars on a ring just
            // outside a circle of radius halfSize, and yOffset shifts the whole ring horizontally.
            barLeft = centerX + halfSize - barSize / 2 + yOffset;
            barBottom = centerY - spacing - barSize;
            pivotX = centerX + halfSize + yOffset;
            pivotY = centerY + halfSize;
        }
    }

    private void drawBars() {
        if (!surfaceReady) {
            return;
        }
        drawCanvas = lockCanvas();
        if (drawCanvas == null) {
            return;
        }
        // The view is not opaque, so the previous frame must be cleared to transparent.
        drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        if (barSize > 0) {
            drawCanvas.save();
            // The bass level pushes every bar outward by up to maxBarOffset (two spacings).
            riseOffset = displayLevels[0] * maxBarOffset;
            for (int i = 0; i < bandCount; i++) {
                currentLevel = displayLevels[i];
                barLength = barMaxLength * currentLevel;
                for (int j = 0; j < barCount; j++) {
                    // At level 0 a bar is a barSize square with fully rounded corners, a dot; the
                    // level lengthens it outward by barMaxLength × level × its profile factor.
                    drawCanvas.drawRoundRect(
                            barLeft,
                            barBottom - barLength * barFactors[j] - riseOffset,
                            barLeft + barSize,
                            barBottom + barSize - riseOffset,
                            barCornerRadius,
                            barCornerRadius,
                            paint);
                    // Each bar turns the canvas by 360/189 degrees, so band i covers ring
                    // positions 21i to 21i + 20; restore then undoes all 189 rotations.
                    drawCanvas.rotate(rotationStep, pivotX, pivotY);
                }
            }
            drawCanvas.restore();
        }
        unlockCanvasAndPost(drawCanvas);
    }

    /**
     * With deferred true, running stays false, so the new thread skips the loop and only paints
     * the zeroed frame if clearPending is false.
     */
    public void startDrawThread(boolean deferred) {
        // Returns while a loop is running, so only one thread draws at a time.
        if (running) {
            return;
        }
        if (!deferred) {
            running = true;
        }
        drawThread = new Thread(this);
        drawThread.start();
    }

    public void setOffsets(int y, int size) {
        // From a fresh state, setOffsets(30, 50) stores 30 and 50 and gives yOffset 0; a following
        // setOffsets(10, 50) then gives yOffset −50. If the first y was 0 or less, later calls
        // with a positive y use that y unchanged.
        if (prevOffset > 0 && size > 0) {
            y = -size;
        } else if (prevSize <= 0 || y <= 0) {
            prevOffset = y;
            prevSize = size;
            y = 0;
        }
        yOffset = y;
        updateBarLayout();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The draw thread is told to stop but is not joined. Setting pendingSessionId to −1 makes
        // any still-queued captureUpdater return early, and once the worker has quit, later posts
        // never run.
        running = false;
        synchronized (captureUpdater) {
            if (visualizer != null) {
                visualizer.release();
                visualizer = null;
            }
            pendingSessionId = -1;
        }
        workerThread.quit();
        activeSessionId = -1;
        super.onDetachedFromWindow();
    }

    /**
     * Runs on the Visualizer's capture thread. Because run() reads fftData every frame, the same
     * capture is redrawn, with decay applied, until a new one arrives.
     */
    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int i) {
        // Only keep a reference; the drawing thread picks it up in run()
        fftData = bytes;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceReady = true;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        surfaceReady = false;
        // Returning true lets TextureView release the SurfaceTexture itself; once surfaceReady is
        // false, drawBars stops locking the canvas.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Do nothing
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Do nothing
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        updateBarLayout();
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int i) {
        // Do nothing
    }

    /**
     * Leaves clearPending false when the view ends up stopped, so the next draw thread to finish
     * paints the zeroed frame.
     */
    public void setSessionActive(int sessionId, boolean active) {
        if (released) {
            return;
        }
        setAudioSessionId(sessionId);
        if (active) start(); else stop();
        if (mStopped) {
            clearPending = false;
        }
    }

    public void setLayout(int size, int centerX, int centerY) {
        if (released) {
            return;
        }
        halfSize = size / 2;
        this.centerX = centerX;
        this.centerY = centerY;
        // Bar width is just under one segment of the circumference. Size 400 gives halfSize 200
        // and 2π·200/189/2 ≈ 3.3, which truncates to 3; barSize is then 3 + 57/20 = 5, with corner
        // radius 2.
        int circleLength = (int) ((2f * Math.PI * halfSize) / circleSegments / 2);
        barSize = circleLength + circleLength * 19 / 20;
        barCornerRadius = barSize / 2;
        updateBarLayout();
        rotationStep = 360f / circleSegments;
    }

    @Override
    public void run() {
        int i = 0;
        drawCanvas = null;
        while (running) {
            // Copying the shared reference once means the whole frame works on one capture, even
            // if a new one arrives meanwhile.
            fftFrame = fftData;
            computeBandLevels(fftFrame);
            drawBars();
        }
        // After the loop ends, one frame with every level at zero leaves the ring as a circle of
        // dots; clearPending keeps this from repeating.
        if (!clearPending) {
            clearPending = true;
            for (i = 0; i < displayLevels.length; i++) {
                displayLevels[i] = 0;
            }
            drawBars();
        }
    }

    public void setAudioSessionId(int sessionId) {
        // The Visualizer is recreated on the worker thread
        pendingSessionId = sessionId;
        // captureUpdater runs on the worker thread, and repeated posts with an unchanged id do
        // nothing there.
        mHandler.post(captureUpdater);
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
        // While stopped, a deferred draw thread repaints the resting dots in the new colour.
        if (mStopped) {
            clearPending = false;
            startDrawThread(true);
        }
    }

    public void start() {
        mStopped = false;
        clearPending = false;
        // The Visualizer may not exist yet if captureUpdater has not run; in that case it enables
        // itself from mStopped when it is created.
        synchronized (captureUpdater) {
            if (visualizer != null) {
                visualizer.setEnabled(true);
            }
        }
        startDrawThread(false);
    }

    /**
     * Returns early when already stopped. Otherwise it waits for the draw thread to finish,
     * including its final zeroed frame, before disabling capture.
     */
    public void stop() {
        if (mStopped) {
            return;
        }
        mStopped = true;
        clearPending = false;
        running = false;
        if (drawThread != null) {
            try {
                drawThread.join();
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        synchronized (captureUpdater) {
            if (visualizer != null) {
                visualizer.setEnabled(false);
            }
        }
    }

    public void disable() {
        // From now on, released makes setSessionActive, setLayout and captureUpdater return at
        // once.
        released = true;
        setVisibility(GONE);
    }

}
