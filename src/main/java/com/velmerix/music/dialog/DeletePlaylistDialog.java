/*
 * Confirms and performs a delete for one of several kinds of entries, selected by the integer
 * purpose in the arguments. onCreate checks the bundle: purpose is required, purposes 1 and 8
 * carry an "items" list, and every other purpose carries a single "item". onCreateDialog builds
 * the question text from the purpose. When Delete is pressed, it casts the stored entry to the
 * type that purpose implies, removes songs from the host GlassActivity's queue where the branch
 * does so, and calls the matching PlaylistRepository delete method. onStart then restyles the
 * fonts.
 */
package com.velmerix.music.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Button;
import android.widget.TextView;

import com.velmerix.music.GlassActivity;
import com.velmerix.music.R;
import com.velmerix.music.database.PlaylistRepository;
import com.velmerix.music.artwork.GlassBackgroundDrawable;
import com.velmerix.music.artwork.ThemeColorResolver;
import com.velmerix.music.model.Track;
import com.velmerix.music.model.Playlist;
import com.velmerix.music.model.FileItem;
import com.velmerix.music.model.Song;

import java.util.ArrayList;
import java.util.List;

public class DeletePlaylistDialog extends androidx.fragment.app.DialogFragment {

    private boolean glassEnabled = true;
    private int color = 0xFF222222;
    /**
     * Chooses both the message noun and the delete branch. -1 is reserved to mean the argument was
     * absent.
     */
    private int purpose;
    private Parcelable item;
    /**
     * Set only for purposes 1 and 8, while item is set only for the others, so exactly one of the
     * two is non-null after onCreate.
     */
    private ArrayList<? extends Parcelable> mItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.os.Bundle args = getArguments();
        if (args == null)
            throw new RuntimeException("Arguments not set: Use setArguments() to set purpose and item.");
        glassEnabled = args.getBoolean("glass_enabled");
        if (glassEnabled)
            color = args.getInt("color", 0xFF222222);
        purpose = args.getInt("purpose", -1);
        if (purpose == -1)
            throw new RuntimeException("Arguments not set: Use setArguments() to set purpose.");
        // Example: purpose 8 reads the "items" list and throws below if it is missing, while
        // purpose 7 reads "item" instead.
        if (purpose == 1 || purpose == 8)
            mItems = args.getParcelableArrayList("items");
        else 
            item = args.getParcelable("item");
        if (purpose == 1 || purpose == 8) {
            if (mItems == null)
                throw new RuntimeException("Arguments not set: Use setArguments() to set song items.");
        }
        else {
            if (item == null)
                throw new RuntimeException("Arguments not set: Use setArguments() to set item.");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String msg;
        // Purpose 4 has its own question, and every other purpose fills a noun into
        // delete_dialog_question. noun starts as song_sc, so a purpose with no case here, such as
        // 7, still reads as a single song.
        if (purpose == 4) {
            msg = getString(R.string.remove_playlist_question);
        }
        else {
            String noun = getString(R.string.song_sc);
            switch (purpose) {
                case 0:
                case 5:
                    noun = getString(R.string.song_sc);
                    break;
                case 1:
                case 8:
                    noun = getString(R.string.songs_sc);
                    break;
                case 2:
                    noun = getString(R.string.album_sc);
                    break;
                case 3:
                    noun = getString(R.string.artist_sc);
                    break;
                case 10:
                    noun = getString(R.string.folder_sc);
                    break;
            }
            msg = getString(R.string.delete_dialog_question, noun);
        }

        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setMessage(msg)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each branch fills paths or ids with a single entry, which lets the
                        // repository's list-based delete methods handle one album, artist,
                        // playlist or folder.
                        List<String> paths = new ArrayList<>();
                        List<Integer> ids = new ArrayList<>();
                        ArrayList<String> songIds;
                        switch (purpose) {
                            case 0:
                                // The host must be a GlassActivity for this and every other queue
                                // call below. The queue entry is removed first, then the song is
                                // deleted by its id.
                                Song song = (Song) item;
                                ((GlassActivity) getActivity()).removeSongFromQueue(song);
                                PlaylistRepository.deleteSong(getActivity(), song.getId());
                                break;
                            case 1:
                                songIds = new ArrayList<>();
                                // Unchecked cast: purpose 1 requires the list to hold Song
                                // instances. Their ids are gathered for one bulk delete, while the
                                // whole list goes to the queue removal.
                                for (Song s : (ArrayList<Song>) mItems)
                                    songIds.add(s.getId());
                                ((GlassActivity) getActivity()).removeQueueEntries((ArrayList) mItems);
                                PlaylistRepository.deleteSongs(getActivity(), songIds);
                                break;
                            case 8:
                                songIds = new ArrayList<>();
                                // Stored song ids carry a 10-character prefix that is dropped here
                                for (com.velmerix.music.database.entity.Song s : (ArrayList<com.velmerix.music.database.entity.Song>) mItems)
                                    songIds.add(s.getSongId().substring(10));
                                ((GlassActivity) getActivity()).removeQueueEntries((ArrayList) mItems);
                                PlaylistRepository.deleteSongs(getActivity(), songIds);
                                break;
                            case 2:
                                // Purpose 2 expects a Track and deletes by its id through
                                // deleteAlbums. Purpose 3 likewise passes a Playlist id to
                                // deleteArtists.
                                paths.add(((Track) item).getId());
                                PlaylistRepository.deleteAlbums(getActivity(), paths);
                                break;
                            case 3:
                                paths.add(((Playlist) item).getId());
                                PlaylistRepository.deleteArtists(getActivity(), paths);
                                break;
                            case 4:
                                // Purpose 4 expects a database Playlist entity, whose integer id
                                // goes into ids.
                                ids.add(((com.velmerix.music.database.entity.Playlist) item).getId());
                                PlaylistRepository.deletePlaylists(getActivity(), ids);
                                break;
                            case 5:
                                // Purpose 5 rebuilds a Song from the PlaylistSong fields, so the
                                // queue removal receives the same type as in purpose 0. The stored
                                // song id is used as is, without the prefix trim that purposes 7
                                // and 8 apply.
                                com.velmerix.music.database.entity.PlaylistSong s = (com.velmerix.music.database.entity.PlaylistSong) item;
                                ((GlassActivity) getActivity()).removeSongFromQueue(
                                        new Song(s.getSongId(), s.getTitle(), s.getAlbumId(),
                                                s.getAlbum(), s.getArtist()));
                                PlaylistRepository.deleteSong(getActivity(), s.getSongId());
                                break;
                            case 7:
                                // The single entity is wrapped in a mutable list so the same
                                // removeQueueEntries call as in purpose 8 applies. Its id is
                                // trimmed of the same 10-character prefix.
                                com.velmerix.music.database.entity.Song s2 = (com.velmerix.music.database.entity.Song) item;
                                ((GlassActivity) getActivity()).removeQueueEntries(new ArrayList<>(java.util.Collections.singletonList(s2)));
                                PlaylistRepository.deleteSong(getActivity(), s2.getSongId().substring(10));
                                break;
                            case 10:
                                // Folders are deleted by path, not by id.
                                paths.add(((FileItem) item).getPath());
                                PlaylistRepository.deleteFolders(getActivity(), paths);
                                break;
                            default:
                                break;
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();

        dialog.setCanceledOnTouchOutside(true);
        // Same glass background as the other dialogs: the resolved tint with the sixteen_dp corner
        // radius in pixels.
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
        // Once the dialog has started, its window holds the title and message views and the fonts
        // are swapped there. Any exception is swallowed, so the dialog keeps its default fonts.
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
