package com.velmerix.music.artwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Blurs artwork off the main thread for the glass backgrounds and hands back a two-layer
 * transition from the previous blurred image to the new one. A newer load cancels an older one
 * still running.
 */
public class BlurLoader {

    public interface BlurListener {
        void onBlurred(TransitionDrawable transition, int duration);
    }

    private static final int BLUR_SIZE = 100;
    private static final int BLUR_RADIUS = 6;

    private BlurListener listener;
    /** The layer the next transition fades out from. */
    private Drawable previous = new ColorDrawable(Color.TRANSPARENT);
    private BlurTask task;

    public BlurLoader(Context context) {
    }

    public void setListener(BlurListener listener) {
        this.listener = listener;
    }

    public void load(Context context, Bitmap bitmap, int duration) {
        if (task != null)
            task.cancel(true);

        task = new BlurTask(context, bitmap, duration);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class BlurTask extends AsyncTask<Void, Void, Drawable> {

        private WeakReference<Context> contextRef;
        private Bitmap bitmap;
        private int duration;

        BlurTask(Context context, Bitmap bitmap, int duration) {
            this.contextRef = new WeakReference<>(context);
            this.bitmap = bitmap;
            this.duration = duration;
        }

        @Override
        protected Drawable doInBackground(Void... voids) {
            Context context = contextRef.get();
            if (context == null || bitmap == null || this.isCancelled())
                return null;

            // Blurring a small copy is much cheaper and looks the same once stretched.
            int width = Math.max(1, Math.min(BLUR_SIZE, bitmap.getWidth()));
            int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
            Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);

            return new BitmapDrawable(context.getResources(), ArtworkDecoder.blur(context, small, BLUR_RADIUS));
        }

        @Override
        protected void onPostExecute(Drawable blurred) {
            if (blurred == null || this.isCancelled() || contextRef.get() == null)
                return;

            TransitionDrawable transition = new TransitionDrawable(new Drawable[]{previous, blurred});
            transition.setCrossFadeEnabled(true);
            previous = blurred;

            if (listener != null)
                listener.onBlurred(transition, duration);
        }
    }
}
