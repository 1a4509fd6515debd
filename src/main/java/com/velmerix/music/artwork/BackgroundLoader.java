/*
 * Runs one AsyncTask per load on the shared thread pool. The constructor fixes the target size,
 * the background step decodes the embedded art or else a bundled fallback, and the main-thread
 * step shows the bitmap and calls the listener. Only the latest task is kept.
 */
package com.velmerix.music.artwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads a song's artwork off the main thread for a screen's header and background. Without
 * embedded art, the bundled fallback picked from the key (an album, playlist or song id) is used.
 * The bitmap is shown in the given ImageView, if any, and passed to the listener.
 */
public class BackgroundLoader {

    public interface LoadListener {
        void onLoaded(Bitmap bitmap);
    }

    private LoadListener listener;
    private ArtResolver resolver = new ArtResolver();
    private LoadTask task;

    public BackgroundLoader() {
    }

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }

    public void load(Context context, ImageView imageView, String songId, String key) {
        // Cancels the previous task so a slower, older load cannot replace the newer result.
        if (task != null)
            task.cancel(true);

        task = new LoadTask(context, imageView, songId, key);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Held weakly so the Context can be collected while the task runs; both steps stop once it
         * is gone.
         */
        private WeakReference<Context> contextRef;
        private ImageView imageView;
        private String songId;
        private String key;
        private int size;

        LoadTask(Context context, ImageView imageView, String songId, String key) {
            this.contextRef = new WeakReference<>(context);
            this.imageView = imageView;
            this.songId = songId;
            this.key = key;
            // The width is read on the calling thread. A view that is not laid out yet reports 0,
            // and then 600 px is used.
            size = imageView != null ? imageView.getWidth() : 0;
            if (size <= 0)
                size = 600;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Context context = contextRef.get();
            if (context == null || this.isCancelled())
                return null;

            Bitmap bitmap = ArtworkDecoder.decodeFromPath(context, songId, size, true);
            // key must parse as a decimal int, or Integer.valueOf throws NumberFormatException on
            // the worker thread.
            if (bitmap == null)
                bitmap = ArtworkDecoder.decodeResourceScaled(context.getResources(),
                        resolver.thumbAt(Integer.valueOf(key)), size, size);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Skips a missing bitmap, a cancelled task or a Context that has been collected.
            if (bitmap == null || this.isCancelled() || contextRef.get() == null)
                return;

            if (imageView != null)
                imageView.setImageBitmap(bitmap);

            if (listener != null)
                listener.onLoaded(bitmap);
        }
    }
}
