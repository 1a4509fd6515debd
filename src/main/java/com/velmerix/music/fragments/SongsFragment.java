/*
 * Lists audio files from the device's MediaStore, plays or queues them through the host activity's
 * player service, and derives a sorted list of the folders that hold them. onActivityCreated
 * builds the RecyclerView and adapter, then scheduleLoad posts loadRunnable, which runs
 * LoadSongsTask off the main thread. Its result replaces the songs, the held cursor and the
 * activity's folder list. A MediaObserver on each delivered cursor reacts to media changes by
 * closing it, marking the queue for rebuild and scheduling another load. The flags loaded and
 * pendingRefresh decide whether a load runs at once or after a delay, and needsQueueRebuild
 * decides whether a tap replaces the whole player queue or only selects a song.
 */
package com.velmerix.music.fragments;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmerix.music.GlassActivity;
import com.velmerix.music.PlayerActivity;
import com.velmerix.music.IPlayerService;
import com.velmerix.music.R;
import com.velmerix.music.ThemeActivity;
import com.velmerix.music.adapter.SongAdapterNullSafe;
import com.velmerix.music.dialog.DeletePlaylistDialog;
import com.velmerix.music.dialog.OptionsBottomSheet;
import com.velmerix.music.media.AlbumArtLoader;
import com.velmerix.music.model.FileItem;
import com.velmerix.music.model.Song;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/**
 * The host activity is cast to ThemeActivity, GlassActivity and PlayerActivity throughout, so it
 * must be an instance of all three or these casts throw ClassCastException.
 */
public class SongsFragment extends Fragment {

    /**
     * Runs loadRunnable and delivers MediaObserver callbacks; onDestroy clears everything queued
     * on it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Songs from the last delivered load; playSong searches this list, so it matches what the
     * adapter shows only after deliverResult.
     */
    private ArrayList<Song> songs = new ArrayList<>();
    private ProgressBar mProgressBar;
    /**
     * The cursor behind the last delivered load, owned by this fragment: each place that replaces
     * or drops it closes it first.
     */
    private Cursor cursor;
    private RecyclerView songsRecycler;
    private RecyclerView.LayoutManager layoutManager;
    private SongAdapterNullSafe adapter;
    private OptionsBottomSheet bottomSheet;
    /**
     * True means the next playSong sends the whole list as a new queue; set by markQueueDirty and
     * media changes, cleared only after a successful playListAt.
     */
    private boolean needsQueueRebuild = true;

    /**
     * Extra bottom padding for the list, applied in setupList only when positive.
     */
    private int paddingBottom = 0;

    /**
     * False until a load has been submitted; while false, scheduleLoad posts the load at once.
     * Delete actions reset it so the list reloads immediately after a deletion.
     */
    private boolean loaded = false;
    /**
     * Requests one immediate reload after the first load; starts true, is set again after metadata
     * editing, and is cleared by scheduleLoad when used.
     */
    private boolean pendingRefresh = true;

