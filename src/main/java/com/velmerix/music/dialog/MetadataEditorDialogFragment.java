/*
 * Lets the user view and rewrite the title, album, artist, genre, track and year tags of one audio
 * file through jaudiotagger. onCreate takes the item from the arguments. onCreateDialog binds the
 * six input fields, derives a file id from whichever of three entity types the item is, and calls
 * loadTags to prefill the form. The Save listener resolves the same id to an absolute path,
 * rereads the file, writes the field values back, then asks the host GlassActivity to refresh and
 * AlbumArtLoader to rescan the file. filePath and the inputs are shared state between
 * onCreateDialog, loadTags and that listener.
 */
package com.velmerix.music.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.velmerix.music.GlassActivity;
import com.velmerix.music.R;
import com.velmerix.music.artwork.GlassBackgroundDrawable;
import com.velmerix.music.artwork.ThemeColorResolver;
import com.velmerix.music.database.entity.PlaylistSong;
import com.velmerix.music.database.entity.Song;
import com.velmerix.music.media.AlbumArtLoader;

import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class MetadataEditorDialogFragment extends DialogFragment {

    /**
     * Holds whichever entity the caller passed under "item"; its runtime type decides how filePath
     * is derived.
     */
    private Parcelable item;

    private boolean glassEnabled = true;
    private int color = 0xff222222;

    private EditText titleInput;
    private EditText albumInput;
    private EditText artistInput;
    private EditText genreInput;
    private EditText trackInput;
    private EditText yearInput;

    /**
     * Holds the id that AlbumArtLoader.getPathForId turns into a real path. It is set in
     * onCreateDialog and reused at save time, and stays null when item is none of the three
     * handled types.
     */
    private String filePath;

    public MetadataEditorDialogFragment() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new RuntimeException("Arguments not set: Use setArguments() to set song item.");
        }

        // With no default, a missing key reads as false, so glass is off unless the caller sets
        // it.
        glassEnabled = arguments.getBoolean("glass_enabled");
        if (glassEnabled)
            color = arguments.getInt("color", 0xff222222);

        item = arguments.getParcelable("item");
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        ScrollView dialogView = (ScrollView) inflater.inflate(R.layout.dialog_metadata_editor, null);

        // These must be bound before loadTags runs, because loadTags writes straight into them.
        titleInput = dialogView.findViewById(R.id.metadata_title);
        albumInput = dialogView.findViewById(R.id.metadata_album);
        artistInput = dialogView.findViewById(R.id.metadata_artist);
        genreInput = dialogView.findViewById(R.id.metadata_genre);
        trackInput = dialogView.findViewById(R.id.metadata_track_number);
        yearInput = dialogView.findViewById(R.id.metadata_year);

        if (item instanceof Song) {
            // For the database Song, the first ten characters of its id are dropped before the id
            // is used; the other two types pass their id unchanged.
            filePath = ((Song) item).getSongId().substring(10);
            loadTags(filePath);
        } else if (item instanceof com.velmerix.music.model.Song) {
            filePath = ((com.velmerix.music.model.Song) item).getId();
            loadTags(filePath);
        } else if (item instanceof PlaylistSong) {
            filePath = ((PlaylistSong) item).getSongId();
            loadTags(filePath);
        }

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .setTitle(R.string.edit_tags)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The id is resolved again at save time. If it yields null, Save closes
                        // the dialog without writing anything or showing a message.
                        String absoluteFilePath = AlbumArtLoader.getPathForId(getActivity(), filePath);
                        if (absoluteFilePath != null) {
                            try {
                                AudioFile aFile = AudioFileIO.read(new File(absoluteFilePath));
                                Tag tags = aFile.getTag();
                                // A file with no tag block is left untouched, and no error is
                                // shown.
                                if (tags != null) {
                                    tags.setField(FieldKey.TITLE, titleInput.getText().toString());
                                    tags.setField(FieldKey.ALBUM, albumInput.getText().toString());
                                    tags.setField(FieldKey.ARTIST, artistInput.getText().toString());
                                    tags.setField(FieldKey.GENRE, genreInput.getText().toString());

                                    // Empty title, album, artist and genre are still written,
                                    // which clears those fields. An empty track or year is
                                    // skipped, so the value already in the file stays.
                                    String track = trackInput.getText().toString();
                                    if (!track.isEmpty())
                                        tags.setField(FieldKey.TRACK, track);

                                    String year = yearInput.getText().toString();
                                    if (!year.isEmpty())
                                        tags.setField(FieldKey.YEAR, year);

                                    // The write comes before the service refresh and the media
                                    // scan, so both see the file with its new tags.
                                    AudioFileIO.write(aFile);

                                    ((GlassActivity) getActivity()).refreshServiceState();
                                    AlbumArtLoader.scanFile(getActivity(), absoluteFilePath);
                                }
                            } catch (Exception e) {
                                // Any read, field or write failure lands here. The dialog closes
                                // anyway, so this toast is the user's only sign that nothing was
                                // saved.
                                Toast.makeText(getActivity(), R.string.cannot_save_tags, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();

        // A touch outside cancels the dialog without saving.
        dialog.setCanceledOnTouchOutside(true);

        if (glassEnabled) {
            Resources res = getResources();
            int dp16 = res.getDimensionPixelSize(R.dimen.sixteen_dp);

            dialog.getWindow().setBackgroundDrawable(new GlassBackgroundDrawable(
                    new ThemeColorResolver(res).setColor(color),
                    dp16, 0, dp16, 0));
        }

        return dialog;
    }

    private void loadTags(String path) {
        // Reads the tags once to prefill the form. A null path leaves all six fields empty and
        // shows no message.
        String absoluteFilePath = AlbumArtLoader.getPathForId(getActivity(), path);
        if (absoluteFilePath != null) {
            try {
                AudioFile aFile = AudioFileIO.read(new File(absoluteFilePath));
                Tag tags = aFile.getTag();
                if (tags != null) {
                    titleInput.setText(tags.getFirst(FieldKey.TITLE));
                    albumInput.setText(tags.getFirst(FieldKey.ALBUM));
                    artistInput.setText(tags.getFirst(FieldKey.ARTIST));
                    genreInput.setText(tags.getFirst(FieldKey.GENRE));
                    trackInput.setText(tags.getFirst(FieldKey.TRACK));
                    yearInput.setText(tags.getFirst(FieldKey.YEAR));
                }
            } catch (Exception e) {
                // On a read failure the user gets a toast, and dismiss is called instead of
                // leaving the form open.
                Toast.makeText(getActivity(), R.string.cannot_edit_tags, Toast.LENGTH_SHORT).show();
                dismiss();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any failure while looking up views or fonts is swallowed, leaving the default typefaces.
        try {
            AlertDialog dialog = (AlertDialog) getDialog();

            TextView alertTitle = dialog.getWindow().findViewById(R.id.alertTitle);
            TextView alertMessage = dialog.getWindow().findViewById(android.R.id.message);
            Button button1 = dialog.getWindow().findViewById(android.R.id.button1);
            Button button2 = dialog.getWindow().findViewById(android.R.id.button2);

            Typeface typeface = ResourcesCompat.getFont(getActivity(), R.font.montserrat);
            if (alertTitle != null)
                alertTitle.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.montserrat_medium));

            if (alertMessage != null)
                alertMessage.setTypeface(typeface);
        } catch (Exception e) {
        }
    }
}
