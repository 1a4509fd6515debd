/*
 * Shows a sort-order chooser for album songs. Two rows in a custom layout each pass the clicked
 * view to the hosting SettingsActivity and then close the dialog. onCreate reads the glass flag
 * and tint from the arguments. onCreateDialog uses them to give the AlertDialog a rounded
 * GlassBackgroundDrawable. onStart restyles the title and message fonts once the dialog's views
 * exist.
 */
package com.velmerix.music.dialog;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmerix.music.R;
import com.velmerix.music.SettingsActivity;
import com.velmerix.music.artwork.GlassBackgroundDrawable;
import com.velmerix.music.artwork.ThemeColorResolver;

public class AlbumSongsSortDialog extends androidx.fragment.app.DialogFragment {

    private boolean glassEnabled = true;
    /**
     * Tint handed to ThemeColorResolver for the glass background. It is replaced by the "color"
     * argument only when glass is on, and it is read only inside the glass branch of
     * onCreateDialog.
     */
    private int color = 0xFF222222;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.os.Bundle args = getArguments();
        // Arguments are mandatory even though only glass_enabled and color are read, so a missing
        // bundle throws here at creation.
        if (args == null)
            throw new RuntimeException("Arguments not set: Use setArguments() to set purpose and item.");
        // No default is given, so an absent key turns glass off. PlaylistPickerDialog and
        // FavoritesBottomSheet default it to on.
        glassEnabled = args.getBoolean("glass_enabled");
        if (glassEnabled)
            color = args.getInt("color", 0xFF222222);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.dialog_album_songs_sort, null);

        // The host must be a SettingsActivity, or the cast throws ClassCastException. Each row
        // passes its own view v unchanged, so the handler receives whichever of the two rows was
        // tapped.
        view.findViewById(R.id.sort_by_track_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SettingsActivity) AlbumSongsSortDialog.this.getActivity()).doAlbumSongsSortModeSelected(v);
                dismiss();
            }
        });

        view.findViewById(R.id.sort_by_az).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SettingsActivity) AlbumSongsSortDialog.this.getActivity()).doAlbumSongsSortModeSelected(v);
                dismiss();
            }
        });

        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setView(view)
                .setMessage(R.string.sort_album_songs_by)
                .create();

        dialog.setCanceledOnTouchOutside(true);
        // With glass on, the window background becomes a GlassBackgroundDrawable built from the
        // resolved tint and the sixteen_dp corner radius in pixels.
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
        // This runs after super.onStart, when the AlertDialog's window holds its inflated title
        // and message views. Any exception, such as a failed cast or a missing font resource, is
        // swallowed, so the dialog still shows with its default fonts.
        try {
            androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) getDialog();

            TextView title = (TextView) dialog.getWindow().findViewById(R.id.alertTitle);
            TextView msg = (TextView) dialog.getWindow().findViewById(android.R.id.message);
            Button positiveButton = (Button) dialog.getWindow().findViewById(android.R.id.button1);
            Button negativeButton = (Button) dialog.getWindow().findViewById(android.R.id.button2);

            Typeface fontRegular = androidx.core.content.res.ResourcesCompat.getFont(getActivity(), R.font.montserrat);

            // Title and message are looked up by id, and the null checks skip whichever view the
            // window lacks.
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
