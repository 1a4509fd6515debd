/*
 * Loads album artwork off the UI thread, picks a dominant accent colour for it with Palette, and
 * passes both to an ArtworkCallback. loadPath and loadBitmap build a two-layer TransitionDrawable
 * from the current placeholder to the new image; loadPlain returns only the bitmap and colour.
 * Each entry point posts a starter Runnable to mHandler. The starter cancels the previous task of
 * its kind and runs a new AsyncTask on THREAD_POOL_EXECUTOR, reposting itself after 200 ms if the
 * executor rejects it. Results reach deliver() through onPostExecute. A crossfade delivery
 * replaces placeholder with its new image, so each transition starts from the last one shown.
 */
package com.velmerix.music.artwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import androidx.palette.graphics.Palette;

import com.velmerix.music.PlayerActivity;
import com.velmerix.music.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

public class ArtworkLoader {

    /**
     * Both methods are called from deliver() inside onPostExecute, so they run on the main thread.
     * Crossfade loads call onTransition first and then onLoaded; plain loads call only onLoaded.
     */
    public interface ArtworkCallback {
        void onTransition(TransitionDrawable transition);
        void onLoaded(String mMAlbumArt, Bitmap mArt, int accentColor);
    }

    /**
     * Target edge length in pixels for decoded and scaled bitmaps. Every task constructor
     * overwrites it with its ImageView's width, or 600 when that width is unset, so the most
     * recently constructed task decides the size.
     */
    private int thumbnailSize = 0;
    private ArtworkCallback callback;

    private ArtResolver resolver;

    /**
     * Drawn as layer 0, the outgoing image, of the next TransitionDrawable. It starts as the
     * bundled transparent drawable and becomes layer 1 of each delivered crossfade.
     */
    private Drawable placeholder;

    /**
     * The last task started for each kind of load, kept so the next starter of that kind can
     * cancel it before starting a new one.
     */
    private CrossfadeArtTask crossfadeTask = null;
    private CrossfadeBitmapTask bitmapTask = null;
    private PlainArtTask plainTask = null;

    /**
     * The last starter posted for each kind of load, kept so a newer request can remove it from
     * mHandler before it runs.
     */
    private CrossfadeStarter crossfadeStarter;
    private BitmapStarter bitmapStarter;
    private PlainStarter plainStarter;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates this loader, and
     * every starter runs on that thread.
     */
    private Handler mHandler = new Handler();

    public ArtworkLoader(Context context) {
        // Used as the first "from" layer until a crossfade has been delivered or setPlaceholder is
        // called.
        placeholder = context.getResources().getDrawable(R.drawable.transparent);
        resolver = new ArtResolver();
    }

    /**
     * Replaces the outgoing layer for the next crossfade. A transition that is already built keeps
     * the drawable it captured.
     */
    public void setPlaceholder(Context context, Bitmap bmp) {
        placeholder = new BitmapDrawable(context.getResources(), bmp);
    }

    /**
     * Pending crossfade and bitmap starters are removed before posting, so only this bitmap is
     * loaded if several requests arrive before the handler runs. A task that is already executing
     * is cancelled later, by the starter's run().
     */
    public void loadBitmap(Context context, Bitmap bitmap, ImageView imageView) {

        if (crossfadeStarter != null)
            mHandler.removeCallbacks(crossfadeStarter);
        if (bitmapStarter != null)
            mHandler.removeCallbacks(bitmapStarter);

        bitmapStarter = new BitmapStarter(context, bitmap, imageView);
        mHandler.post(bitmapStarter);
    }

    /**
     * Only a pending path starter is removed here. A pending bitmap starter stays queued and still
     * runs.
     */
    public void loadPath(Context context, String albumArt, ImageView imageView) {

        if (crossfadeStarter != null)
            mHandler.removeCallbacks(crossfadeStarter);

        crossfadeStarter = new CrossfadeStarter(context, albumArt, imageView);
        mHandler.post(crossfadeStarter);
    }

    public void setCallback(ArtworkCallback callback) {
        this.callback = callback;
    }

