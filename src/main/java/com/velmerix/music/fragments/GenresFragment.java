/*
 * Lists MediaStore audio genres that have members, sorted by name, and opens a genre screen on
 * tap. reloadGenres posts loadRunnable on the handler, and the runnable starts a GenresLoadTask.
 * The task queries the genres table, runs one members query per genre through readGenres, then
 * hands the open cursor and the list to deliverGenres on the main thread. deliverGenres keeps the
 * cursor and registers a GenresObserver on it, so a change to the genre data closes that cursor
 * and calls reloadGenres again. setupList must run before any load delivers, because deliverGenres
 * writes to the adapter it creates.
 */
package com.velmerix.music.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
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

import com.velmerix.music.GenreActivity;
import com.velmerix.music.PlayerActivity;
import com.velmerix.music.R;
import com.velmerix.music.ThemeActivity;
import com.velmerix.music.adapter.GenreAdapter;
import com.velmerix.music.dialog.OptionsBottomSheet;
import com.velmerix.music.model.Genre;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.RejectedExecutionException;

public class GenresFragment extends androidx.fragment.app.Fragment {
    private RecyclerView genresList;
    /**
     * Genres cursor from the last delivered load; it stays open so its content observer can report
     * changes, and is closed by the observer, the next load or onDestroy.
     */
    private Cursor cursor;
    private OptionsBottomSheet bottomSheet;
    private GenreAdapter genresAdapter;

    private ArrayList<Genre> genres = new ArrayList<>();
    private Handler mHandler = new Handler();
    private boolean scheduled = false;
    private boolean visible = true;

    private int bottomPadding = 0;

    private RecyclerView.LayoutManager layoutManager;

    /**
     * False until the first load starts; after that, reloadGenres waits one second before loading.
     */
    private boolean loaded = false;

