/*
 * Builds a scrolling list of names from the items argument, one tappable row per entry. onCreate
 * has to run first to load the glass settings and the list; onCreateDialog then inflates the
 * container and adds the rows. Each row carries its index as a tag, and onClick reads it back and
 * passes it to the host activity before closing.
 */
package com.velmerix.music.dialog;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.velmerix.music.EqualizerActivity;
import com.velmerix.music.R;
import com.velmerix.music.artwork.GlassBackgroundDrawable;
import com.velmerix.music.artwork.ThemeColorResolver;

import java.util.ArrayList;

/**
 * List dialog like EqualizerPresetDialog, but clicks go to selectReverbPreset on
 * EqualizerActivity.
 */
public class EqualizerPresetPickerDialog extends DialogFragment implements View.OnClickListener {
    private boolean glassEnabled = true;
    private int color = 0xff222222;
    private LinearLayout itemsContainer;
    private ArrayList<String> items = new ArrayList<>();

    /**
     * Indices are given in list order starting at 0, so a tap on the first name sends 0 to
     * selectReverbPreset, and the items order must match the activity's reverb preset numbering.
     */
    private void addItemViews() {
        int id = 0;
        for (String item : items) {
            TextView itemView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.item_dialog_spinner, null);
            itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            itemView.setText(item);
            // The tag is stored as a boxed Integer, which onClick unboxes with a cast.
            itemView.setTag(R.id.KEY_ID, id++);
            itemView.setOnClickListener(this);
            itemsContainer.addView(itemView);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // If the fragment has already been detached, getActivity is null: nothing is selected, but
        // the dialog is still dismissed.
        EqualizerActivity eqActivity = (EqualizerActivity) getActivity();
        if (eqActivity != null) {
            int id = (Integer) v.getTag(R.id.KEY_ID);
            eqActivity.selectReverbPreset(id);
        }
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new RuntimeException("Arguments not set: Use setArguments() to set required arguments.");
        }
        // getBoolean returns false when glass_enabled is missing, so in that case the color is
        // never read and the default window background remains.
        glassEnabled = arguments.getBoolean("glass_enabled");
        if (glassEnabled) {
            color = arguments.getInt("color", 0xff222222);
        }
        // The caller must supply items, because addItemViews iterates this list when the dialog is
        // built.
        items = arguments.getStringArrayList("items");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        ScrollView root = (ScrollView) inflater.inflate(R.layout.dialog_spinner, null);
        itemsContainer = root.findViewById(R.id.items_container);
        // The rows must be added before the builder takes the view.
        addItemViews();

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(root)
                .create();
        // Without buttons, the only ways to close are a row tap, an outside touch or back.
        dialog.setCanceledOnTouchOutside(true);
        if (glassEnabled) {
            Resources resources = getResources();
            int cornerRadius = resources.getDimensionPixelSize(R.dimen.sixteen_dp);
            dialog.getWindow().setBackgroundDrawable(new GlassBackgroundDrawable(new ThemeColorResolver(resources).setColor(color), cornerRadius, 0, cornerRadius, 0));
        }
        return dialog;
    }
}