    /**
     * Plain loads are queued and cancelled on their own, apart from the two crossfade kinds, and
     * never touch the placeholder.
     */
    public void loadPlain(Context context, String albumArt, ImageView imageView) {

        if (plainStarter != null)
            mHandler.removeCallbacks(plainStarter);

        plainStarter = new PlainStarter(context, albumArt, imageView);
        mHandler.post(plainStarter);
    }

    /**
     * Carries a task's output from doInBackground to onPostExecute. transition is null for plain
     * loads, and color is the Palette dominant colour, or black if Palette finds none.
     */
    private class ArtResult {
        public TransitionDrawable transition;
        public Bitmap bitmap;
        public int color;

        public ArtResult(TransitionDrawable transition, Bitmap bitmap, int color) {
            this.transition = transition;
            this.bitmap = bitmap;
            this.color = color;
        }
    }

    /**
     * Runs on mHandler's thread, so cancelling the old task and assigning bitmapTask both happen
     * on that one thread.
     */
    private class BitmapStarter implements Runnable {

        private WeakReference<Context> contextRef;
        private ImageView imageView;
        Bitmap bitmap;

        BitmapStarter(Context context, Bitmap bitmap, ImageView imageView) {
            this.contextRef = new WeakReference<>(context);
            this.bitmap = bitmap;
            this.imageView = imageView;
        }

        @Override
        public void run() {
            // cancel(true) makes the old task's isCancelled checks return null and makes its
            // deliver() skip the callback, so a slower earlier load cannot overwrite this one.
            if (bitmapTask != null)
                bitmapTask.cancel(true);

            // The context is held weakly; if it has been collected, the load is dropped without a
            // retry.
            Context context = contextRef.get();
            if (context == null)
                return;

            // The task's constructor reads imageView.getWidth() now, on the handler thread.
            bitmapTask = new CrossfadeBitmapTask(context, bitmap, imageView);

            try {
                bitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            catch (RejectedExecutionException err) {
                // executor is saturated, try again shortly
                mHandler.postDelayed(this, 200);
            }
        }
    }

    /**
     * Same cancel, start and retry sequence as BitmapStarter, but for a path load backed by
     * crossfadeTask.
     */
    private class CrossfadeStarter implements Runnable {

        private WeakReference<Context> contextRef;
        private String albumArt;
        private ImageView imageView;

        CrossfadeStarter(Context context, String albumArt, ImageView imageView) {
            this.contextRef = new WeakReference<>(context);
            this.albumArt = albumArt;
            this.imageView = imageView;
        }

        @Override
        public void run() {
            if (crossfadeTask != null)
                crossfadeTask.cancel(true);

            Context context = contextRef.get();
            if (context == null)
                return;

            crossfadeTask = new CrossfadeArtTask(context, albumArt, imageView);

            try {
                crossfadeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            catch (RejectedExecutionException err) {
                // executor is saturated, try again shortly
                mHandler.postDelayed(this, 200);
            }
        }
    }

    /**
     * Same cancel, start and retry sequence as the other starters, backed by plainTask.
     */
    private class PlainStarter implements Runnable {

        private WeakReference<Context> contextRef;
        private String albumArt;
        private ImageView imageView;

        PlainStarter(Context context, String albumArt, ImageView imageView) {
            this.contextRef = new WeakReference<>(context);
            this.albumArt = albumArt;
            this.imageView = imageView;
        }

        @Override
        public void run() {
            if (plainTask != null)
                plainTask.cancel(true);

            Context context = contextRef.get();
            if (context == null)
                return;

            plainTask = new PlainArtTask(context, albumArt, imageView);

            try {
                plainTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            catch (RejectedExecutionException err) {
                // executor is saturated, try again shortly
                mHandler.postDelayed(this, 200);
            }
        }
    }

    /**
     * Decodes artwork for a path without building a transition. The outcome is reported only
     * through onLoaded, and placeholder stays unchanged.
     */
    private class PlainArtTask extends AsyncTask<String, Void, ArtResult> {

        private WeakReference<Context> contextRef;
        private String path;

        public PlainArtTask(Context context, String path, ImageView imageView) {
            this.contextRef = new WeakReference<>(context);
            this.path = path;
            // getWidth() returns 0 before the view has been laid out, which triggers the 600-pixel
            // default below.
            thumbnailSize = imageView.getWidth();

            if (thumbnailSize == 0)
                thumbnailSize = 600;
        }

