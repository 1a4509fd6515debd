/*
 * Shows a satisfaction question in an AlertDialog whose body is an inflated layout with happy and
 * unhappy choices, and routes each answer to the hosting PlayerActivity. Tapping unhappy asks the
 * activity for its feedback prompt, and tapping happy asks for its review prompt; both then close
 * the dialog. The "never show again" button calls markFeedbackRequested, while "later" just
 * closes. onCreate must fill glassEnabled and color before onCreateDialog uses them for the glass
 * background, and onStart restyles the title and message fonts once the dialog's views exist.
 */
package com.velmerix.music.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.velmerix.music.PlayerActivity;
import com.velmerix.music.R;
import com.velmerix.music.artwork.GlassBackgroundDrawable;
import com.velmerix.music.artwork.ThemeColorResolver;

public class HappinessDialogFragment extends DialogFragment {

    /**
     * These defaults hold only until onCreate reads the arguments. color is replaced only when
     * glass is on; otherwise it keeps this value and is never read.
     */
    private boolean glassEnabled = true;
    private int color = 0xff222222;

    public HappinessDialogFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // A Bundle is required even though both keys inside it are optional, so a fragment created
        // without setArguments fails at creation.
        if (arguments == null) {
            throw new RuntimeException("Arguments not set: Use setArguments() to set purpose and item.");
        }

        // Here a missing key means glass on, whereas MetadataEditorDialogFragment and
        // MusicLibrarySwipeDialogFragment read it with no default, so there it falls back to
        // false.
        glassEnabled = arguments.getBoolean("glass_enabled", true);
        if (glassEnabled)
            color = arguments.getInt("color", 0xff222222);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        @SuppressLint("InflateParams")
        LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.dialog_happiness, null);
        dialogView.findViewById(R.id.unhappy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast assumes the host is a PlayerActivity; any other host throws
                // ClassCastException on tap.
                PlayerActivity activity = (PlayerActivity) getActivity();
                activity.showFeedbackPrompt();
                dismiss();
            }
        });
        dialogView.findViewById(R.id.happy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerActivity activity = (PlayerActivity) getActivity();
                activity.showReviewPrompt();
                dismiss();
            }
        });

        // The "later" button has a null listener, so AlertDialog only dismisses. The "never show
        // again" button records the opt-out in the activity and then dismisses the same way.
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .setTitle(R.string.happiness_dialog_question)
                .setPositiveButton(R.string.later, null)
                .setNegativeButton(R.string.never_show_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerActivity activity = (PlayerActivity) getActivity();
                        activity.markFeedbackRequested();
                    }
                })
                .create();

        dialog.setCanceledOnTouchOutside(true);
        if (glassEnabled) {
            Resources res = getResources();
            // Converted once to pixels for the current density and handed twice to the drawable
            // below.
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
        // Any failure while looking up the window views or fonts is swallowed, leaving the default
        // typefaces. The title gets the medium weight and the message the regular one.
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
