/*
 * Bottom sheet with two option rows. A click on either row is passed by view id to an optional
 * listener, and then the sheet closes. onCreate reads the glass flag and tint, and onCreateView
 * inflates the layout. onActivityCreated runs after the view exists; it applies the rounded
 * background and wires both rows to this fragment's onClick.
 */
package com.velmerix.music.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velmerix.music.R;
import com.velmerix.music.artwork.PathRoundRectDrawable;

public class FavoritesBottomSheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment implements View.OnClickListener {
    public interface OptionSelectedListener {
        void onOptionSelected(int id);
    }

    /**
     * Optional. When it is null, a click only dismisses the sheet.
     */
    private OptionSelectedListener optionListener;
    private View rootView;
    private LinearLayout saveAsPlaylistOption;
    private LinearLayout clearFavoritesOption;
    private boolean glassEnabled = true;
    private int color = 0xFF222222;

    public void setOptionListener(OptionSelectedListener optionListener) {
        this.optionListener = optionListener;
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogTheme;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null here because onCreateView has already returned rootView.
        if (glassEnabled)
            getView().setBackground(new PathRoundRectDrawable(getResources()).setColor(color));
        saveAsPlaylistOption = (LinearLayout) getView().findViewById(R.id.option_save_as_playlist);
        clearFavoritesOption = (LinearLayout) getView().findViewById(R.id.option_clear_favorites);

        saveAsPlaylistOption.setOnClickListener(this);
        clearFavoritesOption.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The listener receives the clicked row's id, for example R.id.option_clear_favorites.
        // dismiss runs whether or not a listener is set.
        if (optionListener != null)
            optionListener.onOptionSelected(v.getId());
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null)
            throw new RuntimeException("Arguments not set: Use setArguments() to required data.");
        glassEnabled = args.getBoolean("glass_enabled", true);
        if (glassEnabled)
            color = args.getInt("color", 0xFF222222);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the theme from getTheme, so the sheet gets BottomSheetDialogTheme.
        com.google.android.material.bottomsheet.BottomSheetDialog bottomSheetDialog = new com.google.android.material.bottomsheet.BottomSheetDialog(getContext(), getTheme());
        return bottomSheetDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated against container but not attached to it, because the fragment attaches the
        // returned view itself.
        rootView = inflater.inflate(R.layout.favorites_activity_modal_bottom_sheet,
                container,false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Configuration config = getActivity().getResources().getConfiguration();
        // Only in landscape with a screen wider than 480dp is the window narrowed to
        // dialog_max_width and stretched to full height. Otherwise the default layout stays.
        if (config.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
                && config.screenWidthDp > 480)
            getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_max_width), ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
