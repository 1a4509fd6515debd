package com.velmerix.music.host;

// The Android host's visualizer, which Robolectric's ShadowVisualizer leaves mostly out (it answers
// no capture size range or maximum capture rate and never captures on its own). A phone-like one:
// capture sizes 128..1024, at most 20 captures a second. Once enabled with a data-capture listener,
// it hands the listener, at the rate asked for, the FFT of the PCM that the session's tracks
// (ShadowClockedAudioTrack) play at that moment: normalized to the 8-bit range as
// SCALING_MODE_NORMALIZED does, in Visualizer.getFft's layout and scale; silence while they don't
// play. Captures come on the looper of the thread that set the listener, on the test clock. Test
// class path only; a test asks for it with
// @Config(shadows = {ShadowDeviceVisualizer.class, ShadowClockedAudioTrack.class}).

import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class ShadowDeviceVisualizer extends ShadowVisualizer {
    private int session;
    private Handler handler;
    private long periodMs;
    private boolean capturing;
    /** When the next capture is due; captures keep to this grid, skipping any the clock jumped over. */
    private long nextMs;
    private final Runnable capture = new Runnable() {
        @Override
        public void run() {
            synchronized (ShadowDeviceVisualizer.this) {
                if (!capturing) return;
                long now = SystemClock.uptimeMillis();
                nextMs = now + periodMs - (now - nextMs) % periodMs;
                handler.postAtTime(this, nextMs);
            }
            try {
                triggerDataCapture();
            } catch (IllegalStateException e) {
                // disabled or released meanwhile
            }
        }
    };

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[] {128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }

    @Implementation
    protected int native_setup(Object visualizerThis, int audioSession, int[] id, Parcel attributionSource) {
        session = audioSession;
        return Visualizer.SUCCESS;
    }

    /** Captures come on the calling thread's looper (the main one if it has none), rate in mHz. */
    @Implementation
    @Override
    protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate, boolean waveform, boolean fft) {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        periodMs = 1000000L / rate;
        return super.setDataCaptureListener(listener, rate, waveform, fft);
    }

    @Implementation
    @Override
    protected synchronized int native_setEnabled(boolean enabled) {
        int status = super.native_setEnabled(enabled);
        if (handler != null) {
            handler.removeCallbacks(capture);
            capturing = enabled && status == Visualizer.SUCCESS;
            if (capturing) {
                nextMs = SystemClock.uptimeMillis() + periodMs;
                handler.postAtTime(capture, nextMs);
            }
        }
        return status;
    }

    @Implementation
    @Override
    protected synchronized void native_release() {
        capturing = false;
        if (handler != null) handler.removeCallbacks(capture);
        super.native_release();
    }

    /**
     * As the platform: the mix's captureSize samples, scaled so the peak is 0.99 of the 8-bit
     * range, then a real FFT X scaled by 8 / captureSize and halved until it fits a byte:
     * fft[0] = X0, fft[1] = X(n/2), then Re and Im of X1 .. X(n/2 - 1).
     */
    @Implementation
    @Override
    protected int native_getFft(byte[] fft) {
        int n = fft.length;
        double[] re = new double[n];
        double[] im = new double[n];
        double peak = 0;
        for (ShadowClockedAudioTrack track : ShadowClockedAudioTrack.ofSession(session)) {
            float[] samples = track.playingNow(n);
            for (int i = 0; i < n; i++) re[i] += samples[i];
        }
        for (int i = 0; i < n; i++) peak = Math.max(peak, Math.abs(re[i]));
        for (int i = 0; i < n; i++) {
            re[i] = peak == 0 ? 0 : Math.max(-128, Math.min(127, Math.floor(re[i] * 0.99 / peak * 128)));
        }
        transform(re, im);
        fft[0] = toByte(re[0] * 8 / n);
        fft[1] = toByte(re[n / 2] * 8 / n);
        for (int k = 1; k < n / 2; k++) {
            fft[2 * k] = toByte(re[k] * 8 / n);
            fft[2 * k + 1] = toByte(im[k] * 8 / n);
        }
        return Visualizer.SUCCESS;
    }

    private static byte toByte(double value) {
        int v = (int) Math.round(value);
        while (v > 127 || v < -128) v >>= 1;
        return (byte) v;
    }

    /** An in-place radix-2 FFT; the length is a power of two. */
    private static void transform(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            for (int k = 0; k < len / 2; k++) {
                double wr = Math.cos(-2 * Math.PI * k / len);
                double wi = Math.sin(-2 * Math.PI * k / len);
                for (int a = k; a < n; a += len) {
                    int b = a + len / 2;
                    double xr = re[b] * wr - im[b] * wi;
                    double xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
    }
}
