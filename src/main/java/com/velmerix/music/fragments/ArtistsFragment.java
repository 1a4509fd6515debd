/*
 * Shows the device's artists in a list, loading them from MediaStore on a background thread and
 * then filling in each artist's album ids with a second background task. reloadArtists posts
 * loadRunnable on the handler. The runnable starts an ArtistsLoadTask, whose result gives the
 * fragment the open cursor and the artist list and starts an ArtistAlbumsTask; that task's map of
 * artist id to album ids then goes to the adapter. The tasks share artistsCursor, artists,
 * albumsTask and artistsAdapter with the fragment, and onActivityCreated must run first because it
 * creates the adapter the tasks write to.
 */
package com.velmerix.music.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmerix.music.ArtistActivity;
import com.velmerix.music.GlassActivity;
import com.velmerix.music.PlayerActivity;
import com.velmerix.music.R;
import com.velmerix.music.ThemeActivity;
import com.velmerix.music.adapter.ArtistListAdapter;
import com.velmerix.music.database.PlaylistRepository;
import com.velmerix.music.dialog.DeletePlaylistDialog;
import com.velmerix.music.dialog.OptionsBottomSheet;
import com.velmerix.music.media.AlbumArtLoader;
import com.velmerix.music.model.Playlist;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class ArtistsFragment extends androidx.fragment.app.Fragment {

    private RecyclerView artistsList;
    /**
     * Cursor from the latest artist query. It stays open until the next load, a reload or destroy
     * closes it, so at most one is held.
     */
    private Cursor artistsCursor;
    private OptionsBottomSheet bottomSheet;
    private ArtistListAdapter artistsAdapter;

    /**
     * Latest list delivered by ArtistsLoadTask; each delivery replaces it rather than merging into
     * it.
     */
    private ArrayList<Playlist> artists = new ArrayList<>();
    /**
     * Bound to the looper of the thread that constructs the fragment; loadRunnable is posted to it
     * and removed from it only through this handler.
     */
    private Handler mHandler = new Handler();

    /**
     * Album-id task started by the most recent delivered artist load, kept so the next delivery
     * can cancel it before starting another.
     */
    private ArtistAlbumsTask albumsTask = null;

    private int bottomPadding = 0;

    /**
     * Becomes true once loadRunnable has started a load; while it is true, reloadArtists skips the
     * immediate post and schedules only the delayed ones. The delete option sets it back to false.
     */
    private boolean loadScheduled = false;

    private RecyclerView.LayoutManager layoutManager;


    /**
     * Collects the string value of the _id column from every row, starting at the first; a null or
     * empty cursor gives an empty list. It moves the cursor but leaves closing it to the caller.
     */
    private ArrayList<String> readIds(Cursor cursor) {
        ArrayList<String> ids = new ArrayList<>();
        if (cursor == null) {
            return ids;
        }

        int index = cursor.getColumnIndex("_id");

        if (cursor != null && !cursor.moveToFirst()) {
            return ids;
        }
        while (!cursor.isAfterLast()) {
            ids.add(cursor.getString(index));
            cursor.moveToNext();
        }
        return ids;
    }

    /**
     * Loads the artist rows and list off the main thread; the cursor it returns stays open and
     * becomes the fragment's artistsCursor.
     */
    private class ArtistsLoadTask extends AsyncTask<Void, Void, Pair<Cursor, ArrayList<Playlist>>> {
        private WeakReference<Context> contextRef;
        ArtistsLoadTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the query starts, so the previous cursor is closed
            // before a new one is opened.
            if (artistsCursor != null) {
                artistsCursor.close();
                artistsCursor = null;
            }
        }

        protected Pair<Cursor, ArrayList<Playlist>> loadArtists(Void... voids) {
            String[] columns = new String[]{
                    MediaStore.Audio.Artists._ID,
                    MediaStore.Audio.Artists.ARTIST,
                    MediaStore.Audio.Artists.NUMBER_OF_TRACKS,
                    MediaStore.Audio.Artists.NUMBER_OF_ALBUMS
            };
            Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;

            Context context = contextRef.get();
            // getActivity() is null when the runnable fires after detachment, and the weak
            // reference can also be cleared; either way the load yields null and deliverArtists
            // does nothing.
            if (context == null) return null;

            Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);
            // The cursor is not closed here because it is returned along with the list and kept by
            // the fragment.
            ArrayList<Playlist> artistsList = AlbumArtLoader.getArtists(context, cursor);

            return new Pair<>(cursor, artistsList);
        }

        protected void deliverArtists(Pair<Cursor, ArrayList<Playlist>> result) {
            if (result == null) return;
            // If the context is gone by delivery, nothing will own the cursor, so it is closed
            // here instead of being stored.
            if (contextRef.get() == null) {
                if (result.first != null) result.first.close();
                return;
            }

            artistsCursor = result.first;
            artists = result.second;
            artistsAdapter.setArtists(artists);

            // The previous album task is cancelled so its older result is dropped: AsyncTask calls
            // onCancelled instead of onPostExecute for a cancelled task.
            if (albumsTask != null) {
                albumsTask.cancel(true);
            }
            Context context = contextRef.get();
            if (context == null) return;
            // The new task gets the same list the adapter now shows, so the ids it maps match the
            // rows on screen.
            albumsTask = new ArtistAlbumsTask(context, artists);
            albumsTask.execute();
        }

        @Override
        protected Pair<Cursor, ArrayList<Playlist>> doInBackground(Void... voids) {
            return loadArtists(voids);
        }

        @Override
        protected void onPostExecute(Pair<Cursor, ArrayList<Playlist>> result) {
            deliverArtists(result);
        }
    }

    /**
     * Builds, off the main thread, a map from each artist id to the ids of that artist's albums,
     * with one MediaStore query per artist.
     */
    private class ArtistAlbumsTask extends AsyncTask<Void, Void, Map<String, ArrayList<String>>> {
        private WeakReference<Context> contextRef;
        private ArrayList<Playlist> artists;
        /**
         * Set when the task stops early because it was cancelled or lost its context, so
         * deliverAlbums discards the result.
         */
        private boolean cancelled = false;

        private ArtistAlbumsTask(Context context, ArrayList<Playlist> artists) {
            contextRef = new WeakReference<>(context);
            this.artists = artists;
        }

        protected Map<String, ArrayList<String>> loadAlbumIds(Void... voids) {
            // Cancellation is checked before the work starts and again before each artist, so
            // cancel(true) from a newer load stops the loop between queries.
            if (isCancelled()) {
                cancelled = true;
                return null;
            }
            Map<String, ArrayList<String>> albumsByArtist = new HashMap<>();
            for (Playlist artist : artists) {
                if (isCancelled()) {
                    cancelled = true;
                    return null;
                }
                // Artist ids are held as strings, so they are parsed back to a long to build the
                // per-artist albums URI.
                Uri uri = MediaStore.Audio.Artists.Albums.getContentUri("external", Long.parseLong(artist.getId()));

                String[] columns = new String[]{
                        "_id"
                };

                Context context = contextRef.get();
                if (context == null) {
                    cancelled = true;
                    return null;
                }

                Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);
                if (cursor != null) {
                    // Example: an artist with id 7 and two albums maps the key "7" to a list of
                    // those two album ids.
                    albumsByArtist.put(artist.getId(), readIds(cursor));
                    cursor.close();
                } else {
                    // One failed query drops the whole map, so the adapter keeps whatever album
                    // ids it already had.
                    return null;
                }
            }
            return albumsByArtist;
        }

        protected void deliverAlbums(Map<String, ArrayList<String>> result) {
            // A task that stopped early, or whose context is gone, leaves the adapter unchanged.
            if (cancelled || contextRef.get() == null) {
                return;
            }
            if (result != null) {
                artistsAdapter.setAlbumIdsByArtist(result);
            }
        }

        @Override
        protected Map<String, ArrayList<String>> doInBackground(Void... voids) {
            return loadAlbumIds(voids);
        }

        @Override
        protected void onPostExecute(Map<String, ArrayList<String>> result) {
            deliverAlbums(result);
        }
    }

    /**
     * Passes the search state straight to the adapter; artistsAdapter exists only after
     * onActivityCreated, so this must not be called before then.
     */
    public void updateFilter(boolean filter, String filterString) {
        artistsAdapter.setSearchMode(filter, filterString);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view exists here because onCreateView inflated fragment_artists before this
        // callback.
        artistsList = (RecyclerView) getView().findViewById(R.id.artists_list);
        if (bottomPadding > 0) {
            artistsList.setPadding(0, 0, 0, bottomPadding);
        }

        layoutManager = new LinearLayoutManager(getActivity());

        artistsList.setHasFixedSize(true);
        artistsList.setLayoutManager(layoutManager);

        ThemeActivity themeActivity = (ThemeActivity) getActivity();
        // The adapter gets the application context, and its second argument is true when the host
        // is not using the glass theme.
        artistsAdapter =
                new ArtistListAdapter(themeActivity.getApplicationContext(), !themeActivity.isGlassTheme());
        artistsAdapter.setHasStableIds(true);
        artistsList.setAdapter(artistsAdapter);
        artistsAdapter.setClickListener(new ArtistListAdapter.ArtistClickListener() {
            @Override
            public void onArtistClick(Playlist artist) {
                // Opens the artist screen with the artist's id and title; the songsCount extra is
                // filled from getNumAlbumsText.
                Intent intent = new Intent(getActivity(), ArtistActivity.class);
                intent.putExtra("artistId", artist.getId());
                intent.putExtra("artistTitle", artist.getTitle());
                intent.putExtra("songsCount", artist.getNumAlbumsText());
                startActivity(intent);
            }

            @Override
            public void onArtistMoreClick(Playlist artist) {
                bottomSheet = new OptionsBottomSheet();
                Bundle args = new Bundle();
                // The host is cast to GlassActivity here and to PlayerActivity for the color, so
                // this fragment must run inside an activity that is both.
                GlassActivity activity = (GlassActivity) getActivity();

                args.putBoolean("glass_enabled", activity.isGlassTheme());
                if (activity.isGlassTheme()) {
                    args.putInt("color", ((PlayerActivity) getActivity()).getCurrentColor());
                }
                // Purpose 3 is the value this fragment passes for artist items, to the sheet, to
                // the delete dialog and to showAddToPlaylist alike.
                args.putInt("purpose", 3);
                args.putParcelable("item", artist);
                bottomSheet.setArguments(args);
                bottomSheet.setListener(new OptionsBottomSheet.OptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int option, Object object) {
                        // The options are resource ids; any id not listed here is ignored.
                        switch (option) {
                            case R.id.option_add_to_queue:
                                PlaylistRepository.queueArtist(getActivity(), ((Playlist) object).getId());
                                break;
                            case R.id.option_add_to_playlist:
                                GlassActivity activity = (GlassActivity) getActivity();
                                activity.showAddToPlaylist(3, (Playlist) object,
                                        ((PlayerActivity) getActivity()).getCurrentColor());
                                break;
                            case R.id.option_delete:
                                // Clearing loadScheduled lets the next reloadArtists call post an
                                // immediate load instead of waiting for the delayed ones.
                                loadScheduled = false;
                                DeletePlaylistDialog deleteDialog = new DeletePlaylistDialog();
                                Bundle bundle = new Bundle();
                                GlassActivity activity2 = (GlassActivity) getActivity();
                                bundle.putBoolean("glass_enabled", activity2.isGlassTheme());
                                if (activity2.isGlassTheme()) {
                                    activity2.getPlayerService();
                                    int color = ((PlayerActivity) getActivity()).getCurrentColor();
                                    bundle.putInt("color", color);
                                }
                                bundle.putInt("purpose", 3);
                                bundle.putParcelable("item", (Playlist) object);
                                deleteDialog.setArguments(bundle);
                                deleteDialog.show(getActivity().getSupportFragmentManager(), "delete_dialog");
                                break;
                            case R.id.option_play:
                                PlaylistRepository.playArtist(getActivity(), ((Playlist) object).getId());
                                break;
                            case R.id.option_play_next:
                                PlaylistRepository.addArtistNext(getActivity(), ((Playlist) object).getId());
                                break;
                        }
                    }
                });
                bottomSheet.show(getActivity().getSupportFragmentManager(), "modal_bottom_sheet");
            }
        });

        // The first load starts only after the adapter exists, because deliverArtists writes to
        // it.
        reloadArtists();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_artists, container, false);
    }

    @Override
    public void onDestroy() {
        artistsList = null;
        // removeCallbacks drops every pending post of loadRunnable, including the 5 and 10 second
        // ones, so no new load task starts after destroy.
        mHandler.removeCallbacks(loadRunnable);
        if (artistsCursor != null) {
            artistsCursor.close();
            artistsCursor = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (bottomSheet != null) {
            bottomSheet.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Example: on the first call loadScheduled is false, so loads run at once, after 5 seconds and
     * after 10 seconds; once a load has started, a later call schedules only the 5 and 10 second
     * ones. Calling it again before those fire replaces them rather than adding more.
     */
    public void reloadArtists() {
        if (artistsCursor != null) {
            artistsCursor.close();
            artistsCursor = null;
        }

        // Load now (unless a load already ran), then reload again after 5 and 10 seconds
        mHandler.removeCallbacks(loadRunnable);
        if (!loadScheduled) {
            mHandler.post(loadRunnable);
        }
        mHandler.postDelayed(loadRunnable, 5000);
        mHandler.postDelayed(loadRunnable, 10000);
    }

    /**
     * Runs the task on the thread pool executor, so it can run alongside other AsyncTasks instead
     * of waiting on the serial default; if the pool rejects the task, this same runnable retries
     * after one second.
     */
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                ArtistsLoadTask task = new ArtistsLoadTask(getActivity());
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Set only after executeOnExecutor returns, so a rejected start leaves it false.
                loadScheduled = true;
            } catch (RejectedExecutionException e) {
                mHandler.postDelayed(this, 1000);
            }
        }
    };
}
