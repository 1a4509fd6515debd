/*
 * Reads MediaStore audio cursors into the app's artist, album and song lists, and also loads album
 * art, looks up file paths, deletes audio files and asks the media scanner to rescan. Each list
 * method reads its column indexes once, walks the cursor from the first row, swaps null or
 * "<unknown>" names for replacement text, and sorts the result by lower-cased title unless told
 * otherwise. Callers own the cursors: no method here closes one passed in, and each rewinds it
 * with moveToFirst. Deletion uses getDataPath to find the file, deletes it from disk and only then
 * removes the MediaStore row.
 */
package com.velmerix.music.media;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.velmerix.music.R;
import com.velmerix.music.artwork.ArtworkDecoder;
import com.velmerix.music.model.Playlist;
import com.velmerix.music.model.Song;
import com.velmerix.music.model.Track;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Only static helpers, with no fields, so calls share no state beyond the cursor or Context each
 * caller passes in.
 */
@SuppressWarnings({"ConstantConditions", "TryFinallyCanBeTryWithResources"})
public class AlbumArtLoader {

    // Decodes the album art for albumId, scaled down towards targetWidth by targetHeight, and
    // returns null when the provider has no art, opens no descriptor or the decode fails.
    public static Bitmap loadAlbumArt(Context context, String albumId, int targetWidth, int targetHeight) {

        final Uri artworkUri = Uri.parse("content://media/external/audio/media/" + albumId + "/albumart");

        try {

            ParcelFileDescriptor fileDescriptor;
            // Opening read-only is enough because the image is only decoded; a missing entry
            // raises FileNotFoundException, caught below, so the method returns null.
            fileDescriptor = context.getContentResolver() .openFileDescriptor(artworkUri, "r");

            if (fileDescriptor != null) {

                FileDescriptor fd = fileDescriptor.getFileDescriptor();
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                // The first decode with inJustDecodeBounds only fills outWidth and outHeight in
                // bitmapOptions and builds no bitmap, so the sample size can be chosen before any
                // pixel memory is used.
                bitmapOptions.inJustDecodeBounds = true;
                bitmapOptions.inScaled = false;
                BitmapFactory.decodeFileDescriptor(fd, null, bitmapOptions);
                // ArtworkDecoder turns the measured size and the target size into inSampleSize,
                // the BitmapFactory downsampling factor used by the second decode.
                bitmapOptions.inSampleSize = ArtworkDecoder.calculateInSampleSize(bitmapOptions, targetWidth, targetHeight);
                // The flag must be reset, or the second decode would again return null with only
                // the bounds filled in.
                bitmapOptions.inJustDecodeBounds = false;

                // The same descriptor is read a second time, now for pixels; this may still be
                // null if the data is not a decodable image, and that null is returned as is.
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd, null, bitmapOptions);
                // A close failure is ignored because the bitmap is already in memory and does not
                // depend on the descriptor.
                try { fileDescriptor.close(); } catch (IOException e) { /*ignored*/ }
                return bitmap;

            }

        } catch (FileNotFoundException e) {
            /*ignored*/
        }

