/*
 * Shows a one-button notice carrying the library swipe message, optionally on a glass background
 * tinted with the passed color. onCreate reads the arguments into glassEnabled and color,
 * onCreateDialog builds the dialog from those fields, and onStart swaps in the app's fonts once
 * the dialog's views exist.
 */
package com.velmerix.music.dialog;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.velmerix.music.R;
import com.velmerix.music.artwork.GlassBackgroundDrawable;
import com.velmerix.music.artwork.ThemeColorResolver;

public class MusicLibrarySwipeDialogFragment extends DialogFragment {

    private boolean glassEnabled = true;
    private int color = 0xff222222;

    public MusicLibrarySwipeDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // A Bundle is required even though glass_enabled and color are both optional inside it.
        if (arguments == null) {
            throw new RuntimeException("Arguments not set: Use setArguments() to set color.");
        }

        // An absent key reads as false, so the plain dialog background is used unless the caller
        // asks for glass.
        glassEnabled = arguments.getBoolean("glass_enabled");
        if (glassEnabled)
            color = arguments.getInt("color", 0xff222222);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only a message and a positive button are set, with a null listener, so "got it" simply
        // dismisses.
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setMessage(R.string.music_library_swipe_message)
                .setPositiveButton(R.string.got_it, null)
                .create();
        // Touches outside do not close the notice, so it stays until the button or back dismisses
        // it.
        dialog.setCanceledOnTouchOutside(false);

        if (glassEnabled) {
            Resources res = getResources();
            int dp16 = res.getDimensionPixelSize(R.dimen.sixteen_dp);

            dialog.getWindow().setBackgroundDrawable(new GlassBackgroundDrawable(
                    new ThemeColorResolver(res).setColor(color),
                    dp16, 0, dp16, 0));
        }

        return dialog;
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
