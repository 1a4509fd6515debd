/*
 * Shows the device's albums from MediaStore in a grid and opens an album screen or an options
 * sheet for each one. Loading runs in an AsyncTask that queries the albums on a pool thread and,
 * back on the main thread, hands the list to the adapter. The task also keeps the query's cursor
 * in a shared field. A Handler repeats the load at fixed delays and retries when the pool rejects
 * work. A content observer on the kept cursor schedules new loads when the albums change. The
 * cursor field is closed and replaced on the main thread by the task callbacks, the observer and
 * onDestroy.
 */
package com.velmerix.music.fragments;

import android.content.ContentResolver;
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmerix.music.AlbumActivity;
import com.velmerix.music.GlassActivity;
import com.velmerix.music.PlayerActivity;
import com.velmerix.music.R;
import com.velmerix.music.ThemeActivity;
import com.velmerix.music.adapter.AlbumAdapter;
import com.velmerix.music.database.PlaylistRepository;
import com.velmerix.music.dialog.DeletePlaylistDialog;
import com.velmerix.music.dialog.OptionsBottomSheet;
import com.velmerix.music.media.AlbumArtLoader;
import com.velmerix.music.model.Track;
import com.velmerix.music.widget.SpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class AlbumsFragment extends Fragment {
    private Cursor cursor;
    private RecyclerView albumsList;
    private RecyclerView.LayoutManager layoutManager;
    private AlbumAdapter adapter;
    private ArrayList<Track> albums = new ArrayList<>();
    private OptionsBottomSheet itemOptionsSheet;
    private Handler mHandler = new Handler();
    private int listPadding = 0;
    /**
     * Set when a load is started, not when one finishes. It only decides whether scheduleRefresh
     * also posts an immediate load.
     */
    private boolean albumsLoaded = false;
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                new AlbumLoadTask( getActivity() ).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR );
                albumsLoaded = true;
            } catch ( RejectedExecutionException e ) {
                mHandler.removeCallbacks( this );
                mHandler.postDelayed( this, 1000 );
                mHandler.postDelayed( this, 6000 );
                mHandler.postDelayed( this, 11000 );
                mHandler.postDelayed( this, 16000 );
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return ( inflater.inflate( R.layout.fragment_albums, container, false ) );
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        albumsList = ( RecyclerView )( view.findViewById( R.id.albums_list ) );
        if ( listPadding > 0 ) {
            albumsList.setPadding( 0, 0, 0, listPadding );
        }
        boolean useCompactSongLayouts = ( ( GlassActivity )
                getActivity() ).usesCompactLayout();
        layoutManager = new GridLayoutManager( getActivity(),
                useCompactSongLayouts ? 4 : 2 );
        albumsList.setHasFixedSize( true );
        albumsList.setLayoutManager( layoutManager );
        int spacing = getResources().getDimensionPixelSize(
                R.dimen.thirtytwo_dp );
        albumsList.addItemDecoration( new SpacingItemDecoration(
                useCompactSongLayouts, spacing ) );

        ThemeActivity themeActivity =
                ( ( ThemeActivity ) getActivity() );
        adapter = new AlbumAdapter( themeActivity
                .getApplicationContext(), getActivity(), spacing,
                !themeActivity.isGlassTheme() );
        adapter.setHasStableIds( true );
        albumsList.setAdapter( adapter );
        adapter.setActionListener( new AlbumAdapter.AlbumActionListener() {
            @Override
            public void onAlbumClick( Track item ) {
                // The album screen gets its id, title and artist as extras.
                Intent intent = new Intent( getActivity(), AlbumActivity.class );
                intent.putExtra( "albumId", item.getId() );
                intent.putExtra( "albumTitle", item.getTitle() );
                intent.putExtra( "albumArtist", item.getArtist() );
                startActivity( intent );
            }
            @Override
            public void onAlbumMoreClick( final Track item ) {
                itemOptionsSheet = new OptionsBottomSheet();
                Bundle args = new Bundle();
                GlassActivity activity = ( GlassActivity ) getActivity();
                // The colour is added only for the glass theme. The activity is then also cast to
                // PlayerActivity to read it.
                args.putBoolean( "glass_enabled", activity.isGlassTheme() );
                if ( activity.isGlassTheme() ) {
                    int color = ( ( PlayerActivity ) getActivity() )
                            .getCurrentColor();
                    args.putInt( "color", color );
                }
                args.putInt( "purpose", 2 );
                args.putParcelable( "item", item );
                itemOptionsSheet.setArguments( args );
                itemOptionsSheet.setListener(
                        new OptionsBottomSheet.OptionSelectedListener() {
                            @Override
                            public void onOptionSelected(int id, Object tag) {
                                // The sort mode is read from settings on every selection, default
                                // 1, so each queue or play action uses the current preference.
                                int sortMode = getActivity()
                                        .getSharedPreferences( "settings_prefs",
                                                Context.MODE_PRIVATE )
                                        .getInt( "album_songs_sort_mode", 1 );
                                switch ( id ) {
                                    case R.id.option_delete:
                                        // Clearing the flag makes the next scheduleRefresh post an
                                        // immediate load as well as the delayed ones.
                                        albumsLoaded = false;
                                        DeletePlaylistDialog dialog =
                                                new DeletePlaylistDialog();
                                        Bundle args = new Bundle();
                                        GlassActivity activity = ( GlassActivity )
                                                getActivity();
                                        args.putBoolean( "glass_enabled",
                                                activity.isGlassTheme() );
                                        if ( activity.isGlassTheme() ) {
                                            activity.getPlayerService();
                                            int color = ( ( PlayerActivity ) getActivity() )
                                                    .getCurrentColor();
                                            args.putInt( "color", color );
                                        }
                                        args.putInt( "purpose", 2 );
                                        args.putParcelable( "item",
                                                (Track) tag );
                                        dialog.setArguments( args );
                                        dialog.show( getActivity()
                                                .getSupportFragmentManager(),
                                                "delete_dialog" );
                                        break;
                                    case R.id.option_add_to_queue:
                                        PlaylistRepository.queueAlbum(
                                                getActivity(), ( ( Track ) tag ).getId(), sortMode );
                                        break;
                                    case R.id.option_play_next:
                                        PlaylistRepository.playAlbumNext(
                                                getActivity(), ( ( Track ) tag ).getId(), sortMode );
                                        break;
                                    case R.id.option_play:
                                        PlaylistRepository.playAlbum(
                                                getActivity(), ( ( Track ) tag ).getId(), sortMode );
                                        break;
                                    case R.id.option_add_to_playlist:
                                        ( ( GlassActivity ) getActivity() )
                                                .showAddToPlaylistWithSort( 2,
                                                        ( ( Track ) tag ),
                                                        ( ( PlayerActivity )
                                                                getActivity() )
                                                                .getCurrentColor(),
                                                        sortMode );
                                        break;
                                }
                            }
                        }
                );
                itemOptionsSheet.show( getActivity()
                        .getSupportFragmentManager(), "modal_bottom_sheet" );
            }
        } );

        scheduleRefresh();
    }

    /**
     * Passes sort direction and field to the adapter. The adapter exists only after
     * onActivityCreated, so calls before then fail.
     */
    public void updateAdapterState( boolean reverse, String sortField ) {
        adapter.setFilter( reverse, sortField );
    }

    @Override
    public void onDestroy() {
        // Pending loads are cancelled and the kept cursor is closed. A task already running is
        // handled by the isAdded check in showResult.
        mHandler.removeCallbacks( refreshRunnable );
        if ( cursor != null ) {
            cursor.close();
            cursor = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The options sheet is closed when the fragment pauses so it does not outlive the visible
        // screen.
        if ( itemOptionsSheet != null ) {
            itemOptionsSheet.dismiss();
        }

        super.onPause();
    }

    /**
     * Pending runs are removed first so repeated calls do not stack up. One call then starts up to
     * five loads: one now if none was started yet, and four at 1, 6, 11 and 16 seconds.
     */
    public void scheduleRefresh() {
        mHandler.removeCallbacks( refreshRunnable );

        if ( !albumsLoaded ) {
            mHandler.post( refreshRunnable );
        }

        // Load again after several delays
        mHandler.postDelayed( refreshRunnable, 1000 );
        mHandler.postDelayed( refreshRunnable, 6000 );
        mHandler.postDelayed( refreshRunnable, 11000 );
        mHandler.postDelayed( refreshRunnable, 16000 );
    }

    private class AlbumObserver extends ContentObserver {
        AlbumObserver( Handler handler ) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if ( cursor != null ) {
                cursor.close();
                cursor = null;
            }

            scheduleRefresh();
        }
    }

    private class AlbumLoadTask extends AsyncTask< Void, Void, Pair<Cursor, ArrayList<Track>> > {
        /**
         * Only a weak reference to the context is kept, and a cleared reference makes the load
         * return null.
         */
        private WeakReference< Context> contextRef;

        AlbumLoadTask( Context context ) {
            contextRef = new WeakReference<>( context );
        }

        @Override
        protected void onPreExecute() {
            if ( cursor != null ) {
                cursor.close();
                cursor = null;
            }
        }

        @Override
        protected Pair< Cursor, ArrayList<Track> > doInBackground(
                Void... params) {
            Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            String[] projection = new String[] {
                    MediaStore.Audio.Albums._ID,
                    MediaStore.Audio.Albums.ALBUM_ART,
                    MediaStore.Audio.Albums.ALBUM,
                    MediaStore.Audio.Albums.ARTIST,
                    MediaStore.Audio.Albums.NUMBER_OF_SONGS
            };

            Context context = contextRef.get();
            if ( context == null ) {
                // A null result is ignored by showResult, so the list stays as it was.
                return ( null );
            }
            ContentResolver contentResolver = context.getContentResolver();
            Cursor allAlbums = contentResolver.query(uri, projection, null,
                    null, null);
            // The cursor is left open and returned with the list so the main thread can keep it
            // and watch it for changes.
            ArrayList<Track> albums = AlbumArtLoader.getAlbums( context, allAlbums,
                    context.getString( R.string.unknown_album ),
                    context.getString( R.string.unknown_artist ) );
            return ( new Pair< >( allAlbums, albums ) );
        }

        @SuppressWarnings( "unchecked" )
        @Override
        protected void onPostExecute(Pair<Cursor, ArrayList<Track>> result) {
            showResult( result );
        }

        protected void showResult( Pair<Cursor, ArrayList<Track>> result ) {
            // A null result means the context was gone during the query, and there is no cursor to
            // close.
            if ( result == null ) {
                return;
            }
            Context context = contextRef.get();

            // A result that arrives after the fragment is gone only closes its cursor.
            if ( context == null || !isAdded() ) {
                if ( result.first != null ) {
                    result.first.close();
                }
                return;
            }

            // Each accepted result replaces the cursor field, closing the one an overlapping load
            // left there. If the query returned null, no observer is registered and only the
            // delayed loads refresh the list.
            if ( cursor != null ) {
                cursor.close();
            }
            cursor = result.first;

            if ( cursor != null ) {
                cursor.registerContentObserver( new AlbumObserver(
                        mHandler ) );
            }

            albums = result.second;
            // The adapter receives the new list only after the cursor swap, and this runs on the
            // main thread.
            adapter.setAlbums( albums );
        }
    }
}
