/*
 * Provides the app's playlist, favorite, history and now-playing storage, plus media actions such
 * as play, queue, add to playlist and delete. Instance methods wrap the DAOs of the
 * PlaylistDatabase. Reads return LiveData or plain lists, and most writes run on one-shot
 * AsyncTasks so they leave the calling thread. Static helpers wrap a key in a list and start a
 * Song, Artist, Album or Playlist action task. Each task finds songs in MediaStore or the playlist
 * tables in doInBackground, then on the main thread hands them to the player service or writes
 * them as playlist entries. Those tasks hold their Context weakly and cast it to GlassActivity to
 * reach the player service and this repository, so callers must pass that activity.
 */
package com.velmerix.music.database;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.lifecycle.LiveData;

import com.velmerix.music.GlassActivity;
import com.velmerix.music.IPlayerService;
import com.velmerix.music.R;
import com.velmerix.music.database.dao.EntryDao;
import com.velmerix.music.database.dao.FavoriteSongDao;
import com.velmerix.music.database.dao.LastPlayedSongDao;
import com.velmerix.music.database.dao.NowPlayingDao;
import com.velmerix.music.database.dao.PlaylistDao;
import com.velmerix.music.database.entity.ArtistRef;
import com.velmerix.music.database.entity.Playlist;
import com.velmerix.music.database.entity.PlaylistSong;
import com.velmerix.music.database.entity.Song;
import com.velmerix.music.database.entity.SongRef;
import com.velmerix.music.media.AlbumArtLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlaylistRepository {

    /**
     * Holds the Playlist rows; the id that insertPlaylist returns becomes the playlist id of new
     * entries.
     */
    private PlaylistDao playlistDao;
    /**
     * Despite its name, this holds the FavoriteSongDao, which stores SongRef rows keyed by a song
     * key and backs addLastPlayed, clearLastPlayed, removeLastPlayed and getLastPlayed.
     */
    private FavoriteSongDao lastPlayedDao;

    /**
     * Holds the NowPlayingDao, whose table ReplaceSongsTask clears and refills and getAllSongs
     * exposes.
     */
    private NowPlayingDao songDao;

    /**
     * Holds the LastPlayedSongDao, which stores ArtistRef rows written by recordHistory, read by
     * getHistory and removed by removeHistory.
     */
    private LastPlayedSongDao historyDao;

    /**
     * Holds the EntryDao for PlaylistSong rows, each tied to a playlist by its int playlist id.
     */
    private EntryDao playlistSongDao;

    /**
     * Takes all five DAOs from the database returned by PlaylistDatabase.getInstance; nothing here
     * opens or closes that database.
     */
    public PlaylistRepository(Application application) {
        PlaylistDatabase db = PlaylistDatabase.getInstance(application);
        songDao = db.nowPlayingDao();
        playlistDao = db.playlistDao();
        playlistSongDao = db.playlistSongDao();
        lastPlayedDao = db.favoriteSongDao();
        historyDao = db.lastPlayedDao();
    }

    /**
     * Returns the DAO's LiveData as is; the table behind it is the one ReplaceSongsTask clears and
     * refills.
     */
    public LiveData<List<Song>> getAllSongs() {
        return songDao.getAll();
    }

    public LiveData<List<Playlist>> getPlaylists() {
        return playlistDao.observePlaylists();
    }

    /**
     * Creates a playlist named name and adds one entry to it in the background; the playlist id
     * carried by song is ignored and replaced with the new row id.
     */
    public void addSongToNewPlaylist(String name, PlaylistSong song) {
        new AddSongToPlaylistTask(playlistDao, playlistSongDao, name, song).execute();
    }

    /**
     * Runs on the caller's thread and returns the DAO's list directly, unlike the task-based
     * writes around it.
     */
    public List<PlaylistSong> getAllPlaylistSongs() {
        return playlistSongDao.getAll();
    }

    /**
     * Creates one playlist named name and inserts every song under its new id. The action tasks
     * use this for their named-playlist actions, which is why the entries' own playlist ids do not
     * matter.
     */
    public void addSongsToNewPlaylist(String name, List<PlaylistSong> songs) {
        new CreatePlaylistTask(playlistDao, playlistSongDao, name, songs).execute();
    }

    /**
     * Inserts the entry as given, so it must already carry the id of an existing playlist.
     */
    public void insertPlaylistSong(PlaylistSong song) {
        new InsertPlaylistSongTask(playlistSongDao, song).execute();
    }

    /**
     * Bulk form of insertPlaylistSong: every entry keeps the playlist id it was built with.
     */
    public void insertPlaylistSongs(List<PlaylistSong> songs) {
        new InsertPlaylistSongsTask(playlistSongDao, songs).execute();
    }

    /**
     * Blocking read of one playlist's entries; PlaylistActionTask calls it from doInBackground,
     * off the main thread.
     */
    public List<PlaylistSong> getPlaylistSongs(int id) {
        return playlistSongDao.getPage(id);
    }

    /**
     * Observable form of getPlaylistSongs for the same playlist id.
     */
    public LiveData<List<PlaylistSong>> getPlaylistSongsLive(int id) {
        return playlistSongDao.observePage(id);
    }

    /**
     * Runs the delete on the caller's thread with no task; PlaylistActionTask calls it from
     * doInBackground once per id.
     */
    public void deletePlaylist(int id) {
        playlistDao.deletePlaylist(id);
    }

    /**
     * Makes the same DAO call as rewritePlaylistSongs, but on a background task;
     * rewritePlaylistSongs instead blocks the caller until the write ends.
     */
    public void updatePlaylistSongs(List<PlaylistSong> songs) {
        new UpdatePlaylistSongsTask(playlistSongDao, songs).execute();
    }

    public void rewritePlaylistSongs(List<PlaylistSong> songs) {
        playlistSongDao.replaceAll(songs);
    }

    /**
     * Deletes exactly these entries, by their row ids, on a background task.
     */
    public void removePlaylistSongs(List<PlaylistSong> songs) {
        new RemovePlaylistSongsTask(playlistSongDao, songs).execute();
    }

    /**
     * Inserts a SongRef for key through the favorites DAO; unlike recordHistory, nothing is
     * broadcast afterwards.
     */
    public void addLastPlayed(String key) {
        new InsertLastPlayedTask(lastPlayedDao, key).execute();
    }

    /**
     * Empties the whole favorites table in the background, whatever keys it holds.
     */
    public void clearLastPlayed() {
        new ClearLastPlayedTask(lastPlayedDao).execute();
    }

    /**
     * Stores key as an ArtistRef in the history table, then broadcasts on the main thread once the
     * row is written; the task holds context only weakly.
     */
    public void recordHistory(Context context, String key) {
        new RecordHistoryTask(context, historyDao, key).execute();
    }

    /**
     * Returns the task after execute so the caller keeps a handle on it, for example to cancel it
     * or check its status.
     */
    public ReplaceSongsTask replaceSongs(List<Song> list) {
        ReplaceSongsTask task = new ReplaceSongsTask(songDao, list);
        task.execute();
        return task;
    }

    /**
     * Reads ArtistRef rows from the LastPlayedSongDao, the same rows recordHistory inserts.
     */
    public LiveData<List<ArtistRef>> getHistory() {
        return historyDao.getAll();
    }

    /**
     * Reads SongRef rows from the FavoriteSongDao, the rows addLastPlayed inserts.
     */
    public LiveData<List<SongRef>> getLastPlayed() {
        return lastPlayedDao.getAll();
    }

    /**
     * Removes history rows for every key in value on one background task; an empty list makes no
     * DAO call.
     */
    public void removeHistory(List<String> value) {
        new RemoveHistoryTask(historyDao, value).execute();
    }

    /**
     * Wraps the single key in a list so single and bulk removals share RemoveLastPlayedTask.
     */
    public void removeLastPlayedSong(String value) {
        List<String> nests = new ArrayList<>();
        nests.add(value);
        removeLastPlayed(nests);
    }

    public void removeLastPlayed(List<String> value) {
        new RemoveLastPlayedTask(lastPlayedDao, value).execute();
    }

    /**
     * Replaces the whole now-playing table with the given list on a background thread, then calls
     * onDone on the main thread. The class is public with a protected hook, so code in this
     * package can subclass it to react once the write has finished.
     */
    public static class ReplaceSongsTask extends AsyncTask<Void, Void, Void> {

        private NowPlayingDao songDao;
        private List<Song> songs;
        private boolean cancelled = false;

        ReplaceSongsTask(NowPlayingDao dao, List<Song> list) {
            songDao = dao;
            songs = list;
        }

        @Override
        protected Void doInBackground(Void... songs) {
            // Clearing first means songs missing from the new list do not survive, whatever
            // replaceAll does with rows that already exist.
            songDao.deleteAll();
            songDao.replaceAll(this.songs);
            cancelled = isCancelled();
            return null;
        }

        /**
         * onPostExecute runs on the main thread, so overrides of onDone may touch the UI.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            onDone(aVoid);
        }

        /**
         * Empty by default. AsyncTask calls onCancelled instead of onPostExecute for a cancelled
         * task, so this hook is skipped after a cancel.
         */
        protected void onDone(Void aVoid) {}
    }

    /**
     * Inserts one SongRef built from the key. The varargs parameter goes unused because all input
     * arrives through the constructor.
     */
    private static class InsertLastPlayedTask extends AsyncTask<Void, Void, Void> {

        private FavoriteSongDao lastPlayedDao;
        private String songKey;

        InsertLastPlayedTask(FavoriteSongDao dao, String key) {
            lastPlayedDao = dao;
            songKey = key;
        }

        @Override
        protected Void doInBackground(Void... languages) {
            lastPlayedDao.insert(new SongRef(songKey));
            return null;
        }
    }

    /**
     * Creates the playlist row first, because its generated id is needed before any entry can
     * refer to it.
     */
    private static class CreatePlaylistTask extends AsyncTask<Void, Void, Void> {

        private PlaylistDao playlistDao;
        private EntryDao playlistSongDao;
        private String playlistName;
        private List<PlaylistSong> entries;

        CreatePlaylistTask(PlaylistDao list, EntryDao map, String name, List<PlaylistSong> songs) {
            playlistDao = list;
            playlistSongDao = map;
            playlistName = name;
            entries = songs;
        }

        @Override
        protected Void doInBackground(Void... languages) {
            // insertPlaylist returns the new row id as a long. It is narrowed to int to match
            // PlaylistSong's playlist id, so ids above Integer.MAX_VALUE would wrap.
            long playlist = playlistDao.insertPlaylist(new Playlist(playlistName));
            List<PlaylistSong> entries2s = new ArrayList<>();
            // Builds fresh entries instead of editing the inputs. Each copy keeps the song id,
            // title, album id, album and artist but takes the new playlist id: entries built with
            // id 0 become id 12 if insertPlaylist returned 12.
            for (PlaylistSong entry : entries) {
                entries2s.add(new PlaylistSong((int) playlist,
                        entry.getSongId(),
                        entry.getTitle(),
                        entry.getAlbumId(),
                        entry.getAlbum(),
                        entry.getArtist()));
            }
            // A single batch insert for all entries; an empty songs list still leaves a new, empty
            // playlist behind.
            playlistSongDao.insertAll(entries2s);
            return null;
        }
    }

    /**
     * Single-entry twin of CreatePlaylistTask: the new playlist is inserted first, then one entry
     * is copied under its id.
     */
    private static class AddSongToPlaylistTask extends AsyncTask<Void, Void, Void> {

        private PlaylistDao playlistDao;
        private EntryDao playlistSongDao;
        private String playlistName;
        private PlaylistSong entry;

        AddSongToPlaylistTask(PlaylistDao list, EntryDao map, String name, PlaylistSong song) {
            playlistDao = list;
            playlistSongDao = map;
            playlistName = name;
            entry = song;
        }

        @Override
        protected Void doInBackground(Void... languages) {
            long playlist = playlistDao.insertPlaylist(new Playlist(playlistName));
            playlistSongDao.insert(new PlaylistSong((int) playlist,
                    entry.getSongId(),
                    entry.getTitle(),
                    entry.getAlbumId(),
                    entry.getAlbum(),
                    entry.getArtist()));
            return null;
        }
    }

    /**
     * Deletes every favorites row in the background; it takes no keys.
     */
    private static class ClearLastPlayedTask extends AsyncTask<Void, Void, Void> {

        private FavoriteSongDao lastPlayedDao;

        public ClearLastPlayedTask(FavoriteSongDao dao) {
            lastPlayedDao = dao;
        }

        @Override
        protected Void doInBackground(Void... languages) {
            lastPlayedDao.deleteAll();
            return null;
        }
    }

    /**
     * Writes a history row off the main thread and announces the change only after the write, so
     * receivers never reload before the row exists.
     */
    private static class RecordHistoryTask extends AsyncTask<Void, Void, Void> {

        private LastPlayedSongDao historyDao;
        private String songKey;
        /**
         * Held weakly so a pending task does not keep a finished activity alive; if the context
         * has been collected, the row is still written but no broadcast goes out.
         */
        private WeakReference<Context> contextRef;

        RecordHistoryTask(Context context, LastPlayedSongDao dao, String key) {
            contextRef = new WeakReference<>(context);
            historyDao = dao;
            songKey = key;
        }

        @Override
        protected Void doInBackground(Void... songs) {
            historyDao.insert(new ArtistRef(songKey));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            broadcastChanged(aVoid);
        }

        /**
         * Sends a broadcast with only an action set, so it reaches receivers registered for that
         * exact action string. It carries no extras, so receivers must read the history again
         * themselves.
         */
        protected void broadcastChanged(Void aVoid) {
            Context context = contextRef.get();
            if (context != null) {
                Intent nowPlayingUpdate = new Intent();
                nowPlayingUpdate.setAction("LAST_PLAYED_SONGS_CHANGED");
                context.sendBroadcast(nowPlayingUpdate);
            }
        }
    }

    /**
     * Inserts all entries as given in one background call; each must already name its target
     * playlist.
     */
    private static class InsertPlaylistSongsTask extends AsyncTask<Void, Void, Void> {

        private EntryDao playlistSongDao;
        private List<PlaylistSong> songs;

        InsertPlaylistSongsTask(EntryDao dao, List<PlaylistSong> list) {
            playlistSongDao = dao;
            songs = list;
        }

        @Override
        protected Void doInBackground(Void... songs) {
            playlistSongDao.insertAll(this.songs);
            return null;
        }
    }

    /**
     * Removes history rows key by key, one DAO call per key, on a background thread; a duplicate
     * key just repeats the delete call.
     */
    private static class RemoveHistoryTask extends AsyncTask<Void, Void, Void> {

        private LastPlayedSongDao historyDao;
        private List<String> keys;

        public RemoveHistoryTask(LastPlayedSongDao dao, List<String> list) {
            keys = list;
            historyDao = dao;
        }

        @Override
        protected Void doInBackground(Void... songs) {
            for (String key : keys) {
                historyDao.deleteBySongId(key);
            }
            return null;
        }
    }

    /**
     * Same as RemoveHistoryTask, but the deletes go through the favorites DAO.
     */
    private static class RemoveLastPlayedTask extends AsyncTask<Void, Void, Void> {

        private FavoriteSongDao lastPlayedDao;
        private List<String> keys;

        public RemoveLastPlayedTask(FavoriteSongDao dao, List<String> list) {
            keys = list;
            lastPlayedDao = dao;
        }

        @Override
        protected Void doInBackground(Void... songs) {
            for (String key : keys) {
                lastPlayedDao.deleteBySongId(key);
            }
            return null;
        }
    }

    /**
     * Inserts one entry unchanged in the background.
     */
    private static class InsertPlaylistSongTask extends AsyncTask<Void, Void, Void> {

        private EntryDao playlistSongDao;
        private PlaylistSong song;

        InsertPlaylistSongTask(EntryDao dao, PlaylistSong songs) {
            playlistSongDao = dao;
            song = songs;
        }

        @Override
        protected Void doInBackground(Void... songs) {
            playlistSongDao.insert(song);
            return null;
        }
    }

    /**
     * Public background counterpart of rewritePlaylistSongs that runs replaceAll off the caller's
     * thread; its fields are package-visible.
     */
    public static class UpdatePlaylistSongsTask extends AsyncTask<Void, Void, Void> {

        EntryDao playlistSongDao;
        List<PlaylistSong> entry;

        public UpdatePlaylistSongsTask(EntryDao map, List<PlaylistSong> songs) {
            entry = songs;
            playlistSongDao = map;
        }

        @Override
        protected Void doInBackground(Void... songs) {
            playlistSongDao.replaceAll(entry);
            return null;
        }
    }

    /**
     * Deletes the given entries off the caller's thread.
     */
    private static class RemovePlaylistSongsTask extends AsyncTask<Void, Void, Void> {

        private EntryDao playlistSongDao;
        private List<PlaylistSong> entries;

        RemovePlaylistSongsTask(EntryDao dao, List<PlaylistSong> songs) {
            playlistSongDao = dao;
            entries = songs;
        }

        @Override
        protected Void doInBackground(Void... songs) {
            playlistSongDao.delete(entries);
            return null;
        }
    }

    /**
     * Reads every audio row from the external MediaStore collection on the caller's thread and
     * returns Song objects sorted by title, ignoring case. A null cursor, or one with no rows,
     * yields an empty list.
     */
    public static List<Song> queryAllSongs(Context context) {

        String[] slectedCols = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST};

        // No selection, arguments or sort order are given, so all rows come back and the ordering
        // is done afterwards in memory.
        Cursor outpur = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                slectedCols,
                null,
                null,
                null);

        List<Song> output = new ArrayList<>();

        // Add each song to songs list
        if (outpur != null && outpur.moveToFirst()) {
            // Column indexes are looked up once, before the loop, because they are the same for
            // every row.
            int id = outpur.getColumnIndex(MediaStore.Audio.Media._ID);
            int title = outpur.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int albumId = outpur.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int album = outpur.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int artist = outpur.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            do {
                String albumName = outpur.getString(album);
                String albumArtist = outpur.getString(artist);
                // A null album or artist, or MediaStore's unknown marker, is replaced with a fixed
                // English label; the action tasks instead take their labels from string resources.
                if (albumName == null || albumName.equals(MediaStore.UNKNOWN_STRING)) {
                    albumName = "Unknown Album";
                }
                if (albumArtist == null || albumArtist.equals(MediaStore.UNKNOWN_STRING)) {
                    albumArtist = "Unknown Artist";
                }
                // Id, title and album id are kept as the strings read from the cursor; the last
                // Song argument is left null.
                output.add(new Song(outpur.getString(id), outpur.getString(title), outpur.getString(albumId), albumName, albumArtist, null));
            } while (outpur.moveToNext());
        }
        if (outpur != null) outpur.close();

        // Sort songs alphabetically
        Collections.sort(output, new Comparator<Song>() {
            @Override
            public int compare(Song o1, Song o2) {
                // Compares lower-cased titles, so "beta" and "Alpha" sort as "alpha" before
                // "beta". Titles equal apart from case keep their cursor order, because
                // Collections.sort is stable.
                return o1.getTitle().toLowerCase().compareTo(o2.getTitle().toLowerCase());
            }
        });

        return output;
    }

    /**
     * Each single-item helper wraps its key in a one-element list, because every action task works
     * on a list of ids.
     */
    public static void queueSong(Context context, String key) {
        List<String> keys = new ArrayList<>();
        keys.add(key);
        new SongActionTask(context, SongActionTask.ACTION_QUEUE, keys).execute();
    }

    public static void playSongs(Context context, String key) {
        List<String> keys = new ArrayList<>();
        keys.add(key);
        new SongActionTask(context, SongActionTask.ACTION_PLAY, keys).execute();
    }

    public static void queueArtist(Context context, String key) {
        List<String> keys = new ArrayList<>();
        keys.add(key);
        new ArtistActionTask(context, ArtistActionTask.ACTION_QUEUE, keys).execute();
    }

    /**
     * Shows the toast only when deleteSongFiles returns an empty collection; any other result
     * shows no message.
     */
    public static void deleteSongsWithToast(Context context, ArrayList<String> list) {
        if (AlbumArtLoader.deleteFiles(context, list).isEmpty()) {
            Toast.makeText(context, "Songs deleted", Toast.LENGTH_SHORT).show();
        }
    }

    public static void playArtist(Context context, String key) {
        List<String> keys = new ArrayList<>();
        keys.add(key);
        new ArtistActionTask(context, ArtistActionTask.ACTION_PLAY, keys).execute();
    }

    /**
     * Deletes one song on the caller's thread and always shows a toast, with the failure text
     * unless deleteSongFile returned true.
     */
    public static void deleteSong(Context context, String id) {
        boolean success = AlbumArtLoader.deleteSong(context, id);
        String message = "Failed to delete";
        if (success) {
            message = "Song deleted";
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Passes -1 as the playlist id because playing touches no playlist; order is the album sort
     * mode passed on to readSortedSongs.
     */
    public static void playAlbum(Context context, String key, int order) {
        List<String> keys = new ArrayList<>();
        keys.add(key);
        new AlbumActionTask(context, AlbumActionTask.ACTION_PLAY, keys, -1, order).execute();
    }

    public static void queueAlbum(Context context, String key, int order) {
        List<String> keys = new ArrayList<>();
        keys.add(key);
        new AlbumActionTask(context, AlbumActionTask.ACTION_QUEUE, keys, -1, order).execute();
    }

    /**
     * key is the id of an existing playlist; the artist's songs are looked up and inserted under
     * that id.
     */
    public static void addArtistToPlaylist(Context context, int key, String itemId) {
        List<String> nests = new ArrayList<>();
        nests.add(itemId);
        new ArtistActionTask(context, ArtistActionTask.ACTION_APPEND_PLAYLIST, nests, key).execute();
    }

    public static void addAlbumToPlaylist(Context context, int key, String itemId, int order) {
        List<String> nests = new ArrayList<>();
        nests.add(itemId);
        new AlbumActionTask(context, AlbumActionTask.ACTION_APPEND_PLAYLIST, nests, key, order).execute();
    }

    public static void addSongToPlaylist(Context context, int key, String itemId) {
        List<String> nests = new ArrayList<>();
        nests.add(itemId);
        new SongActionTask(context, SongActionTask.ACTION_APPEND_PLAYLIST, nests, key).execute();
    }

    /**
     * key is a name here: the task creates a new playlist with that name and fills it with the
     * artist's songs.
     */
    public static void addArtistToNamedPlaylist(Context context, String key, String itemId) {
        List<String> nests = new ArrayList<>();
        nests.add(itemId);
        new ArtistActionTask(context, ArtistActionTask.ACTION_APPEND_NAMED_PLAYLIST, nests, key).execute();
    }

    public static void addSongToNamedPlaylist(Context context, String key, String itemId) {
        List<String> nests = new ArrayList<>();
        nests.add(itemId);
        new SongActionTask(context, SongActionTask.ACTION_APPEND_NAMED_PLAYLIST, nests, key).execute();
    }

    public static void addAlbumToNamedPlaylist(Context context, String key, String itemId, int order) {
        List<String> nests = new ArrayList<>();
        nests.add(itemId);
        new AlbumActionTask(context, AlbumActionTask.ACTION_APPEND_NAMED_PLAYLIST, nests, key, order).execute();
    }

    /**
     * Uses ACTION_INSERT, which applyResult maps to insertSongsAfterCurrent on the player service.
     */
    public static void addSongNext(Context context, String key) {
        List<String> keys = new ArrayList<>();
        keys.add(key);
        new SongActionTask(context, SongActionTask.ACTION_INSERT, keys).execute();
    }

    public static void addArtistNext(Context context, String key) {
        List<String> keys = new ArrayList<>();
        keys.add(key);
        new ArtistActionTask(context, ArtistActionTask.ACTION_INSERT, keys).execute();
    }

    public static void playAlbumNext(Context context, String key, int order) {
        List<String> keys = new ArrayList<>();
        keys.add(key);
        new AlbumActionTask(context, AlbumActionTask.ACTION_INSERT, keys, -1, order).execute();
    }

    /**
     * Bulk deletes take the caller's list as is; the task finds every song for each key before it
     * deletes any files.
     */
    public static void deleteAlbums(Context context, List<String> keys) {
        new AlbumActionTask(context, AlbumActionTask.ACTION_DELETE, keys).execute();
    }

    public static void deleteArtists(Context context, List<String> keys) {
        new ArtistActionTask(context, ArtistActionTask.ACTION_DELETE, keys).execute();
    }

    public static void deleteSongs(Context context, List<String> keys) {
        new SongActionTask(context, SongActionTask.ACTION_DELETE, keys).execute();
    }

    /**
     * Resolves song ids to Song objects through MediaStore in the background, deletes their files
     * there too for the delete action, then applies the chosen action on the main thread.
     */
    public static class SongActionTask extends AsyncTask<Void, Void, ArrayList<Song>> {

        /**
         * These codes are private to this class. The other action tasks reuse 0 to 4 for the same
         * actions but pick their own delete code, so a code is only valid for the class that
         * defines it.
         */
        private final static int ACTION_PLAY = 0;
        private final static int ACTION_QUEUE = 1;
        private final static int ACTION_INSERT = 2;
        private final static int ACTION_APPEND_PLAYLIST = 3;
        private final static int ACTION_APPEND_NAMED_PLAYLIST = 4;
        private final static int ACTION_DELETE = 8;
        /**
         * Held weakly so a queued task does not keep the activity alive; every use checks for null
         * first.
         */
        private WeakReference<Context> contextRef;
        private List<String> songIds;
        private int action;
        /**
         * Set only by the int constructor and left at 0 otherwise.
         */
        private int playlistId;
        private String playlistName;

        /**
         * Base constructor: playlistId stays 0 and playlistName null, which suits play, queue,
         * insert and delete.
         */
        public SongActionTask(Context context, int act, List<String> ids) {
            contextRef = new WeakReference<>(context);
            songIds = ids;
            action = act;
        }

        /**
         * list is the id of an existing playlist, for ACTION_APPEND_PLAYLIST.
         */
        public SongActionTask(Context context, int act, List<String> ids, int list) {
            this(context, act, ids);
            playlistId = list;
        }

        /**
         * list is the name of the playlist to create, for ACTION_APPEND_NAMED_PLAYLIST.
         */
        public SongActionTask(Context context, int act, List<String> ds, String list) {
            this(context, act, ds);
            playlistName = list;
        }

        /**
         * Queries all audio rows once and passes that same cursor to findSongsById for every
         * requested id.
         */
        @Override
        protected ArrayList<Song> doInBackground(Void... arg0) {
            ArrayList<Song> songs = new ArrayList<>();

            String[] slectedCols = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DATA
            };

            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Context context = contextRef.get();
            // A null result makes applyResult do nothing, because it ignores null lists.
            if (context == null) return null;
            ContentResolver musicResolver = context.getContentResolver();
            Cursor cursor = musicResolver.query(contentUri, slectedCols, null, null, null);

            // Results are appended in the order of songIds, so the player receives songs in the
            // caller's order.
            for (String songKey : songIds) {
                songs.addAll(AlbumArtLoader.findSongsById(cursor, songKey, context.getString(R.string.unknown_album), context.getString(R.string.unknown_artist)));
            }
            if (cursor != null) cursor.close();

            // Deletion happens here, off the main thread and before applyResult runs. Only songs
            // that findSongsById returned have their ids passed on.
            if (action == ACTION_DELETE) {
                ArrayList<String> files = new ArrayList<>();
                for (Song song : songs) files.add(song.getSongId());
                // The context is fetched again because it may have been collected while the lookup
                // ran.
                context = contextRef.get();
                if (context == null) return null;
                AlbumArtLoader.deleteFiles(context, files);
            }

            return songs;
        }

        @Override
        protected void onPostExecute(ArrayList<Song> songs) {
            applyResult(songs);
        }

        /**
         * Runs on the main thread. It needs a live GlassActivity and a non-null player service: if
         * either is missing nothing happens, not even for playlist or delete actions. Exceptions
         * from the actions are caught and printed, so a failure shows no toast.
         */
        protected void applyResult(ArrayList<Song> songs) {
            Context context = contextRef.get();
            if (context != null && songs != null) {
                // The cast sits outside the try block, so a context that is not a GlassActivity
                // throws here.
                IPlayerService pl = ((GlassActivity) context).getPlayerService();
                if (pl != null) {
                    try {
                        switch (action) {
                            // playlistId is still 0 for this action; addSongsToNewPlaylist
                            // replaces it with the id of the playlist it creates.
                            case ACTION_APPEND_NAMED_PLAYLIST:
                                List<PlaylistSong> entries = new ArrayList<>();
                                for (int i = 0; i < songs.size(); i++) {
                                    Song song = songs.get(i);
                                    entries.add(new PlaylistSong(playlistId,
                                            song.getSongId(),
                                            song.getTitle(),
                                            song.getAlbumId(),
                                            song.getAlbum(),
                                            song.getArtist()));
                                }
                                ((GlassActivity) context).getDatabase().addSongsToNewPlaylist(playlistName, entries);
                                break;
                            // Entries carry the playlistId given to the constructor and are
                            // inserted into that existing playlist.
                            case ACTION_APPEND_PLAYLIST:
                                entries = new ArrayList<>();
                                for (int i = 0; i < songs.size(); i++) {
                                    Song song = songs.get(i);
                                    entries.add(new PlaylistSong(playlistId,
                                            song.getSongId(),
                                            song.getTitle(),
                                            song.getAlbumId(),
                                            song.getAlbum(),
                                            song.getArtist()));
                                }
                                ((GlassActivity) context).getDatabase().insertPlaylistSongs(entries);
                                break;
                            // ACTION_PLAY calls playListAt with index 0, ACTION_INSERT puts the
                            // songs after the current one with insertSongsAfterCurrent, and
                            // ACTION_QUEUE appends them to the end with appendSongs.
                            case ACTION_PLAY:
                                pl.playListAt(songs, 0);
                                break;
                            case ACTION_INSERT:
                                pl.insertSongsAfterCurrent(songs);
                                break;
                            case ACTION_QUEUE:
                                pl.appendSongs(songs);
                                break;
                            // The files were already deleted in doInBackground; this case only
                            // reports it.
                            case ACTION_DELETE:
                                Toast.makeText(context, "Successfully deleted", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Works like SongActionTask, but each id is an artist id and the songs come from one filtered
     * MediaStore query per artist.
     */
    public static class ArtistActionTask extends AsyncTask<Void, Void, ArrayList<Song>> {

        private final static int ACTION_PLAY = 0;
        private final static int ACTION_QUEUE = 1;
        private final static int ACTION_INSERT = 2;
        private final static int ACTION_APPEND_PLAYLIST = 3;
        private final static int ACTION_APPEND_NAMED_PLAYLIST = 4;
        /**
         * Delete is 6 here, unlike the other task classes; passing a constant from one class to
         * another would select a different action.
         */
        private final static int ACTION_DELETE = 6;
        private WeakReference<Context> contextRef;
        private List<String> artistIds;
        private int action;
        private String playlistName;
        private int playlistId;

        public ArtistActionTask(Context context, int act, List<String> ids) {
            contextRef = new WeakReference<>(context);
            artistIds = ids;
            action = act;
        }

        public ArtistActionTask(Context context, int act, List<String> ids, int list) {
            this(context, act, ids);
            playlistId = list;
        }

        public ArtistActionTask(Context context, int act, List<String> ds, String list) {
            this(context, act, ds);
            playlistName = list;
        }

        @Override
        protected ArrayList<Song> doInBackground(Void... arg0) {
            ArrayList<Song> songs = new ArrayList<>();

            // Artists are handled in list order, so the result holds every song of the first
            // artist, then the second, and so on.
            for (String artistKey : artistIds) {

                String[] slectedCols = new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ARTIST
                };

                // The artist id is bound through the ? placeholder and never joined into the
                // selection string.
                String value = "artist_id = ?";
                String[] args = new String[]{
                        artistKey
                };

                Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                Context context = contextRef.get();
                // Returning null drops the whole batch, including songs already found for earlier
                // artists.
                if (context == null) return null;
                ContentResolver res = context.getContentResolver();

                // readSongs turns the cursor into Song objects, with localized labels for a
                // missing album or artist.
                Cursor c = res.query(uri, slectedCols, value, args, null);
                songs.addAll(AlbumArtLoader.getSongsByAlbum(c, context.getString(R.string.unknown_album), context.getString(R.string.unknown_artist)));
                c.close();
            }

            // As in SongActionTask, files go before applyResult runs, using only the ids the
            // queries returned.
            if (action == ACTION_DELETE) {
                ArrayList<String> files = new ArrayList<>();
                for (Song song : songs) files.add(song.getSongId());
                Context context = contextRef.get();
                if (context == null) return null;
                AlbumArtLoader.deleteFiles(context, files);
            }

            return songs;
        }

        @Override
        protected void onPostExecute(ArrayList<Song> songs) {
            applyResult(songs);
        }

        /**
         * Same dispatch and the same GlassActivity and player-service requirements as
         * SongActionTask.applyResult.
         */
        protected void applyResult(ArrayList<Song> songs) {
            Context context = contextRef.get();
            if (context != null && songs != null) {
                IPlayerService pl = ((GlassActivity) context).getPlayerService();
                if (pl != null) {
                    try {
                        switch (action) {
                            case ACTION_APPEND_NAMED_PLAYLIST:
                                List<PlaylistSong> entries = new ArrayList<>();
                                for (int i = 0; i < songs.size(); i++) {
                                    Song song = songs.get(i);
                                    entries.add(new PlaylistSong(playlistId,
                                            song.getSongId(),
                                            song.getTitle(),
                                            song.getAlbumId(),
                                            song.getAlbum(),
                                            song.getArtist()));
                                }
                                ((GlassActivity) context).getDatabase().addSongsToNewPlaylist(playlistName, entries);
                                break;
                            case ACTION_APPEND_PLAYLIST:
                                entries = new ArrayList<>();
                                for (int i = 0; i < songs.size(); i++) {
                                    Song song = songs.get(i);
                                    entries.add(new PlaylistSong(playlistId,
                                            song.getSongId(),
                                            song.getTitle(),
                                            song.getAlbumId(),
                                            song.getAlbum(),
                                            song.getArtist()));
                                }
                                ((GlassActivity) context).getDatabase().insertPlaylistSongs(entries);
                                break;
                            case ACTION_PLAY:
                                pl.playListAt(songs, 0);
                                break;
                            case ACTION_INSERT:
                                pl.insertSongsAfterCurrent(songs);
                                break;
                            case ACTION_QUEUE:
                                pl.appendSongs(songs);
                                break;
                            case ACTION_DELETE:
                                Toast.makeText(context, "Successfully deleted", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Works like ArtistActionTask, but queries one album at a time and orders each album's songs
     * by the given sort mode.
     */
    public static class AlbumActionTask extends AsyncTask<Void, Void, ArrayList<Song>> {

        private final static int ACTION_PLAY = 0;
        private final static int ACTION_QUEUE = 1;
        private final static int ACTION_INSERT = 2;
        private final static int ACTION_APPEND_PLAYLIST = 3;
        private final static int ACTION_APPEND_NAMED_PLAYLIST = 4;
        /**
         * Delete is 5 in this class; only deleteAlbums uses it, through the three-argument
         * constructor.
         */
        private final static int ACTION_DELETE = 5;
        private WeakReference<Context> contextRef;
        private List<String> albumIds;
        private int action;
        /**
         * Stays -1 unless set by a five-argument constructor; it is passed to readSortedSongs as
         * the sort mode.
         */
        private int sortMode = -1;
        private int playlistId;
        private String playlistName;

        /**
         * Used by deleteAlbums; leaves sortMode at -1 and playlistId at 0.
         */
        public AlbumActionTask(Context context, int act, List<String> ids) {
            contextRef = new WeakReference<>(context);
            albumIds = ids;
            action = act;
        }

        /**
         * list is the target playlist id; playAlbum, queueAlbum and playAlbumNext pass -1 because
         * they touch no playlist.
         */
        public AlbumActionTask(Context context, int act, List<String> ids, int list, int order) {
            this(context, act, ids);
            playlistId = list;
            sortMode = order;
        }

        public AlbumActionTask(Context context, int act, List<String> ids, String list, int order) {
            this(context, act, ids);
            playlistName = list;
            sortMode = order;
        }

        @Override
        protected ArrayList<Song> doInBackground(Void... arg0) {
            ArrayList<Song> songs = new ArrayList<>();

            for (String albumKey : albumIds) {
                // Unlike the other tasks, this one also requests TRACK, and readSortedSongs
                // receives it together with the sort mode.
                String[] slectedCols = new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.TRACK,
                };

                // The album id is bound through the ? placeholder rather than joined into the
                // string.
                String value = "album_id = ?";
                String[] args = new String[]{
                        albumKey
                };

                Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                Context context = contextRef.get();
                if (context == null) return null;
                ContentResolver res = context.getContentResolver();

                Cursor c = res.query(uri, slectedCols, value, args, null);
                // Each album's songs are sorted and filtered before they join the result, so
                // ordering applies within each album and albums follow the order of albumIds.
                List<Song> songs1 = AlbumArtLoader.toDatabaseSongs(AlbumArtLoader.getSongsSorted(c, true, sortMode, context.getString(R.string.unknown_album), context.getString(R.string.unknown_artist)));
                c.close();
                songs1 = AlbumArtLoader.filterSongs(songs1);
                songs.addAll(songs1);
            }

            // Deletion uses the ids left after filterSongs, so only songs that survive filtering
            // lose their files.
            if (action == ACTION_DELETE) {
                ArrayList<String> files = new ArrayList<>();
                for (Song song : songs) files.add(song.getSongId());
                Context context = contextRef.get();
                if (context == null) return null;
                AlbumArtLoader.deleteFiles(context, files);
            }

            return songs;
        }

        @Override
        protected void onPostExecute(ArrayList<Song> songs) {
            applyResult(songs);
        }

        /**
         * Same dispatch and the same GlassActivity and player-service requirements as
         * SongActionTask.applyResult.
         */
        protected void applyResult(ArrayList<Song> songs) {
            Context context = contextRef.get();
            if (context != null && songs != null) {
                IPlayerService pl = ((GlassActivity) context).getPlayerService();
                if (pl != null) {
                    try {
                        switch (action) {
                            case ACTION_APPEND_NAMED_PLAYLIST:
                                List<PlaylistSong> entries = new ArrayList<>();
                                for (int i = 0; i < songs.size(); i++) {
                                    Song song = songs.get(i);
                                    entries.add(new PlaylistSong(playlistId,
                                            song.getSongId(),
                                            song.getTitle(),
                                            song.getAlbumId(),
                                            song.getAlbum(),
                                            song.getArtist()));
                                }
                                ((GlassActivity) context).getDatabase().addSongsToNewPlaylist(playlistName, entries);
                                break;
                            case ACTION_APPEND_PLAYLIST:
                                entries = new ArrayList<>();
                                for (int i = 0; i < songs.size(); i++) {
                                    Song song = songs.get(i);
                                    entries.add(new PlaylistSong(playlistId,
                                            song.getSongId(),
                                            song.getTitle(),
                                            song.getAlbumId(),
                                            song.getAlbum(),
                                            song.getArtist()));
                                }
                                ((GlassActivity) context).getDatabase().insertPlaylistSongs(entries);
                                break;
                            case ACTION_PLAY:
                                pl.playListAt(songs, 0);
                                break;
                            case ACTION_INSERT:
                                pl.insertSongsAfterCurrent(songs);
                                break;
                            case ACTION_QUEUE:
                                pl.appendSongs(songs);
                                break;
                            case ACTION_DELETE:
                                Toast.makeText(context, "Successfully deleted", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Folder actions: each key is a folder path, and the songs are the files directly in it.
     */
    public static void playFolder(Context context, String path) {
        List<String> keys = new ArrayList<>();
        keys.add(path);
        new FolderActionTask(context, FolderActionTask.ACTION_PLAY, keys).execute();
    }

    public static void addFolderToQueue(Context context, String path) {
        List<String> keys = new ArrayList<>();
        keys.add(path);
        new FolderActionTask(context, FolderActionTask.ACTION_QUEUE, keys).execute();
    }

    public static void playFolderNext(Context context, String path) {
        List<String> keys = new ArrayList<>();
        keys.add(path);
        new FolderActionTask(context, FolderActionTask.ACTION_INSERT, keys).execute();
    }

    public static void addFolderToPlaylist(Context context, int key, String path) {
        List<String> nests = new ArrayList<>();
        nests.add(path);
        new FolderActionTask(context, FolderActionTask.ACTION_APPEND_PLAYLIST, nests, key).execute();
    }

    public static void createFromPath(Context context, String key, String path) {
        List<String> nests = new ArrayList<>();
        nests.add(path);
        new FolderActionTask(context, FolderActionTask.ACTION_APPEND_NAMED_PLAYLIST, nests, key).execute();
    }

    public static void deleteFolders(Context context, List<String> keys) {
        new FolderActionTask(context, FolderActionTask.ACTION_DELETE, keys).execute();
    }

    /**
     * Works like ArtistActionTask, but each key is a folder path and the songs are the files
     * directly in that folder.
     */
    public static class FolderActionTask extends AsyncTask<Void, Void, ArrayList<Song>> {

        private final static int ACTION_PLAY = 0;
        private final static int ACTION_QUEUE = 1;
        private final static int ACTION_INSERT = 2;
        private final static int ACTION_APPEND_PLAYLIST = 3;
        private final static int ACTION_APPEND_NAMED_PLAYLIST = 4;
        private final static int ACTION_DELETE = 9;
        private WeakReference<Context> contextRef;
        private List<String> folderPaths;
        private int action;
        private String playlistName;
        private int playlistId;

        public FolderActionTask(Context context, int act, List<String> paths) {
            contextRef = new WeakReference<>(context);
            folderPaths = paths;
            action = act;
        }

        public FolderActionTask(Context context, int act, List<String> paths, int list) {
            this(context, act, paths);
            playlistId = list;
        }

        public FolderActionTask(Context context, int act, List<String> paths, String list) {
            this(context, act, paths);
            playlistName = list;
        }

        @Override
        protected ArrayList<Song> doInBackground(Void... arg0) {
            ArrayList<Song> songs = new ArrayList<>();

            for (String folderKey : folderPaths) {

                String[] slectedCols = new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DATA
                };

                Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                Context context = contextRef.get();
                if (context == null) return null;
                ContentResolver res = context.getContentResolver();

                Cursor c = res.query(uri, slectedCols, null, null, null);
                if (c == null) continue;
                songs.addAll(AlbumArtLoader.getDatabaseSongsInFolder(c, folderKey, context.getString(R.string.unknown_album), context.getString(R.string.unknown_artist)));
                c.close();
            }

            if (action == ACTION_DELETE) {
                ArrayList<String> files = new ArrayList<>();
                for (Song song : songs) files.add(song.getSongId());
                Context context = contextRef.get();
                if (context == null) return null;
                AlbumArtLoader.deleteFiles(context, files);
            }

            return songs;
        }

        @Override
        protected void onPostExecute(ArrayList<Song> songs) {
            applyResult(songs);
        }

        /**
         * Same dispatch and the same GlassActivity and player-service requirements as
         * SongActionTask.applyResult.
         */
        protected void applyResult(ArrayList<Song> songs) {
            Context context = contextRef.get();
            if (context != null && songs != null) {
                IPlayerService pl = ((GlassActivity) context).getPlayerService();
                if (pl != null) {
                    try {
                        switch (action) {
                            case ACTION_APPEND_NAMED_PLAYLIST:
                                List<PlaylistSong> entries = new ArrayList<>();
                                for (int i = 0; i < songs.size(); i++) {
                                    Song song = songs.get(i);
                                    entries.add(new PlaylistSong(playlistId,
                                            song.getSongId(),
                                            song.getTitle(),
                                            song.getAlbumId(),
                                            song.getAlbum(),
                                            song.getArtist()));
                                }
                                ((GlassActivity) context).getDatabase().addSongsToNewPlaylist(playlistName, entries);
                                break;
                            case ACTION_APPEND_PLAYLIST:
                                entries = new ArrayList<>();
                                for (int i = 0; i < songs.size(); i++) {
                                    Song song = songs.get(i);
                                    entries.add(new PlaylistSong(playlistId,
                                            song.getSongId(),
                                            song.getTitle(),
                                            song.getAlbumId(),
                                            song.getAlbum(),
                                            song.getArtist()));
                                }
                                ((GlassActivity) context).getDatabase().insertPlaylistSongs(entries);
                                break;
                            case ACTION_PLAY:
                                pl.playListAt(songs, 0);
                                break;
                            case ACTION_INSERT:
                                pl.insertSongsAfterCurrent(songs);
                                break;
                            case ACTION_QUEUE:
                                pl.appendSongs(songs);
                                break;
                            case ACTION_DELETE:
                                Toast.makeText(context, "Successfully deleted", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Wraps one playlist id in a list; the bulk helpers below pass the caller's list unchanged.
     */
    public static void playPlaylist(Context context, int key) {
        List<Integer> keys = new ArrayList<>();
        keys.add(key);
        new PlaylistActionTask(context, PlaylistActionTask.ACTION_PLAY, keys).execute();
    }

    public static void queuePlaylists(Context context, List<Integer> keys) {
        new PlaylistActionTask(context, PlaylistActionTask.ACTION_QUEUE, keys).execute();
    }

    public static void addPlaylistsNext(Context context, List<Integer> keys) {
        new PlaylistActionTask(context, PlaylistActionTask.ACTION_INSERT, keys).execute();
    }

    public static void deletePlaylists(Context context, List<Integer> keys) {
        new PlaylistActionTask(context, PlaylistActionTask.ACTION_DELETE, keys).execute();
    }

    /**
     * Turns stored playlist entries back into Song objects without asking MediaStore, or deletes
     * whole playlists. It goes through the GlassActivity's repository rather than holding DAOs
     * itself.
     */
    public static class PlaylistActionTask extends AsyncTask<Void, Void, List<Song>> {

        static final int ACTION_PLAY = 0;
        static final int ACTION_QUEUE = 1;
        static final int ACTION_INSERT = 2;
        /**
         * Delete is 7 here; this class has no playlist-append actions.
         */
        static final int ACTION_DELETE = 7;
        private WeakReference<Context> contextRef;
        private int action;
        private List<Integer> playlistIds;

        public PlaylistActionTask(Context context, int act, List<Integer> ids) {
            contextRef = new WeakReference<>(context);
            playlistIds = ids;
            action = act;
        }

        /**
         * Reads only the playlist tables; songs whose files are gone are still returned, as
         * stored.
         */
        @Override
        protected List<Song> doInBackground(Void... arg0) {

            Context context = contextRef.get();
            if (context == null) return null;
            // The repository's blocking methods are fine here, because doInBackground already runs
            // off the main thread.
            PlaylistRepository dao = ((GlassActivity) context).getDatabase();

            // Deletion returns right after removing the playlists, so no entries are loaded.
            if (action == ACTION_DELETE) {
                for (Integer playlist : playlistIds)
                    dao.deletePlaylist(playlist);
                return null;
            }

            List<Song> songs = new ArrayList<>();

            // Playlists are read in list order and their songs concatenated, so a song that sits
            // in two chosen playlists appears twice.
            for (int id : playlistIds) {
                List<PlaylistSong> entries = dao.getPlaylistSongs(id);
                List<Song> newSongs = new ArrayList<>();
                for (PlaylistSong entry : entries) {
                    // Each entry becomes a Song with the same five fields and a null last
                    // argument, matching queryAllSongs.
                    newSongs.add(new Song(entry.getSongId(),
                            entry.getTitle(),
                            entry.getAlbumId(),
                            entry.getAlbum(),
                            entry.getArtist(),
                            null));
                }
                songs.addAll(newSongs);
            }
            return songs;
        }

        @Override
        protected void onPostExecute(List<Song> songs) {
            applyPlaylistAction(songs);
        }

        /**
         * Runs on the main thread; nothing happens when the context is gone, or when the list is
         * null for an action other than delete.
         */
        protected void applyPlaylistAction(List<Song> songs) {
            Context context = contextRef.get();
            if (context != null && (songs != null || action == ACTION_DELETE)) {
                String message;
                // An empty result, such as a playlist with no entries, shows "Playlist empty" and
                // never reaches the player.
                if (action == ACTION_DELETE) {
                    message = "Successfully removed";
                } else if (songs.isEmpty()) {
                    message = "Playlist empty";
                } else {
                    // If the player service is null, the action is dropped without a toast.
                    IPlayerService pl = ((GlassActivity) context).getPlayerService();
                    if (pl != null) {
                        try {
                            switch (action) {
                                case ACTION_QUEUE:
                                    pl.appendSongs(songs);
                                    break;
                                case ACTION_PLAY:
                                    pl.playListAt(songs, 0);
                                    break;
                                case ACTION_INSERT:
                                    pl.insertSongsAfterCurrent(songs);
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // This branch returns early, so the toast below is shown only for the message
                    // cases.
                    return;
                }
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
