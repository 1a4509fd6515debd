package com.velmerix.music.host;

// Stand-in for the Android host's media provider (authority "media"), which Robolectric lacks:
// it scans a folder of audio files, reads their tags with jaudiotagger and answers the app's
// MediaStore queries from SQLite tables laid out like MediaStore's. Test class path only.

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.wav.WavOptions;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediaStoreStandIn extends ContentProvider {
    private static final Uri ROOT = Uri.parse("content://media/external");
    private static final String[] AUDIO_EXTENSIONS = {".wav", ".mp3", ".flac", ".ogg", ".m4a", ".aac", ".wma"};

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int AUDIO_ART = 3;
    private static final int ALBUMS = 4;
    private static final int ALBUM_ID = 5;
    private static final int ALBUM_ART = 6;
    private static final int ARTISTS = 7;
    private static final int ARTIST_ALBUMS = 8;
    private static final int GENRES = 9;
    private static final int GENRE_MEMBERS = 10;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "*/audio/media/#/albumart", AUDIO_ART);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/albums/#", ALBUM_ID);
        MATCHER.addURI("media", "*/audio/albumart/#", ALBUM_ART);
        MATCHER.addURI("media", "*/audio/artists", ARTISTS);
        MATCHER.addURI("media", "*/audio/artists/#/albums", ARTIST_ALBUMS);
        MATCHER.addURI("media", "*/audio/genres", GENRES);
        MATCHER.addURI("media", "*/audio/genres/#/members", GENRE_MEMBERS);
    }

    private final File folder;
    private SQLiteDatabase db;
    private File artDir;

    public MediaStoreStandIn(File folder) {
        this.folder = folder;
    }

    /** Registers a stand-in for authority "media" over the folder's audio files and scans them. */
    public static MediaStoreStandIn register(File folder) {
        Context app = RuntimeEnvironment.getApplication();
        MediaStoreStandIn provider = new MediaStoreStandIn(folder);
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        info.exported = true;
        provider.attachInfo(app, info);
        ShadowContentResolver.registerProviderInternal("media", provider);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                provider.scan(new File(intent.getData().getPath()));
                provider.notifyChanged();
            }
        }, filter);
        provider.rescan();
        return provider;
    }

    @Override
    public boolean onCreate() {
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
        TagOptionSingleton.getInstance().setWavOptions(WavOptions.READ_ID3_UNLESS_ONLY_INFO);
        artDir = new File(getContext().getCacheDir(), "media-standin-art");
        artDir.mkdirs();
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                + " title TEXT, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, track INTEGER,"
                + " duration INTEGER, date_added INTEGER, genre_id INTEGER, album_art TEXT, is_music INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE album_keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE)");
        db.execSQL("CREATE TABLE artist_keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, MIN(artist) AS artist,"
                + " COUNT(*) AS numsongs, MAX(album_art) AS album_art FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist_id, artist,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
        return true;
    }

    /** Re-reads every audio file under the folder and drops rows whose file is gone. */
    public void rescan() {
        List<File> files = new ArrayList<>();
        collect(folder, files);
        for (File file : files) scan(file);
        List<File> gone = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT _data FROM audio", null)) {
            while (c.moveToNext()) {
                if (!new File(c.getString(0)).exists()) gone.add(new File(c.getString(0)));
            }
        }
        for (File file : gone) scan(file);
        notifyChanged();
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, out);
            } else {
                for (String ext : AUDIO_EXTENSIONS) {
                    if (child.getName().toLowerCase().endsWith(ext)) out.add(child);
                }
            }
        }
    }

    /** Reads one file's tags into its row (a missing file loses its row), as the media scanner does. */
    void scan(File file) {
        String path = file.getAbsolutePath();
        if (!file.exists()) {
            db.delete("audio", "_data = ?", new String[]{path});
            return;
        }
        String name = file.getName();
        String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        String album = file.getParentFile() != null ? file.getParentFile().getName() : "<unknown>";
        String artist = "<unknown>";
        String genre = null;
        int track = 0;
        long duration = 0;
        byte[] art = null;
        try {
            AudioFile audio = AudioFileIO.read(file);
            duration = Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000);
            Tag tag = audio.getTag();
            if (tag != null) {
                title = orElse(tag.getFirst(FieldKey.TITLE), title);
                album = orElse(tag.getFirst(FieldKey.ALBUM), album);
                artist = orElse(tag.getFirst(FieldKey.ARTIST), artist);
                genre = orElse(tag.getFirst(FieldKey.GENRE), null);
                try {
                    track = Integer.parseInt(tag.getFirst(FieldKey.TRACK).trim());
                } catch (RuntimeException e) {
                    track = 0;
                }
                Artwork artwork = tag.getFirstArtwork();
                if (artwork != null) art = artwork.getBinaryData();
            }
        } catch (Exception e) {
            // unreadable file: kept with the names from its path, like the scanner does
        }
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_display_name", name);
        values.put("title", title);
        values.put("artist", artist);
        values.put("artist_id", keyId("artist_keys", "artist", artist));
        values.put("album", album);
        values.put("album_id", keyId("album_keys", "album", album));
        values.put("track", track);
        values.put("duration", duration);
        values.put("date_added", file.lastModified() / 1000);
        if (genre != null) values.put("genre_id", keyId("genres", "name", genre));
        else values.putNull("genre_id");
        long id;
        try (Cursor c = db.rawQuery("SELECT _id FROM audio WHERE _data = ?", new String[]{path})) {
            id = c.moveToFirst() ? c.getLong(0) : -1;
        }
        if (id == -1) {
            id = db.insert("audio", null, values);
        } else {
            db.update("audio", values, "_id = ?", new String[]{String.valueOf(id)});
        }
        ContentValues artValue = new ContentValues();
        if (art != null) {
            File artFile = new File(artDir, id + ".img");
            try (FileOutputStream out = new FileOutputStream(artFile)) {
                out.write(art);
                artValue.put("album_art", artFile.getAbsolutePath());
            } catch (IOException e) {
                artValue.putNull("album_art");
            }
        } else {
            artValue.putNull("album_art");
        }
        db.update("audio", artValue, "_id = ?", new String[]{String.valueOf(id)});
    }

    private static String orElse(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    private long keyId(String table, String column, String value) {
        try (Cursor c = db.rawQuery("SELECT _id FROM " + table + " WHERE " + column + " = ?", new String[]{value})) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        ContentValues values = new ContentValues();
        values.put(column, value);
        return db.insert(table, null, values);
    }

    private void notifyChanged() {
        getContext().getContentResolver().notifyChange(ROOT, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        String where = null;
        String arg = null;
        switch (MATCHER.match(uri)) {
            case AUDIO: table = "audio"; break;
            case AUDIO_ID: table = "audio"; where = "_id = ?"; arg = uri.getPathSegments().get(3); break;
            case ALBUMS: table = "albums"; break;
            case ALBUM_ID: table = "albums"; where = "_id = ?"; arg = uri.getPathSegments().get(3); break;
            case ARTISTS: table = "artists"; break;
            case ARTIST_ALBUMS:
                table = "albums";
                where = "_id IN (SELECT album_id FROM audio WHERE artist_id = ?)";
                arg = uri.getPathSegments().get(3);
                break;
            case GENRES: table = "genres"; break;
            case GENRE_MEMBERS: table = "audio"; where = "genre_id = ?"; arg = uri.getPathSegments().get(3); break;
            default: return null;
        }
        List<String> args = new ArrayList<>();
        if (where != null) args.add(arg);
        if (selection != null && !selection.isEmpty()) {
            where = where == null ? selection : where + " AND (" + selection + ")";
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        }
        Cursor cursor = db.query(table, projection, where, args.toArray(new String[0]), null, null, sortOrder);
        // Any change in the library reaches every cursor, as a change notified on an ancestor does on a device.
        cursor.setNotificationUri(getContext().getContentResolver(), ROOT);
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case AUDIO: count = db.delete("audio", selection, selectionArgs); break;
            case AUDIO_ID: count = db.delete("audio", "_id = ?", new String[]{uri.getPathSegments().get(3)}); break;
            default: return 0;
        }
        if (count > 0) notifyChanged();
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String sql;
        switch (MATCHER.match(uri)) {
            case AUDIO_ID: sql = "SELECT _data FROM audio WHERE _id = ?"; break;
            case AUDIO_ART: sql = "SELECT album_art FROM audio WHERE _id = ?"; break;
            case ALBUM_ART: sql = "SELECT MAX(album_art) FROM audio WHERE album_id = ?"; break;
            default: throw new FileNotFoundException(uri.toString());
        }
        String path;
        try (Cursor c = db.rawQuery(sql, new String[]{uri.getPathSegments().get(3)})) {
            path = c.moveToFirst() ? c.getString(0) : null;
        }
        if (path == null) throw new FileNotFoundException("No file for " + uri);
        // The mode argument is ignored, so every item opens read-only, whereas MediaStore opens an
        // item in the mode it is asked for.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every single audio item reports "audio/x-wav" whatever its real format, and every other
        // URI gives null; MediaStore instead gives the item's own MIME type.
        return MATCHER.match(uri) == AUDIO_ID ? "audio/x-wav" : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is inserted and null comes back, unlike MediaStore, which adds the row and
        // returns its new content URI.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // No row is ever changed and 0 comes back, unlike MediaStore, which updates the matching
        // rows and returns how many changed.
        return 0;
    }
}
