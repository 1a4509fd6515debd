/*
 * Shows a one-time explanation message with a single button that closes it, optionally over a
 * glass-style background. onCreate reads whether glass is enabled and which color to use,
 * onCreateDialog builds the AlertDialog, and onStart changes the message and title fonts after the
 * dialog is displayed.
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

public class SwipeHintDialog extends DialogFragment {
    private boolean glassEnabled = true;
    private int color = 0xff222222;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new RuntimeException("Arguments not set: Use setArguments() to set color.");
        }
        // A missing glass_enabled key reads as false, so the color argument is then ignored.
        glassEnabled = arguments.getBoolean("glass_enabled");
        if (glassEnabled) {
            color = arguments.getInt("color", 0xff222222);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setMessage(R.string.now_playing_swipe_message)
                .setPositiveButton(R.string.got_it,  null)
                .create();
        // An outside tap does not close the message, so the user has to press the button or back.
        dialog.setCanceledOnTouchOutside(false);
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
        // Font changes are made in onStart because the AlertDialog's internal views exist only
        // after it is shown; if a lookup or font load throws, the error is ignored and the
        // defaults stay.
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
