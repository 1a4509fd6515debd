/*
 * Lets the user set how many songs the recently added list holds. The dialog pre-fills its number
 * field from the recently_added_max_songs_count value in the settings_prefs preferences, falling
 * back to 100. On save it checks the text and, if it is a positive integer, hands it to the host
 * SettingsActivity, which does the writing. onCreate reads the glass settings first, and onStart
 * restyles fonts after the dialog is shown.
 */
package com.velmerix.music.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.velmerix.music.R;
import com.velmerix.music.SettingsActivity;
import com.velmerix.music.artwork.GlassBackgroundDrawable;
import com.velmerix.music.artwork.ThemeColorResolver;

public class RecentlyAddedMaxSongsDialog extends DialogFragment {
    private boolean glassEnabled = true;
    private int color = 0xff222222;
    /**
     * Assigned in onCreateDialog and read later by the save button's listener.
     */
    private EditText maxSongsInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new RuntimeException("Arguments not set: Use setArguments() to set purpose and item.");
        }
        glassEnabled = arguments.getBoolean("glass_enabled");
        if (glassEnabled) {
            color = arguments.getInt("color", 0xff222222);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.dialog_recently_added_max_songs, null);
        maxSongsInput = root.findViewById(R.id.max_songs);
        SharedPreferences prefs = getActivity().getSharedPreferences("settings_prefs", Context.MODE_PRIVATE);
        // The value is only read here to pre-fill the field; the new value is written through the
        // activity, not by this class.
        int currentValue = prefs.getInt("recently_added_max_songs_count", 100);
        // Concatenating with an empty string turns the int into the text the EditText displays.
        maxSongsInput.setText("" + currentValue);

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(root)
                .setMessage(R.string.max_songs_in_recently_added)
                .setPositiveButton(R.string.save,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Three checks share one error toast: empty text, text that is not an int,
                        // and values below 1.
                        String maxSongsText = maxSongsInput.getText().toString();
                        if (maxSongsText.isEmpty()) {
                            Toast.makeText(getActivity(), R.string.enter_valid_number, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        int maxSongs;
                        try {
                            // Integer.valueOf throws NumberFormatException for letters, decimals,
                            // or values beyond int range such as 99999999999, so all of these go
                            // to the toast below.
                            maxSongs = Integer.valueOf(maxSongsText);
                        } catch (NumberFormatException e) {
                            Toast.makeText(getActivity(), R.string.enter_valid_number, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Zero and negative numbers, for example "0" or "-5", parse but are
                        // rejected here.
                        if (maxSongs <= 0) {
                            Toast.makeText(getActivity(), R.string.enter_valid_number, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ((SettingsActivity) getActivity()).setRecentlyAddedMaxCount(maxSongs);
                        // AlertDialog also dismisses itself after a button click, so the dialog
                        // closes after an error toast as well as after a save.
                        dismiss();
                    }
                })
                .create();
        // No negative button is set; an outside touch or back cancels without saving.
        dialog.setCanceledOnTouchOutside(true);
        if (glassEnabled) {
            Resources resources = getResources();
            int cornerRadius = resources.getDimensionPixelSize(R.dimen.sixteen_dp);
            dialog.getWindow().setBackgroundDrawable(new GlassBackgroundDrawable(new ThemeColorResolver(resources).setColor(color), cornerRadius, 0, cornerRadius, 0));
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Once the dialog is shown, the title and message views exist and their fonts can be
        // changed; the message view is present here because setMessage was used. Any exception is
        // caught and ignored, so the default fonts remain.
        try {
            AlertDialog d = (AlertDialog) getDialog();
            TextView alertTitle = (TextView) d.getWindow().findViewById(R.id.alertTitle);
            TextView message = (TextView) d.getWindow().findViewById(android.R.id.message);
            Button button1 = (Button) d.getWindow().findViewById(android.R.id.button1);
            Button button2 = (Button) d.getWindow().findViewById(android.R.id.button2);
            Typeface montserrat = ResourcesCompat.getFont(getActivity(), R.font.montserrat);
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