        // Reached when the descriptor is null or the URI has no entry.
        return null;

    }

    // Builds one Playlist per artist row, holding the id, display name and two localised count
    // strings, sorted by name ignoring case; a null cursor gives an empty list.
    public static ArrayList<Playlist> getArtists(Context context, Cursor cursor) {

        ArrayList<Playlist> playlists = new ArrayList<>();

        if (cursor == null) return playlists;

        String id;
        String artistName;
        String numberOfTracks;
        String numberOfAlbums;

        // Columns
        int idColumn = cursor.getColumnIndex(MediaStore.Audio.Artists._ID);
        // getColumnIndex gives -1 for a column the cursor lacks, so the projection must include
        // all four artist columns for the reads below.
        int artistNameColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
        int trackColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
        int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);

        // Read once outside the loop, since every nameless artist gets the same resource text.
        String unknownArtistName = context.getString(R.string.unknown_artist);

        Resources resources = context.getResources();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                id = cursor.getString(idColumn);
                // Rows with no id are skipped entirely, so the list can be shorter than the
                // cursor's row count.
                if (id != null) {
                    artistName = cursor.getString(artistNameColumn);
                    numberOfTracks = cursor.getString(trackColumn);
                    numberOfAlbums = cursor.getString(albumColumn);

                    // Three forms count as unknown: null, the literal "<unknown>" and
                    // MediaStore.UNKNOWN_STRING; all show as the localised unknown-artist text.
                    if (artistName == null || artistName.equals("<unknown>") || artistName.equals(MediaStore.UNKNOWN_STRING))
                        artistName = unknownArtistName;

                    // Integer.valueOf throws NumberFormatException on a null or non-numeric count,
                    // which ends the whole call rather than skipping the row.
                    int numTracks = Integer.valueOf(numberOfTracks);
                    // The count both picks the plural form and fills the format argument, so 1 and
                    // 5 can take different wordings from the same resource.
                    numberOfTracks = resources.getQuantityString(R.plurals.num_songs, numTracks, numTracks);

                    int numAlbums = Integer.valueOf(numberOfAlbums);
                    numberOfAlbums = resources.getQuantityString(R.plurals.num_albums, numAlbums, numAlbums);

                    // The track and album fields hold the formatted text, not the raw numbers, so
                    // any later numeric use has to parse it back.
                    Playlist playlist = new Playlist(id, artistName, numberOfTracks, numberOfAlbums);
                    playlists.add(playlist);
                }
            }
            while (cursor.moveToNext());

        }

        // The comparator lower-cases with the default locale, so "beta" and "Beta" compare equal
        // and Collections.sort, being stable, keeps their cursor order.
        Collections.sort(playlists, new Comparator< Playlist >() {
            public int compareByTitle(Playlist p1, Playlist p2){
                String o1 = p1.getTitle();
                String o2 = p2.getTitle();
                return o1.toLowerCase().compareTo(o2.toLowerCase());
            }
            @Override
            public int compare(Playlist o1, Playlist o2) {
                return compareByTitle(o1, o2);
            }
        });

        return playlists;

    }

    // Builds one Track per album row with id, art path, name, artist and a localised song count,
    // sorted by album title ignoring case; a null cursor gives an empty list.
    public static ArrayList< Track > getAlbums(Context context, Cursor cursor, String unknownAlbumName, String unknownArtistName) {

        ArrayList< Track > albums = new ArrayList<>();

        if (cursor == null) return albums;

        // File Properties
        String albumName;
        String artistName;
        String numberOfSongs;

        // File Columns
        int idColumn = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
        // ALBUM_ART is passed to Track as read, so it may be null where the provider has no art
        // path.
        int artworkColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
        int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
        int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
        int songsColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);

        // Resources to localise text number quantities
        Resources resources = context.getResources();

        // The null test here repeats the early return above, so only moveToFirst decides whether
        // the loop runs; an empty cursor gives an empty list.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Properties
                albumName = cursor.getString(albumColumn);
                artistName = cursor.getString(artistColumn);
                numberOfSongs = cursor.getString(songsColumn);

                // Only null counts as an unknown album here, while the artist also checks the
                // "<unknown>" string.
                if (albumName == null) albumName = unknownAlbumName;
                if (artistName == null || artistName.equals("<unknown>")) artistName = unknownArtistName;

                // As with artists, a null or non-numeric song count throws NumberFormatException
                // out of the method.
                int numSongs = Integer.valueOf(numberOfSongs);
                numberOfSongs = resources.getQuantityString(R.plurals.num_songs, numSongs, numSongs);

                Track track = new Track(cursor.getString(idColumn), cursor.getString(artworkColumn), albumName, artistName, numberOfSongs);
                albums.add(track);
            }
            while (cursor.moveToNext());

        }

        // Sorts by what Track.getTitle returns, lower-cased.
        Collections.sort(albums, new Comparator< Track >() {
            public int compareByTitle(Track p1, Track p2){
                String o1 = p1.getTitle();
                String o2 = p2.getTitle();
                return o1.toLowerCase().compareTo(o2.toLowerCase());
            }
            @Override
            public int compare(Track o1, Track o2) {
                return compareByTitle(o1, o2);
            }
        });

        return albums;

    }

    // Reads every row as a database Song entity, with no album filter of its own, so grouping by
    // album depends on the rows the caller's cursor already holds; the list is sorted by
    // lower-cased title.
    @SuppressLint("Range")
    public static ArrayList<com.velmerix.music.database.entity.Song> getSongsByAlbum(Cursor cursor, String unknownAlbumName, String unknownArtistName){

        // Unlike getAlbums and getArtists there is no null check, so the cursor must not be null.
        ArrayList<com.velmerix.music.database.entity.Song> songs = new ArrayList<>();

        // File Properties
        String artistName;
        String albumName;

        // File Columns
        int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
        int albumNameColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
        int artistNameColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);

        if (cursor.moveToFirst()) {

            do {
                // Properties
                albumName = cursor.getString(albumNameColumn);
                artistName = cursor.getString(artistNameColumn);

                // Album and artist both fall back on null or the literal "<unknown>", using the
                // strings the caller passes in.
                if (albumName == null || albumName.equals("<unknown>")) albumName = unknownAlbumName;
                if (artistName == null || artistName.equals("<unknown>")) artistName = unknownArtistName;

                // The last constructor argument is passed as null for every song built here.
                com.velmerix.music.database.entity.Song song = new com.velmerix.music.database.entity.Song(cursor.getString(idColumn), cursor.getString(titleColumn), cursor.getString(albumIdColumn), albumName, artistName, null);
                songs.add(song);
            }
            while (cursor.moveToNext());

        }

        // Order by Title
        Collections.sort(songs, new Comparator<com.velmerix.music.database.entity.Song>() {
            public int compareByTitle(com.velmerix.music.database.entity.Song p1, com.velmerix.music.database.entity.Song p2){
                String o1 = p1.getTitle();
                String o2 = p2.getTitle();
                return o1.toLowerCase().compareTo(o2.toLowerCase());
            }
            @Override
            public int compare(com.velmerix.music.database.entity.Song o1, com.velmerix.music.database.entity.Song o2) {
                return compareByTitle(o1, o2);
            }
        });

        return songs;

    }

    // Keeps only rows whose file sits directly in folderName, not in a subfolder, and returns them
    // as Song models sorted by lower-cased title.
    @SuppressLint("Range")
    public static ArrayList<Song> getSongsInFolder(Cursor cursor, String folderName, String unknownAlbumName, String unknownArtistName){

        ArrayList< Song > songs = new ArrayList<>();

        // File Properties
        String artistName;
        String albumName;
        // Holds the DATA column, the file's absolute path, which is the only thing used to decide
        // folder membership.
        String absoluteFilename;

        String folderPath;

        // File Columns
        int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
        int albumNameColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
        int artistNameColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        int filenameColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);

        // The whole cursor is scanned and filtered in memory, so the cost grows with every audio
        // row the cursor holds, not just the matches.
        if (cursor.moveToFirst()) {

            do {

                absoluteFilename = cursor.getString(filenameColumn);
                // File.getParent drops the last path part, so "/sdcard/Music/a.mp3" gives
                // "/sdcard/Music"; a null DATA value makes new File throw NullPointerException.
                folderPath = new File(absoluteFilename).getParent();

                // The test is an exact string match, so folderName must have no trailing
                // separator: "/sdcard/Music/" never equals "/sdcard/Music".
                if (folderPath.equals(folderName)) {

                    // Properties
                    albumName = cursor.getString(albumNameColumn);
                    artistName = cursor.getString(artistNameColumn);

                    if (albumName == null || albumName.equals("<unknown>")) albumName = unknownAlbumName;
                    if (artistName == null || artistName.equals("<unknown>")) artistName = unknownArtistName;

                    // This five-argument Song has no track number, unlike the one built in
                    // getSongsSorted.
                    Song song = new Song(cursor.getString(idColumn), cursor.getString(titleColumn), cursor.getString(albumIdColumn), albumName, artistName);
                    songs.add(song);

                }

            }
            while (cursor.moveToNext());

        }

        // Order by Title
        Collections.sort(songs, new Comparator< Song >() {
            public int compareByTitle(Song p1, Song p2){
                String o1 = p1.getTitle();
                String o2 = p2.getTitle();
                return o1.toLowerCase().compareTo(o2.toLowerCase());
            }
            @Override
            public int compare(Song o1, Song o2) {
                return compareByTitle(o1, o2);
            }
        });

        return songs;

    }

    // Reads every row as a Song with a cleaned-up track number; when reorder is true, type 0 sorts
    // by lower-cased title and any other value sorts by track number as an integer.
    @SuppressLint("Range")
    public static ArrayList< Song > getSongsSorted(Cursor cursor, boolean reorder, int type, String unknownAlbumName, String unknownArtistName){

        ArrayList< Song > songs = new ArrayList<>();

        String id;
        String title;
        String artistName;
        String trackNumber;
        String albumName;
        String albumId;

        // Columns
        int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
        int albumNameColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
        int artistNameColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        int trackNumberColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TRACK);

        if (cursor.moveToFirst()) {

            do {
                // Properties
                albumName = cursor.getString(albumNameColumn);
                artistName = cursor.getString(artistNameColumn);

                if (albumName == null || albumName.equals("<unknown>")) albumName = unknownAlbumName;
                if (artistName == null || artistName.equals("<unknown>")) artistName = unknownArtistName;

                // The raw TRACK value is kept as text and changed below only when it has exactly
                // four characters.
                trackNumber = cursor.getString(trackNumberColumn);

                id = cursor.getString(idColumn);
                title = cursor.getString(titleColumn);
                albumId = cursor.getString(albumIdColumn);

                // Corrects the Track Numbers
                if (trackNumber.length() == 4) {

                    int index;

                    if (trackNumber.charAt(1) == '0') {

                        // If both middle digits are zero, as in "1005", one digit is still left
                        // after the cut, so the result is never empty.
                        if (trackNumber.charAt(2) != '0')
                            index = 2;
                        else
                            index = 3;

                    }
                    else
                        index = 1;

                    trackNumber = trackNumber.substring(index);

                }

                Song song = new Song(id, title, albumId, albumName, artistName, trackNumber);
                songs.add(song);
            }
            while (cursor.moveToNext());

        }

        // With reorder false the list keeps the cursor's own row order.
        if (reorder) {

            // Order by Title
            if (type == 0)
                Collections.sort(songs, new Comparator< Song >() {
                    public int compareByTitle(Song p1, Song p2){
                        String o1 = p1.getTitle();
                        String o2 = p2.getTitle();
                        return o1.toLowerCase().compareTo(o2.toLowerCase());
                    }
                    @Override
                    public int compare(Song o1, Song o2) {
                        return compareByTitle(o1, o2);
                    }
                });

            // Order by Duration
            else
                    Collections.sort(songs, new Comparator< Song >() {
                        public int compareByDuration(Song p1, Song p2){
                            Integer o1 = Integer.valueOf(p1.getTrackNumber());
                            Integer o2 = Integer.valueOf(p2.getTrackNumber());
                            return o1.compareTo(o2);
                        }
                        @Override
                        public int compare(Song o1, Song o2) {
                            return compareByDuration(o1, o2);
                        }
                    });

        }

        return songs;

    }

    // Reads every row as a Song with album and artist fallbacks and, only when reorder is true,
    // sorts by lower-cased title; a null cursor gives an empty list.
    @SuppressLint("Range")
    public static ArrayList< Song > getSongList(Cursor cursor, boolean reorder, String unknownAlbumName, String unknownArtistName){

        ArrayList< Song > songs = new ArrayList<>();

        if (cursor == null) return songs;

        String artistName;
        String albumName;

        // Columns
        int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
        int albumNameColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
        int artistNameColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        // The DATA index is looked up but not read in the loop below, so Song paths are not taken
        // from this method.
        int uriColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);

        if (cursor.moveToFirst()) {

            do {
                // Properties
                albumName = cursor.getString(albumNameColumn);
                artistName = cursor.getString(artistNameColumn);

                if (albumName == null || albumName.equals("<unknown>")) albumName = unknownAlbumName;
                if (artistName == null || artistName.equals("<unknown>")) artistName = unknownArtistName;

                Song song = new Song(cursor.getString(idColumn), cursor.getString(titleColumn), cursor.getString(albumIdColumn), albumName, artistName);
                songs.add(song);
            }
            while (cursor.moveToNext());

        }

        // With reorder false the caller's query order, such as a sortOrder given to the
        // ContentResolver, is kept as is.
        if (reorder) {

            // Order by Title
            Collections.sort(songs, new Comparator< Song >() {
                public int compareByTitle(Song p1, Song p2){
                    String o1 = p1.getTitle();
                    String o2 = p2.getTitle();
                    return o1.toLowerCase().compareTo(o2.toLowerCase());
                }
                @Override
                public int compare(Song o1, Song o2) {
                    return compareByTitle(o1, o2);
                }
            });

        }

        return songs;

    }

    // Each entry is handed to deleteSong, which parses it as a numeric MediaStore id, not a path;
    // the returned list holds the entries whose file was not deleted, so an empty list means all
    // of them were.
    public static ArrayList<String> deleteFiles(Context context, ArrayList<String> filenames) {

        ArrayList<String> notDeletedSet = new ArrayList();

        // A non-numeric entry makes Long.parseLong throw and stops the loop, so entries after it
        // are not tried.
        for (String filename : filenames) if (!deleteSong(context, filename)) notDeletedSet.add(filename);

        return notDeletedSet;

    }

    // Same folder test as getSongsInFolder, an exact match of the file's parent path, but it
    // builds database Song entities with a null last field.
    public static ArrayList<com.velmerix.music.database.entity.Song> getDatabaseSongsInFolder(Cursor cursor, String folderPath, String unknownAlbumName, String unknownArtistName) {

        ArrayList<com.velmerix.music.database.entity.Song> songs = new ArrayList<>();

        String artistName;
        String albumName;
        String absoluteFilename;
        String folder;

        // Columns
        int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
        int albumNameColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
        int artistNameColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        int filenameColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);

        if (cursor.moveToFirst()) {

            do {

                absoluteFilename = cursor.getString(filenameColumn);
                // As above, a null DATA value throws, and folderPath must match getParent's form,
                // with no trailing separator.
                folder = new File(absoluteFilename).getParent();

                if (folder.equals(folderPath)) {

                    // Properties
                    albumName = cursor.getString(albumNameColumn);
                    artistName = cursor.getString(artistNameColumn);

                    if (albumName == null || albumName.equals("<unknown>")) albumName = unknownAlbumName;
                    if (artistName == null || artistName.equals("<unknown>")) artistName = unknownArtistName;

                    com.velmerix.music.database.entity.Song song = new com.velmerix.music.database.entity.Song(cursor.getString(idColumn), cursor.getString(titleColumn), cursor.getString(albumIdColumn), albumName, artistName, null);
                    songs.add(song);

                }

            }
            while (cursor.moveToNext());

        }

        // Order by Title
        Collections.sort(songs, new Comparator<com.velmerix.music.database.entity.Song>() {
            public int compareByTitle(com.velmerix.music.database.entity.Song p1, com.velmerix.music.database.entity.Song p2){
                String o1 = p1.getTitle();
                String o2 = p2.getTitle();
                return o1.toLowerCase().compareTo(o2.toLowerCase());
            }
            @Override
            public int compare(com.velmerix.music.database.entity.Song o1, com.velmerix.music.database.entity.Song o2) {
                return compareByTitle(o1, o2);
            }
        });

        return songs;

    }

    // Like getDatabaseSongsInFolder, but keeps the rows whose _ID equals songId; a null cursor
    // gives an empty list. The cursor is rewound on each call, so one cursor serves many ids.
    public static ArrayList<com.velmerix.music.database.entity.Song> findSongsById(Cursor cursor, String songId, String unknownAlbumName, String unknownArtistName) {

        // The list can hold more than one entry only if the cursor holds more than one row with
        // this id; the result keeps cursor order and is not sorted.
        ArrayList<com.velmerix.music.database.entity.Song> songs = new ArrayList<>();

        if (cursor == null) return songs;

        String artistName;
        String albumName;

        int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
        int albumNameColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
        int artistNameColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);

        if (cursor.moveToFirst()) {

            do {

                // Calling equals on songId makes a null id throw; a row with a null _ID simply
                // does not match.
                if (songId.equals(cursor.getString(idColumn))) {

                    albumName = cursor.getString(albumNameColumn);
                    artistName = cursor.getString(artistNameColumn);

                    if (albumName == null || albumName.equals("<unknown>")) albumName = unknownAlbumName;
                    if (artistName == null || artistName.equals("<unknown>")) artistName = unknownArtistName;

                    com.velmerix.music.database.entity.Song song = new com.velmerix.music.database.entity.Song(cursor.getString(idColumn), cursor.getString(titleColumn), cursor.getString(albumIdColumn), albumName, artistName, null);
                    songs.add(song);

                }

            }
            while (cursor.moveToNext());

        }

        return songs;

    }

    // Returns the "_data" value of the first row at uri, or null when the query gives no cursor,
    // no rows or throws.
    public static String getDataPath(Context context, Uri uri) {

        String dataPath;

        try {
            // A null projection asks for all columns, which is what lets "_data" be read by name
            // below.
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor!= null && cursor.moveToFirst()) {
                // Only the first row is read, so for a single-item URI such as one from
                // getPathForId this is that item's file path.
                dataPath = cursor.getString(cursor.getColumnIndex("_data"));
                cursor.close();
                return dataPath;
            }
            else {
                if (cursor != null) cursor.close();
                return null;
            }
        } catch (Exception e) {
            dataPath = null;
        }

        return dataPath;

    }

    // Copies id, title, album id, album and artist into new database entities in the same order;
    // the last field is set to null, so a Song's track number is not carried over.
    public static ArrayList<com.velmerix.music.database.entity.Song> toDatabaseSongs(ArrayList<Song> songs) {

        ArrayList<com.velmerix.music.database.entity.Song> databaseSongs = new ArrayList<>();

        for (Song song: songs) {
            com.velmerix.music.database.entity.Song dbSong = new com.velmerix.music.database.entity.Song(song.getId(), song.getTitle(), song.getAlbumId(), song.getAlbum(), song.getArtist(), null);
            databaseSongs.add(dbSong);
        }

        return databaseSongs;

    }

    // The album actions pass each album's songs through here; no rule for dropping a song is
    // known, so every song is kept, in order.
    public static List<com.velmerix.music.database.entity.Song> filterSongs(List<com.velmerix.music.database.entity.Song> songs) {

        return songs;

    }

    // Builds the item URI from the numeric id, so "42" becomes the external audio content URI
    // ending in /42, and returns its file path or null; a non-numeric id throws
    // NumberFormatException.
    public static String getPathForId(Context context, String id) {

        long audioId = Long.parseLong(id);
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);
        return getDataPath(context, uri);

    }

    // Returns true only if the file on disk was removed; the MediaStore row is deleted afterwards,
    // and that result is not checked.
    public static boolean deleteSong(Context context, String id) {

        long audioId = Long.parseLong(id);
        // Same URI construction as getPathForId, so a non-numeric id throws before anything is
        // deleted.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);

        // A null path from the lookup means the file cannot be deleted.
        String dataPath = getDataPath(context, uri);
        if (dataPath == null) return false;
        File file = new File(dataPath);
        // File.delete returns false rather than throwing when the file is missing or cannot be
        // removed.
        boolean ok = file.delete();
        // The row goes only after the file is gone, so a failed file delete leaves both the file
        // and its listing in place.
        if (ok) context.getContentResolver().delete(uri, null, null);

        return ok;

    }

    // Asks the media scanner, by broadcast, to index or re-index one file; the request is sent
    // without waiting for the scan to happen.
    public static void scanFile(Context context, String filename) {

        File file = new File(filename);
        Uri uri = Uri.fromFile(file);
        Intent notifyMediaStoreIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(notifyMediaStoreIntent);

    }

}