    /**
     * Collects the distinct parent directories of the paths in the _data column and turns each
     * into a FileItem titled by its last path segment. For example,
     * /storage/emulated/0/Music/a.mp3 and /storage/emulated/0/Music/b.mp3 yield one item titled
     * Music with that directory as its path. The cursor is rewound with moveToFirst, so it may
     * already have been read by another caller; a null or empty cursor gives an empty list.
     */
    private ArrayList<FileItem> buildFolderList(Cursor cursor) {
        // Used only as a set of directory paths; the values are ignored.
        Map<String, String> mMap = new HashMap<>();
        ArrayList<FileItem> folders = new ArrayList<>();
        if (cursor == null)
            return folders;

        int index = cursor.getColumnIndex("_data");
        if (cursor.moveToFirst()) {
            do {
                String path = cursor.getString(index);
                File parentFile = new File(path);
                String name = parentFile.getParent();
                if (!mMap.containsKey(name))
                    mMap.put(name, "");
            } while (cursor.moveToNext());
        }

        for(String key : mMap.keySet()) {
            String t = key.substring(key.lastIndexOf(File.separator) + 1);
            // A directory whose last segment is 0 is shown with the internal storage label
            // instead.
            if (t.equals("0"))
                t = getString(R.string.internal_storage);

            FileItem item = new FileItem(t, key);
            folders.add(item);
        }

        // Sorted by lowercased title, so Rock and jazz come out as jazz, Rock; two folders with
        // the same name under different paths both stay.
        Collections.sort(folders, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem c1, FileItem c2) {
                return c1.getTitle().toLowerCase().compareTo(c2.getTitle().toLowerCase());
            }
        });

        return folders;
    }

    /**
     * Must run after the view exists, since it looks the list up through getView(). It creates the
     * adapter that every other method here relies on, wires tap, overflow-menu and selection
     * callbacks, and lets the activity push the current song id for highlighting.
     */
    private void setupList() {
        songsRecycler = (RecyclerView) getView().findViewById(R.id.songs_list);
        if (paddingBottom > 0)
            songsRecycler.setPadding(0, 0, 0, paddingBottom);
        layoutManager = new LinearLayoutManager(getActivity());
        songsRecycler.setHasFixedSize(true);
        songsRecycler.setLayoutManager(layoutManager);

        ThemeActivity act = ((ThemeActivity)getActivity());
        // The second argument is the inverse of the glass theme flag; both highlight colors come
        // from the activity.
        adapter = new SongAdapterNullSafe(act.getApplicationContext(), !act.isGlassTheme(), act.getCurrentSongHighlightColor(), act.getMultiSelectedHighlightColor());
        songsRecycler.setAdapter(adapter);

        adapter.setSongActionListener(new SongAdapterNullSafe.SongActionListener() {
            @Override
            public void onSongClicked(Song item) {
                playSong(item);
            }

            @Override
            public void onMoreClicked(final Song item) {
                // Single-song menu: purpose 0 with the song under item, whereas the selection
                // sheet uses purpose 1 and items.
                bottomSheet = new OptionsBottomSheet();
                Bundle bundle = new Bundle();
                GlassActivity glassActivity = ((GlassActivity)getActivity());
                bundle.putBoolean("glass_enabled", glassActivity.isGlassTheme());
                // The color is added only in glass theme, so readers of the bundle must cope with
                // it being absent.
                if (glassActivity.isGlassTheme()) {
                    IPlayerService ps = glassActivity.getPlayerService();
                    bundle.putInt("color", ((PlayerActivity)getActivity()).getCurrentColor());
                }
                bundle.putInt("purpose", 0);
                bundle.putParcelable("item", item);
                bottomSheet.setArguments(bundle);
                bottomSheet.setListener(new OptionsBottomSheet.OptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int option, Object object) {
                        Song item = (Song)object;
                        switch (option) {
                            case R.id.option_add_to_playlist:
                                ((GlassActivity) getActivity()).showAddToPlaylist(
                                        0, item,
                                        ((PlayerActivity) getActivity()).getCurrentColor());
                                break;
                            case R.id.option_add_to_queue:
                                IPlayerService playerService = ((GlassActivity) getActivity()).getPlayerService();
                                // Without a service nothing is queued, and any exception from the
                                // service is swallowed, so a failed add is silent.
                                if (playerService != null)
                                    try {
                                        playerService.addSong(new com.velmerix.music.database.entity.Song(item.getId(), item.getTitle(), item.getAlbumId(), item.getAlbum(), item.getArtist(), item.getId()));
                                    } catch (Exception e) { }
                                break;
                            case R.id.option_delete:
                                // Clearing loaded makes the next scheduleLoad post the reload at
                                // once instead of after the 5 second delay.
                                loaded = false;
                                DeletePlaylistDialog deletePlaylistDialog = new DeletePlaylistDialog();
                                Bundle bundle = new Bundle();
                                GlassActivity glassActivity1 = ((GlassActivity)getActivity());
                                bundle.putBoolean("glass_enabled", glassActivity1.isGlassTheme());
                                if (glassActivity1.isGlassTheme())
                                    bundle.putInt("color", ((PlayerActivity)getActivity()).getCurrentColor());
                                bundle.putInt("purpose", 0);
                                bundle.putParcelable("item", item);
                                deletePlaylistDialog.setArguments(bundle);
                                deletePlaylistDialog.show(getActivity().getSupportFragmentManager(), "delete_dialog");
                                break;
                            case R.id.option_edit_metadata:

                                ((GlassActivity)getActivity()).showEditMetadataDialog(item, ((PlayerActivity)getActivity()).getCurrentColor());
                                // Forces the next scheduleLoad to reload immediately, so edited
                                // tags show without waiting for the delay.
                                pendingRefresh = true;
                                break;
                            case R.id.option_play:
                                playSong(item);
                                break;
                            case R.id.option_play_next:
                                // Reuses the variable declared in the add-to-queue case, since all
                                // cases share the switch's scope.
                                playerService = ((GlassActivity) getActivity()).getPlayerService();
                                if (playerService != null)
                                    try {
                                        playerService.enqueueNext(new com.velmerix.music.database.entity.Song(item.getId(), item.getTitle(), item.getAlbumId(), item.getAlbum(), item.getArtist(), item.getId()));
                                    } catch (Exception e) { }
                                break;
                            case R.id.option_share:
                                ((GlassActivity)getActivity()).shareSong(item.getId());
                                break;
                        }
                    }
                });
                bottomSheet.show(getActivity().getSupportFragmentManager(), "modal_bottom_sheet");
            }
        });

        // Switches the activity's library mode on while songs are being multi-selected and off
        // once the selection is empty.
        adapter.setSelectionListener(new SongAdapterNullSafe.SelectionListener() {
            @Override
            public void onSelectionStarted() {
                ((PlayerActivity)getActivity()).setLibraryEnabled(true);
            }

            @Override
            public void onSelectionCleared() {
                ((PlayerActivity)getActivity()).setLibraryEnabled(false);
            }
        });

        ((PlayerActivity)getActivity()).setSongIdListener(new PlayerActivity.SongIdListener() {
            @Override
            public void onSongIdSelected(String query) {
                adapter.setCurrentSongId(query);
            }
        });

        // If a track is already playing when the list is built, the adapter starts out marking
        // that track's id as playing. A missing service or track leaves no row marked.
        IPlayerService ps = ((PlayerActivity)getActivity()).getPlayerService();
        if (ps != null)
            try {
                com.velmerix.music.database.entity.Song song = ps.getCurrentTrack();
                if (song != null)
                    adapter.setCurrentSongId(song.getSongId().substring(10));
            } catch (Exception e) { }
    }

    /**
     * Hands search state to the adapter; only usable after onActivityCreated has created it.
     */
    public void applyFilter(boolean filter, String value) {
        adapter.setSearchMode(filter, value);
    }

    /**
     * When the queue must be rebuilt, the whole current list is sent to the service, starting at
     * the tapped song. For example, with songs A, B, C and B tapped, this calls playListAt([A,
     * B, C], 1). Otherwise only that song's id is played. If the service is null, nothing happens
     * and needsQueueRebuild keeps its value.
     */
    public void playSong(Song song) {
        if (needsQueueRebuild) {
            IPlayerService playerService = ((GlassActivity) getActivity()).getPlayerService();
            if (playerService == null)
                return;

            try {
                ArrayList<com.velmerix.music.database.entity.Song> result = new ArrayList<>();
                String id = null;
                int index = 0, item_index = 0;
                // If the tapped id appears more than once, the position of the last match is used.
                for (Song item : songs) {
                    com.velmerix.music.database.entity.Song dbsong = new com.velmerix.music.database.entity.Song(item.getId(), item.getTitle(), item.getAlbumId(), item.getAlbum(), item.getArtist(), null);
                    if (dbsong.getSongId().equals(song.getId())) {
                        id = dbsong.getSongId();
                        index = item_index;
                    }

                    result.add(dbsong);
                    ++item_index;
                }

                // With no match the flag stays set, so the next tap tries a full rebuild again.
                if (id != null) {
                    playerService.playListAt(result, index);
                    needsQueueRebuild = false;
                }
            } catch (Exception e) { e.printStackTrace(); }
        } else {
            IPlayerService playerService = ((GlassActivity) getActivity()).getPlayerService();
            if (playerService == null)
                return;

            try {
                String id = null;
                // The first match wins here; a song no longer in the list is ignored.
                for (Song item : songs) {
                    if (item.getId().equals(song.getId())) {
                        id = item.getId();
                        break;
                    }
                }

                if (id == null)
                    return;

                // The queue was already built from this list, so only the song's id is passed.
                playerService.selectSong(id);
            } catch (Exception e) { e.printStackTrace();}
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before any load can deliver into it, so the list is set up first.
        setupList();

        // loaded is still false here, so the load is posted at once; because it is only posted,
        // mProgressBar below is assigned before deliverResult hides it.
        scheduleLoad();

        mProgressBar = (ProgressBar)getView().findViewById(R.id.progress_bar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_songs, container, false);
    }

    @Override
    public void onDestroy() {
        // Drops pending loads and retries so none start after the fragment is destroyed, then
        // closes the held cursor.
        mHandler.removeCallbacksAndMessages(null);
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Closes any open options sheet when the fragment pauses.
        if (bottomSheet != null)
            bottomSheet.dismiss();

        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The next playSong then sends the full list as a new queue instead of selecting by id.
     */
    public void markQueueDirty() {
        needsQueueRebuild = true;
    }

    /**
     * Keeps at most one load pending: any queued run is cancelled before a new one is posted. A
     * first load or a pending refresh runs at once; otherwise the run waits 5000 ms, so a burst of
     * media changes, each calling this again, yields a single load 5 seconds after the last one.
     */
    public void scheduleLoad() {
        mHandler.removeCallbacks(loadRunnable);

        if (!loaded)
            mHandler.post(loadRunnable);
        else if (pendingRefresh) {
            mHandler.post(loadRunnable);
            pendingRefresh = false;
        } else
            mHandler.postDelayed(loadRunnable, 5000);
    }

    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                new LoadSongsTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // loaded becomes true only once the executor has accepted the task; on rejection
                // it keeps its value.
                loaded = true;
            } catch (RejectedExecutionException e) {
                // executor is full, try again a bit later
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Shows the multi-song options for the adapter's current selection, or only a toast when
     * nothing is selected.
     */
    public void openSelectionSheet() {
        ArrayList<Song> items = adapter.getSelectedSongs();
        if (items.isEmpty()) {
            Toast.makeText(getActivity(), R.string.select_one_or_more_songs, Toast.LENGTH_SHORT).show();
            return;
        }

        bottomSheet = new OptionsBottomSheet();
        Bundle bundle = new Bundle();
        GlassActivity activity1 = ((GlassActivity)getActivity());
        bundle.putBoolean("glass_enabled", activity1.isGlassTheme());
        if (activity1.isGlassTheme()) {
            bundle.putInt("color", ((PlayerActivity)getActivity()).getCurrentColor());
        }
        bundle.putInt("purpose", 1);
        bundle.putParcelableArrayList("items", items);
        bottomSheet.setArguments(bundle);
        bottomSheet.setListener(new OptionsBottomSheet.OptionSelectedListener() {
            @Override
            public void onOptionSelected(int option, Object object) {
                PlayerActivity activity = (PlayerActivity) getActivity();
                // Cleared before the switch, so every option, including unhandled ones, leaves no
                // songs selected.
                adapter.clearSelection();
                ArrayList<Song> items = (ArrayList<Song>)object;

                switch (option) {
                    case R.id.option_add_to_playlist:
                        ((GlassActivity) getActivity()).showAddItemsToPlaylist(
                                1, items,
                                ((PlayerActivity) getActivity()).getCurrentColor());
                        return;
                    case R.id.option_add_to_queue:
                        IPlayerService playerService = ((GlassActivity) getActivity()).getPlayerService();
                        if (playerService != null) {
                            try {
                                ArrayList<com.velmerix.music.database.entity.Song> mediaItems = new ArrayList<>();
                                for (Song i : items)
                                    mediaItems.add(new com.velmerix.music.database.entity.Song(i.getId(), i.getTitle(), i.getAlbumId(), i.getAlbum(), i.getArtist(), i.getId()));
                                playerService.appendSongs(mediaItems);
                            } catch (Exception e) { }
                        }
                        // The toast is shown even when there is no service or the append threw.
                        Toast.makeText(getActivity(), R.string.songs_added_to_queue, Toast.LENGTH_SHORT).show();
                        return;
                    case R.id.option_delete:
                        loaded = false;
                        DeletePlaylistDialog deletePlaylistDialog = new DeletePlaylistDialog();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("glass_enabled", activity.isGlassTheme());
                        if (activity.isGlassTheme())
                            bundle.putInt("color", ((PlayerActivity)getActivity()).getCurrentColor());
                        bundle.putInt("purpose", 1);
                        bundle.putParcelableArrayList("items", items);
                        deletePlaylistDialog.setArguments(bundle);
                        deletePlaylistDialog.show(getActivity().getSupportFragmentManager(), "delete_dialog");
                        return;
                    case R.id.option_play_next:
                        playerService = ((GlassActivity) getActivity()).getPlayerService();
                        if (playerService != null) {
                            try {
                                ArrayList<com.velmerix.music.database.entity.Song> mediaItems = new ArrayList<>();
                                for (Song i : items)
                                    mediaItems.add(new com.velmerix.music.database.entity.Song(i.getId(), i.getTitle(), i.getAlbumId(), i.getAlbum(), i.getArtist(), i.getId()));
                                playerService.insertSongsAfterCurrent(mediaItems);
                            } catch (Exception e) { }
                        }
                        Toast.makeText(getActivity(), R.string.songs_added_to_play_next, Toast.LENGTH_SHORT).show();
                        return;
                }
            }
        });
        bottomSheet.show(getActivity().getSupportFragmentManager(), "modal_bottom_sheet");
    }

    /**
     * Null until setupList has run.
     */
    public SongAdapterNullSafe getAdapter() { return adapter; }

    /**
     * Queries the MediaStore on a thread-pool thread and hands the songs, folders and open cursor
     * back on the main thread. The context is held weakly; if it is gone by the time the query
     * runs, the query is skipped and the null result is ignored.
     */
    private class LoadSongsTask extends AsyncTask<Void, Void, QueryResult> {

        WeakReference<Context> contextRef;

        LoadSongsTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        /**
         * The cursor in res is left open by the query; ownership passes here, where it is either
         * kept in the field or closed.
         */
        protected void deliverResult(QueryResult res) {
            if (res == null)
                return;
            // A result that arrives after the fragment is gone only closes its cursor.
            if (contextRef.get() == null || !isAdded()) {
                if (res.cursor != null)
                    res.cursor.close();
                return;
            }

            // A cursor that an overlapping load left here is closed before it is replaced.
            if (cursor != null)
                cursor.close();
            cursor = res.cursor;
            if (cursor != null) {
                // Watching the new cursor is what lets later MediaStore changes trigger a reload
                // through MediaObserver.
                cursor.registerContentObserver(new MediaObserver(mHandler));
            }
            songs = res.songs;
            mProgressBar.setVisibility(View.GONE);
            adapter.setSongs(songs);

            PlayerActivity act = ((PlayerActivity) getActivity());
            // The folder list reaches the activity only while it is still attached.
            if (act != null)
                act.setQueue(res.folders);
        }

        @Override
        protected QueryResult doInBackground(Void... args) {
            return queryMedia(args);
        }

        /**
         * Asks for id, title, album id, album, artist and file path of every external audio entry,
         * with no filter or sort order. The same cursor feeds both the song list and
         * buildFolderList and is returned open.
         */
        protected QueryResult queryMedia(Void... args) {
            Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            String[] columns = { MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DATA};

            Context ctx = contextRef.get();
            if (ctx == null)
                return null;

            // If the query yields null, buildFolderList returns an empty list.
            Cursor cursor = ctx.getContentResolver().query(uri, columns, null, null, null);

            ArrayList<Song> list = AlbumArtLoader.getSongList(cursor, true, ctx.getString(R.string.unknown_album), ctx.getString(R.string.unknown_artist));
            ArrayList<FileItem> folders = buildFolderList(cursor);
            return new QueryResult(cursor, list, folders);
        }

        @Override
        protected void onPostExecute(QueryResult res) {
            deliverResult(res);
        }

        @Override
        protected void onPreExecute() {
            // Drops the previous cursor before the new query starts, so the fragment holds none
            // until the result arrives.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    /**
     * Carries the three outputs of one query from the background thread to deliverResult.
     */
    private class QueryResult {

        public Cursor cursor;
        public ArrayList<Song> songs;
        public ArrayList<FileItem> folders;

        public QueryResult(Cursor c, ArrayList<Song> l, ArrayList<FileItem> folders) {
            this.cursor = c;
            this.songs = l;
            this.folders = folders;
        }
    }

    /**
     * Called through mHandler when the watched MediaStore data changes; it closes the current
     * cursor, marks the player queue for rebuild, schedules a reload and asks the activity to
     * refresh its library pages.
     */
    private class MediaObserver extends ContentObserver {
        MediaObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

            // The list is about to change, so the next tap must send a fresh queue rather than
            // select by id.
            needsQueueRebuild = true;

            // After the first load this usually waits 5 seconds unless loaded was reset or a
            // refresh is pending, and further changes push the wait back.
            scheduleLoad();

            PlayerActivity act = ((PlayerActivity) getActivity());
            if (act != null) {
                act.refreshLibraryPager();
            }
        }
    }
}