        /**
         * Runs on the main thread. It does nothing if the task was cancelled, computeArt returned
         * null, or the context was collected.
         */
        protected void deliver(ArtResult result) {
            if (this.isCancelled())
                return;

            if (result == null)
                return;

            Context context = contextRef.get();

            if (context == null)
                return;

            // The path itself goes back as the first argument, so the receiver can match the
            // result to its request.
            if (callback != null)
                callback.onLoaded(path, result.bitmap, result.color);
        }

        @Override
        protected ArtResult doInBackground(String... queries) {
            return computeArt(queries);
        }

        /**
         * Checks for cancellation before and after each costly step (decode, fallback decode,
         * Palette), so a superseded task stops early and returns null.
         */
        protected ArtResult computeArt(String... queries) {
            if (this.isCancelled())
                return null;

            Context context = contextRef.get();
            if (context == null)
                return null;

            Bitmap bitmap = ArtworkDecoder.decodeFromPath(context, path, thumbnailSize, true);

            // On the fallback path the string must parse as an integer, because Integer.valueOf
            // throws NumberFormatException otherwise.
            if (bitmap == null) {
                if (this.isCancelled())
                    return null;

                // no artwork found: fall back to a bundled image picked from the numeric id
                int fallback = resolver.thumbAt(Integer.valueOf(path));
                bitmap = ArtworkDecoder.decodeResourceScaled(context.getResources(),
                        fallback, thumbnailSize, thumbnailSize);

                // The scale always produces a square image. For example, with thumbnailSize 600,
                // an 800x500 fallback becomes 600x600; a bitmap 600 wide or narrower is kept as it
                // is.
                if (bitmap.getWidth() > thumbnailSize)
                    bitmap = Bitmap.createScaledBitmap(bitmap, thumbnailSize, thumbnailSize, false);
            }

            if (this.isCancelled())
                return null;

            Palette palette = Palette.from(bitmap).generate();
            // Black is returned when Palette finds no dominant swatch.
            int accentColor = palette.getDominantColor(Color.BLACK);

            return new ArtResult(null, bitmap, accentColor);
        }

        @Override
        protected void onPostExecute(ArtResult result) {
            deliver(result);
        }
    }

    /**
     * Crossfades from the current placeholder to a bitmap the caller supplied. No decoding happens
     * here; the work in the background is Palette analysis.
     */
    private class CrossfadeBitmapTask extends AsyncTask<String, Void, ArtResult> {

        private WeakReference<Context> contextRef;
        private Bitmap bitmap;

        public CrossfadeBitmapTask(Context context, Bitmap bitmap, ImageView imageView) {
            this.contextRef = new WeakReference<>(context);
            this.bitmap = bitmap;
            thumbnailSize = imageView.getWidth();

            if (thumbnailSize <= 0)
                thumbnailSize = 600;
        }

        protected void deliver(ArtResult result) {
            if (this.isCancelled())
                return;

            if (result == null)
                return;

            // The context must be a PlayerActivity, because this cast throws ClassCastException
            // for any other Context.
            PlayerActivity activity = (PlayerActivity) contextRef.get();

            if (activity == null)
                return;

            // Advanced only when the transition is delivered, so the next transition starts from
            // what this one ended on.
            placeholder = result.transition.getDrawable(1);
            if (callback != null) {
                callback.onTransition(result.transition);
                // The path argument is null because this load started from a bitmap, not a path.
                callback.onLoaded(null, result.bitmap, result.color);
            }
        }

        @Override
        protected ArtResult doInBackground(String... queries) {
            return computeArt(queries);
        }

        protected ArtResult computeArt(String... queries) {
            if (this.isCancelled())
                return null;

            Context context = contextRef.get();
            if (context == null)
                return null;

            // Reads the placeholder from the background thread. The layers are filled in before the
            // TransitionDrawable is built from them below.
            Drawable[] transitionLayers = new Drawable[2];
            transitionLayers[0] = placeholder;
            // Layer 1 is the caller's bitmap at its own size, not scaled to thumbnailSize.
            Drawable currentDrawable = new BitmapDrawable(context.getResources(), bitmap);
            transitionLayers[1] = currentDrawable;

            if (this.isCancelled())
                return null;

            Palette palette = Palette.from(bitmap).generate();
            int accentColor = palette.getDominantColor(Color.BLACK);

            TransitionDrawable transition = new TransitionDrawable(transitionLayers);
            // With cross-fade disabled, TransitionDrawable keeps layer 0 fully drawn while layer 1
            // fades in over it.
            transition.setCrossFadeEnabled(false);

            return new ArtResult(transition, bitmap, accentColor);
        }