    private class GenresObserver extends ContentObserver {
        GenresObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            reloadGenres();
        }
    }

    /**
     * Runs on the load task's background thread and issues one members query per genre row, so its
     * cost grows with the number of genres. If the context is lost partway through, the genres
     * gathered so far are returned unsorted.
     */
    private ArrayList<Genre> readGenres(WeakReference<Context> contextRef, Cursor cursor) {
        ArrayList<Genre> genres = new ArrayList<>();
        if (cursor == null) {
            return genres;
        }

        int index = cursor.getColumnIndex("_id");
        int nameIndex = cursor.getColumnIndex("name");
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String id = cursor.getString(index);
                Uri membersUri = MediaStore.Audio.Genres.Members
                        .getContentUri("external", Long.valueOf(id));
                String[] membersColumns = {
                        MediaStore.Audio.Genres.Members._ID
                };

                Context context = contextRef.get();
                if (context == null) {
                    return genres;
                }

                Cursor cursor2 = context.getContentResolver().query(membersUri, membersColumns, null, null, null);

                // Genres known to have no members are skipped
                if (cursor2 == null || cursor2.getCount() > 0) {
                    String name = cursor.getString(nameIndex);
                    if (name.equals("????")) {
                        name = "Unknown genre";
                    }
                    genres.add(new Genre(id, name));
                }

                if (cursor2 != null) {
                    cursor2.close();
                }
                cursor.moveToNext();
            }
        }

        // Sorts by lower-cased title so case does not change the order: "ambient" and "Blues"
        // compare as "ambient" and "blues", whereas a plain compare would put "Blues" first.
        Collections.sort(genres, new Comparator<Genre>() {
            @Override
            public int compare(Genre genre1, Genre genre2) {
                return genre1.getTitle().toLowerCase()
                        .compareTo(genre2.getTitle().toLowerCase());
            }
        });

        return genres;
    }

    /**
     * Loads genres off the main thread and returns the still-open cursor with the list so the
     * fragment can observe it.
     */
    private class GenresLoadTask extends AsyncTask<Void, Void, Pair<Cursor, ArrayList<Genre>>> {
        WeakReference<Context> contextRef;
        GenresLoadTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            // Closed on the main thread before the query; deliverGenres also closes any cursor it
            // finds, which covers loads that overlap.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        protected Pair<Cursor, ArrayList<Genre>> loadGenres(Void... voids) {
            String[] columns = new String[]{
                    MediaStore.Audio.Genres._ID,
                    MediaStore.Audio.Genres.NAME
            };
            Uri uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;

            Context context = contextRef.get();
            if (context == null) {
                // A null result makes deliverGenres return without touching any state.
                return null;
            }

            Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);
            ArrayList<Genre> genres = readGenres(contextRef, cursor);

            return new Pair<>(cursor, genres);
        }

        @Override
        protected void onPostExecute(Pair<Cursor, ArrayList<Genre>> result) {
            deliverGenres(result);
        }

        protected void deliverGenres(Pair<Cursor, ArrayList<Genre>> result) {
            if (result == null) {
                return;
            }
            // A result that arrives after the fragment is gone only closes its cursor.
            if (!isAdded()) {
                if (result.first != null) {
                    result.first.close();
                }
                return;
            }
            // A cursor that an overlapping load left here is closed before it is replaced.
            if (cursor != null) {
                cursor.close();
            }
            cursor = result.first;
            if (cursor != null) {
                // Each delivered cursor gets a new observer, which reports changes on mHandler.
                cursor.registerContentObserver(new GenresObserver(mHandler));
            }
            genres = result.second;
            genresAdapter.setGenres(genres);
        }

        @Override
        protected Pair<Cursor, ArrayList<Genre>> doInBackground(Void... voids) {
            return loadGenres(voids);
        }
    }

    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // getActivity() is null if the fragment is detached; the load then returns null
                // and nothing is delivered. Running on the thread pool lets the task run alongside
                // other AsyncTasks, and a rejected start is retried after one second.
                GenresLoadTask task = new GenresLoadTask(getActivity());
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Set only after the task starts, so a start that is rejected and retried still
                // counts as the first load.
                loaded = true;
            } catch (RejectedExecutionException e) {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    private void setupList() {
        genresList = (RecyclerView) getView().findViewById(R.id.genres_list);
        if (bottomPadding > 0) {
            genresList.setPadding(0, 0, 0, bottomPadding);
        }

        layoutManager = new LinearLayoutManager(getActivity());

        genresList.setHasFixedSize(true);
        genresList.setLayoutManager(layoutManager);

        ThemeActivity themeActivity = (ThemeActivity) getActivity();
        genresAdapter = new GenreAdapter(themeActivity, !themeActivity.isGlassTheme());
        genresAdapter.setHasStableIds(true);
        genresList.setAdapter(genresAdapter);

        genresAdapter.setClickListener(new GenreAdapter.GenreClickListener() {
            @Override
            public void onGenreClick(Genre genre) {
                Intent i = new Intent(getActivity(), GenreActivity.class);
                i.putExtra("genreId", genre.getId());
                i.putExtra("genreTitle", genre.getTitle());
                PlayerActivity activity = (PlayerActivity) getActivity();
                if (activity.isGlassTheme()) {
                    i.putExtra("color", activity.getCurrentColor());
                }
                startActivity(i);
            }

            @Override
            public void onMoreClick(Genre genre) {
            }
        });
    }

    /**
     * genresAdapter is created in setupList, so this must not be called before onActivityCreated.
     */
    public void updateFilter(boolean filter, String filterString) {
        genresAdapter.setFilter(filter, filterString);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupList();
        // Loads only after setupList, so the adapter exists when results arrive.
        reloadGenres();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_genres, container, false);
    }

    @Override
    public void onDestroy() {
        // Cancels any pending load and closes the held cursor; a load already running closes its
        // own cursor in deliverGenres once the fragment is no longer added.
        mHandler.removeCallbacks(loadRunnable);
        if (cursor != null) {
            cursor.close();
            cursor = null;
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
    public void onStart() {
        super.onStart();
        visible = false;
    }

    @Override
    public void onStop() {
        visible = true;
        super.onStop();
    }

    public void reloadGenres() {
        // Example: after the first load, three change notifications 300 ms apart each remove the
        // pending post and post a new one, so a single load runs one second after the last
        // notification.
        mHandler.removeCallbacks(loadRunnable);
        if (!loaded) {
            mHandler.post(loadRunnable);
        } else {
            mHandler.postDelayed(loadRunnable, 1000);
        }
    }
}
