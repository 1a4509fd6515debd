/*
 * Adds the entry or entries described by the arguments to a playlist picked from a list, or hands
 * them to the host's new-playlist flow. onCreate checks the purpose and the item or items, and
 * reads a sort mode for purpose 2. onCreateDialog fills a RecyclerView with the host
 * GlassActivity's playlists. On a row tap, it reads the playlist id from the row's KEY_ID tag and
 * inserts through the activity's database or PlaylistRepository, depending on purpose. Every tap
 * then shows a toast and dismisses the dialog. onStart restyles the title and message fonts.
 */
package com.velmerix.music.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmerix.music.GlassActivity;
import com.velmerix.music.R;
import com.velmerix.music.adapter.PlaylistInDialogAdapter;
import com.velmerix.music.database.PlaylistRepository;
import com.velmerix.music.database.entity.PlaylistSong;
import com.velmerix.music.artwork.GlassBackgroundDrawable;
import com.velmerix.music.artwork.ThemeColorResolver;
import com.velmerix.music.model.Track;
import com.velmerix.music.model.Playlist;
import com.velmerix.music.model.FileItem;
import com.velmerix.music.model.Song;

import java.util.ArrayList;

public class PlaylistPickerDialog extends androidx.fragment.app.DialogFragment {

    private boolean glassEnabled = true;
    private int color = 0xFF222222;
    private int purpose;
    private Parcelable item;
    /**
     * Held as Object and cast to the list type the purpose implies: an ArrayList of Song for
     * purpose 1 and of database Song entities for purpose 8.
     */
    private Object items;
    private RecyclerView playlistsView;
    private PlaylistInDialogAdapter playlistAdapter;
    /**
     * Only purpose 2 reads album_songs_sort_mode, defaulting to 0. For other purposes it stays -1
     * and is still forwarded to showNewPlaylistDialog.
     */
    private int sortMode = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null)
            throw new RuntimeException("Arguments not set: Use setArguments() to set purpose and item.");
        glassEnabled = args.getBoolean("glass_enabled", true);
        if (glassEnabled)
            color = args.getInt("color", 0xFF222222);
        purpose = args.getInt("purpose", -1);
        if (purpose == -1)
            throw new RuntimeException("Arguments not set: Use setArguments() to set purpose.");
        // Example: purpose 1 with no "items" list throws below, and purpose 3 without "item"
        // throws in the else branch.
        if (purpose == 1 || purpose == 8)
            items = args.getParcelableArrayList("items");
        else
            item = args.getParcelable("item");
        if (purpose == 1 || purpose == 8) {
            if (items == null)
                throw new RuntimeException("Arguments not set: Use setArguments() to set song items.");
        }
        else {
            if (item == null)
                throw new RuntimeException("Arguments not set: Use setArguments() to set item.");
        }

        if (purpose == 2) {
            sortMode = args.getInt("album_songs_sort_mode", 0);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.dialog_add_to_playlist, null);
        playlistsView = view.findViewById(R.id.playlists_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter content
        // changes.
        playlistsView.setHasFixedSize(true);
        playlistsView.setLayoutManager(layoutManager);
        playlistAdapter = new PlaylistInDialogAdapter();
        playlistsView.setAdapter(playlistAdapter);
        // The host must be a GlassActivity. Its playlists are handed to the adapter once, when the
        // dialog is created.
        playlistAdapter.setPlaylists(((GlassActivity) PlaylistPickerDialog.this.getActivity()).getPlaylists());
        playlistAdapter.setOnItemClickListener(new PlaylistInDialogAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Each row must carry an Integer playlist id under R.id.KEY_ID. Every (int) cast
                // below unboxes it and fails if the tag is missing.
                ArrayList<PlaylistSong> playlistSongs;
                switch (purpose) {
                    case 0:
                        // Purpose 0 builds one PlaylistSong from the Song's id, title, album id,
                        // album and artist, tied to the tapped playlist id.
                        Song song = (Song) item;
                        ((GlassActivity) PlaylistPickerDialog.this.getActivity()).getDatabase().insertPlaylistSong(
                                new PlaylistSong((int) view.getTag(R.id.KEY_ID),
                                        song.getId(), song.getTitle(), song.getAlbumId(),
                                        song.getAlbum(), song.getArtist()
                                )
                        );
                        break;
                    case 1:
                        playlistSongs = new ArrayList<>();
                        // Every Song in the list becomes a PlaylistSong for the same playlist, and
                        // all of them are inserted in one insertPlaylistSongs call.
                        for (Song s : (ArrayList<Song>) items)
                            playlistSongs.add(new PlaylistSong((int) view.getTag(R.id.KEY_ID),
                                    s.getId(), s.getTitle(), s.getAlbumId(),
                                    s.getAlbum(), s.getArtist()
                            ));
                        ((GlassActivity) PlaylistPickerDialog.this.getActivity()).getDatabase().insertPlaylistSongs(playlistSongs);
                        break;
                    case 2:
                        Track album = (Track) item;
                        // The sortMode read in onCreate is passed along with the playlist id and
                        // the Track's id.
                        PlaylistRepository.addAlbumToPlaylist(PlaylistPickerDialog.this.getActivity(), (int) view.getTag(R.id.KEY_ID), album.getId(), sortMode);
                        break;
                    case 3:
                        Playlist artist = (Playlist) item;
                        // Purpose 3 passes the Playlist item's id to addArtistToPlaylist.
                        PlaylistRepository.addArtistToPlaylist(PlaylistPickerDialog.this.getActivity(), (int) view.getTag(R.id.KEY_ID), artist.getId());
                        break;
                    case 7:
                        com.velmerix.music.database.entity.Song song2 = (com.velmerix.music.database.entity.Song) item;
                        // Stored song ids carry a 10-character prefix that is dropped here
                        ((GlassActivity) PlaylistPickerDialog.this.getActivity()).getDatabase().insertPlaylistSong(
                                new PlaylistSong((int) view.getTag(R.id.KEY_ID),
                                        song2.getSongId().substring(10), song2.getTitle(), song2.getAlbumId(),
                                        song2.getAlbum(), song2.getArtist()
                                )
                        );
                        break;
                    case 8:
                        playlistSongs = new ArrayList<>();
                        // Same as purpose 1 but for database Song entities, with each id trimmed
                        // of its 10-character prefix before insertion.
                        for (com.velmerix.music.database.entity.Song s : (ArrayList<com.velmerix.music.database.entity.Song>) items)
                            playlistSongs.add(new PlaylistSong((int) view.getTag(R.id.KEY_ID),
                                    s.getSongId().substring(10), s.getTitle(), s.getAlbumId(),
                                    s.getAlbum(), s.getArtist()
                            ));
                        ((GlassActivity) PlaylistPickerDialog.this.getActivity()).getDatabase().insertPlaylistSongs(playlistSongs);
                        break;
                    case 10:
                        // Folders are added by path rather than by id.
                        PlaylistRepository.addFolderToPlaylist(PlaylistPickerDialog.this.getActivity(), (int) view.getTag(R.id.KEY_ID), ((FileItem) item).getPath());
                        break;
                    default:
                        break;
                }
                // Runs after any branch, so every row tap ends with this toast and closes the
                // picker.
                Toast.makeText(PlaylistPickerDialog.this.getActivity(), R.string.added_to_playlist, Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });

        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setView(view)
                .setTitle(R.string.add_to_playlist)
                .setPositiveButton(R.string.new_playlist, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Purposes 1 and 8 hand the whole list to showNewPlaylistForItems. Every
                        // other purpose passes the single item plus sortMode. color is forwarded
                        // in both cases.
                        if (purpose == 1 || purpose == 8)
                            ((GlassActivity) PlaylistPickerDialog.this.getActivity())
                                    .showNewPlaylistForItems(purpose, (ArrayList) items, color);
                        else
                            ((GlassActivity) PlaylistPickerDialog.this.getActivity())
                                    .showNewPlaylistDialog(purpose, item, color, sortMode);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();

        // Tapping outside closes the dialog without adding anything.
        dialog.setCanceledOnTouchOutside(true);
        // Glass window background built from the resolved tint and the sixteen_dp radius in
        // pixels, as in the other dialogs.
        if (glassEnabled) {
            Resources res = getResources();
            int cornerRadius = res.getDimensionPixelSize(R.dimen.sixteen_dp);
            ThemeColorResolver themeColorResolver = new ThemeColorResolver(res);
            dialog.getWindow().setBackgroundDrawable(
                    new GlassBackgroundDrawable(themeColorResolver.setColor(color), cornerRadius, 0, cornerRadius, 0));
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // After super.onStart the window contains the title and message views, so the fonts are
        // applied there. Any exception leaves the default fonts in place.
        try {
            androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) getDialog();

            TextView title = (TextView) dialog.getWindow().findViewById(R.id.alertTitle);
            TextView msg = (TextView) dialog.getWindow().findViewById(android.R.id.message);
            Button positiveButton = (Button) dialog.getWindow().findViewById(android.R.id.button1);
            Button negativeButton = (Button) dialog.getWindow().findViewById(android.R.id.button2);

            Typeface fontRegular = androidx.core.content.res.ResourcesCompat.getFont(getActivity(), R.font.montserrat);

            if (title != null)
                title.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(getActivity(), R.font.montserrat_medium));
            if (msg != null)
                msg.setTypeface(fontRegular);
        }
        catch (Exception e) {
            // Font styling is best-effort; failures are ignored.
        }
    }
}