        @Override
        protected void onPostExecute(ArtResult result) {
            deliver(result);
        }
    }

    /**
     * Decodes artwork for a path and crossfades to it from the current placeholder. If no artwork
     * decodes, it uses a bundled image chosen by resolver from the numeric path.
     */
    private class CrossfadeArtTask extends AsyncTask<String, Void, ArtResult> {

        private WeakReference<Context> contextRef;
        private String path;

        public CrossfadeArtTask(Context context, String path, ImageView imageView) {
            this.contextRef = new WeakReference<>(context);
            this.path = path;
            thumbnailSize = imageView.getWidth();

            if (thumbnailSize <= 0)
                thumbnailSize = 600;
        }

        protected void deliver(ArtResult result) {
            if (this.isCancelled())
                return;

            if (result == null)
                return;

            // The context must be a PlayerActivity, because this cast throws ClassCastException
            // for any other Context.
            PlayerActivity activity = (PlayerActivity) contextRef.get();

            if (activity == null)
                return;

            // Layer 1 becomes the outgoing image of the next crossfade of either kind.
            placeholder = result.transition.getDrawable(1);
            if (callback != null) {
                callback.onTransition(result.transition);
                callback.onLoaded(path, result.bitmap, result.color);
            }
        }

        @Override
        protected ArtResult doInBackground(String... queries) {
            return computeArt(queries);
        }

        protected ArtResult computeArt(String... queries) {
            if (this.isCancelled())
                return null;

            Context context = contextRef.get();
            if (context == null)
                return null;

            // Slot 0 holds the image being faded out and slot 1 the new one.
            Drawable[] transitionLayers = new Drawable[2];
            transitionLayers[0] = placeholder;

            // Null here means no artwork was decoded for the path, which sends control to the else
            // branch.
            Bitmap bitmap = ArtworkDecoder.decodeFromPath(context, path, thumbnailSize, false);

            if (bitmap != null) {
                // Images wider than thumbnailSize are forced to a square of that size; for
                // example, 1000x1000 becomes 600x600 when thumbnailSize is 600.
                if (bitmap.getWidth() > thumbnailSize)
                    bitmap = Bitmap.createScaledBitmap(bitmap, thumbnailSize, thumbnailSize, false);

                Drawable currentDrawable = new BitmapDrawable(context.getResources(), bitmap);
                transitionLayers[1] = currentDrawable;
            }
            else {
                // The path must parse as an integer for resolver.thumbAt, because Integer.valueOf
                // throws NumberFormatException otherwise.
                if (this.isCancelled())
                    return null;

                // no artwork found: fall back to a bundled image picked from the numeric id
                int fallback = resolver.thumbAt(Integer.valueOf(path));
                bitmap = ArtworkDecoder.decodeResourceScaled(context.getResources(),
                        fallback, thumbnailSize, thumbnailSize);

                if (bitmap.getWidth() > thumbnailSize)
                    bitmap = Bitmap.createScaledBitmap(bitmap, thumbnailSize, thumbnailSize, false);

                Drawable currentDrawable = new BitmapDrawable(context.getResources(), bitmap);
                transitionLayers[1] = currentDrawable;
            }

            // This last check skips the Palette pass and the TransitionDrawable when the load has
            // already been superseded.
            if (this.isCancelled())
                return null;

            Palette palette = Palette.from(bitmap).generate();
            int accentColor = palette.getDominantColor(Color.BLACK);

            TransitionDrawable transition = new TransitionDrawable(transitionLayers);
            transition.setCrossFadeEnabled(false);

            return new ArtResult(transition, bitmap, accentColor);
        }

        @Override
        protected void onPostExecute(ArtResult result) {
            deliver(result);
        }
    }
}
