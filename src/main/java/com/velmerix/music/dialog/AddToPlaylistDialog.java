/*
 * Shows a text-input dialog that creates a new playlist with the name the user types, and fills it
 * from the item or items passed in the fragment arguments. onCreate reads and checks the
 * arguments, turns purpose codes 9 and 13 into 8 and 1, and picks the title and toast text.
 * onCreateDialog inflates the view and keeps a reference to the name field, which
 * onActivityCreated then focuses so the keyboard appears. The positive button chooses a database
 * or repository call by purpose, converting songs to PlaylistSong rows first. onStart changes the
 * title and message fonts once the dialog's views exist.
 */
package com.velmerix.music.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.velmerix.music.GlassActivity;
import com.velmerix.music.R;
import com.velmerix.music.database.PlaylistRepository;
import com.velmerix.music.database.entity.PlaylistSong;
import com.velmerix.music.artwork.GlassBackgroundDrawable;
import com.velmerix.music.artwork.ThemeColorResolver;
import com.velmerix.music.model.FileItem;
import com.velmerix.music.model.Playlist;
import com.velmerix.music.model.Song;
import com.velmerix.music.model.Track;

import java.util.ArrayList;

public class AddToPlaylistDialog extends DialogFragment {
    /**
     * onCreate overwrites this from the glass_enabled argument, which Bundle.getBoolean reads as
     * false when the key is absent; color is read and the glass background applied only when it is
     * true.
     */
    private boolean glassEnabled = true;
    private int color = 0xff222222;
    /**
     * Decides which argument key holds the content (items for 1 and 8 after remapping, item for
     * every other code) and which branch of the positive button saves it.
     */
    private int purpose;
    private String createTitle;
    private String savedMessage;
    private EditText nameInput;
    /**
     * Set only for single-item purposes; for 1 and 8 it stays null and items is used instead.
     */
    private Parcelable item;
    private ArrayList<? extends Parcelable> items;
    /**
     * Stays -1 unless purpose is 2, in which case onCreate reads it and it is passed on to
     * addAlbumToNamedPlaylist.
     */
    private int sortMode = -1;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // nameInput is assigned in onCreateDialog, which DialogFragment runs before this callback,
        // so it is already set here; the keyboard is asked to show only if the field actually took
        // focus.
        if (nameInput.requestFocus()) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments == null) {
            // A missing bundle stops creation at once, before any other argument is read.
            throw new RuntimeException("Arguments not set: Use setArguments() to set song item.");
        }
        glassEnabled = arguments.getBoolean("glass_enabled");
        if (glassEnabled) {
            color = arguments.getInt("color", 0xff222222);
        }
        purpose = arguments.getInt("purpose", -1);
        if (purpose == -1) {
            throw new RuntimeException("Arguments not set: Use setArguments() to set purpose.");
        }
        createTitle = getString(R.string.add_to_new_playlist);
        savedMessage = getString(R.string.added_to_new_playlist);
        // Purposes 9 and 13 save a song list as a new playlist and are handled like 8 and 1.
        if (purpose == 9) {
            purpose = 8;
            createTitle = getString(R.string.save_as_new_playlist);
            savedMessage = getString(R.string.saved_as_new_playlist);
        }
        if (purpose == 13) {
            purpose = 1;
            createTitle = getString(R.string.save_as_new_playlist);
            savedMessage = getString(R.string.saved_as_new_playlist);
        }
        // The remap above must run first, so that purposes 9 and 13 read the items list rather
        // than the single item.
        if (purpose == 1 || purpose == 8) {
            items = arguments.getParcelableArrayList("items");
        } else {
            item = arguments.getParcelable("item");
        }
        // Validation uses the same split: a missing list for 1 and 8, or a missing single item for
        // any other purpose, ends creation with a RuntimeException.
        if (purpose == 1 || purpose == 8) {
            if (items == null) {
                throw new RuntimeException("Arguments not set: Use setArguments() to set song items.");
            }
        } else if (item == null) {
            throw new RuntimeException("Arguments not set: Use setArguments() to set item.");
        }
        if (purpose == 2) {
            // Defaults to 0 when the caller leaves out album_songs_sort_mode.
            sortMode = arguments.getInt("album_songs_sort_mode", 0);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent because AlertDialog.setView attaches the view later.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.dialog_new_playlist, null);
        nameInput = root.findViewById(R.id.playlist_name);

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(root)
                .setTitle(createTitle)
                .setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameInput.getText().toString();
                        // An empty name returns before any save or toast, but AlertDialog still
                        // dismisses itself after this click, so the dialog closes without creating
                        // anything; a name made only of spaces is not empty and is accepted.
                        if (name.isEmpty()) {
                            return;
                        }
                        // Each case casts item or items to the type its caller must supply; a list
                        // or item of another type throws ClassCastException when it is cast or
                        // iterated.
                        switch (purpose) {
                            case 0:
                                // One Song becomes a PlaylistSong built from its id, title, album
                                // id, album and artist, and is stored in a newly created playlist.
                                Song song = (Song) item;
                                ((GlassActivity) getActivity()).getDatabase().addSongToNewPlaylist(name, new PlaylistSong(
                                        -1,
                                        song.getId(),
                                        song.getTitle(),
                                        song.getAlbumId(),
                                        song.getAlbum(),
                                        song.getArtist()));
                                break;
                            case 1:
                                // Every Song in the list is converted in order, and the whole list
                                // is saved with a single addSongsToNewPlaylist call.
                                ArrayList<PlaylistSong> playlistSongs = new ArrayList<>();
                                for (Song thisSong : (ArrayList<Song>) items) {
                                    playlistSongs.add(new PlaylistSong(
                                            -1,
                                            thisSong.getId(),
                                            thisSong.getTitle(),
                                            thisSong.getAlbumId(),
                                            thisSong.getAlbum(),
                                            thisSong.getArtist()));
                                }
                                ((GlassActivity) getActivity()).getDatabase().addSongsToNewPlaylist(name, playlistSongs);
                                break;
                            case 2:
                                Track track = (Track) item;
                                // The repository finds the album's songs from the Track's id and
                                // gets the sortMode read in onCreate.
                                PlaylistRepository.addAlbumToNamedPlaylist(getActivity(), name, track.getId(), sortMode);
                                break;
                            case 3:
                                Playlist playlist = (Playlist) item;
                                // The repository adds the artist's songs using the id of the
                                // Playlist object passed as item.
                                PlaylistRepository.addArtistToNamedPlaylist(getActivity(), name, playlist.getId());
                                break;
                            case 8:
                                // Same conversion as case 1, but over database entity songs, whose
                                // string ids are shortened before use.
                                ArrayList<PlaylistSong> playlistSongs2 = new ArrayList<>();
                                for (com.velmerix.music.database.entity.Song thisSong : (ArrayList<com.velmerix.music.database.entity.Song>) items) {
                                    // The first 10 characters of the stored song id are dropped
                                    playlistSongs2.add(new PlaylistSong(
                                            -1,
                                            thisSong.getSongId().substring(10),
                                            thisSong.getTitle(),
                                            thisSong.getAlbumId(),
                                            thisSong.getAlbum(),
                                            thisSong.getArtist()));
                                }
                                ((GlassActivity) getActivity()).getDatabase().addSongsToNewPlaylist(name, playlistSongs2);
                                break;
                            case 7:
                                // Single-entity version of case 8: the id is shortened the same
                                // way and one row goes into the new playlist.
                                com.velmerix.music.database.entity.Song song2 = (com.velmerix.music.database.entity.Song) item;
                                ((GlassActivity) getActivity()).getDatabase().addSongToNewPlaylist(name, new PlaylistSong(
                                        -1,
                                        song2.getSongId().substring(10),
                                        song2.getTitle(),
                                        song2.getAlbumId(),
                                        song2.getAlbum(),
                                        song2.getArtist()));
                                break;
                            case 10:
                                FileItem fileItem = (FileItem) item;
                                // The playlist is created from the file item's path, and the
                                // repository decides what that path contributes.
                                PlaylistRepository.createFromPath(getActivity(), name, fileItem.getPath());
                                break;
                            // Any other purpose code ends up here and makes no database call,
                            // though the toast below is still shown.
                            default:
                                break;
                        }
                        // savedMessage is the "added to" or "saved as" text chosen in onCreate,
                        // depending on the original purpose.
                        Toast.makeText(getActivity(), savedMessage, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancel,  null)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        if (glassEnabled) {
            Resources resources = getResources();
            int cornerRadius = resources.getDimensionPixelSize(R.dimen.sixteen_dp);
            // The glass background uses the argument color and the sixteen_dp dimension converted
            // to pixels.
            dialog.getWindow().setBackgroundDrawable(new GlassBackgroundDrawable(new ThemeColorResolver(resources).setColor(color), cornerRadius, 0, cornerRadius, 0));
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs once the dialog is showing, when AlertDialog has created its title and message
        // views; any exception, such as a font that fails to load, is caught and ignored, so the
        // dialog keeps its default typefaces.
        try {
            AlertDialog d = (AlertDialog) getDialog();
            TextView alertTitle = (TextView) d.getWindow().findViewById(R.id.alertTitle);
            TextView message = (TextView) d.getWindow().findViewById(android.R.id.message);
            Button button1 = (Button) d.getWindow().findViewById(android.R.id.button1);
            Button button2 = (Button) d.getWindow().findViewById(android.R.id.button2);
            Typeface montserrat = ResourcesCompat.getFont(getActivity(), R.font.montserrat);
            // Each view is restyled only if findViewById found it in the dialog's window.
            if (alertTitle != null) {
                alertTitle.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.montserrat_medium));
            }
            if (message != null) {
                message.setTypeface(montserrat);
            }
        } catch (Exception ignored){

        }
    }
}
