/*
 * Presents a bottom sheet of actions for a song, a list of songs or a playlist, with the integer
 * "purpose" argument choosing both the rows shown and the data passed back. onCreate validates the
 * arguments: purpose is required, purposes 1, 6 and 8 need an "items" list, and all others need a
 * single "item". onActivityCreated binds the ten option rows, makes this fragment their click
 * listener and toggles their visibility by purpose. onClick hands the clicked row's id and the
 * stored data to the listener and closes the sheet. onResume narrows the window on wide landscape
 * screens.
 */
package com.velmerix.music.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velmerix.music.R;
import com.velmerix.music.artwork.PathRoundRectDrawable;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

public class OptionsBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    private View rootView = null;
    private LinearLayout optionPlay;
    private LinearLayout optionPlayNext;
    private LinearLayout optionAddToQueue;
    private LinearLayout optionAddToPlaylist;
    private LinearLayout optionEditMetadata;
    private LinearLayout optionShare;
    private LinearLayout optionRemoveFromQueue;
    private LinearLayout optionRemoveFromPlaylist;
    private LinearLayout optionRemoveFromFavorites;
    private LinearLayout optionDelete;

    /**
     * Set through setListener rather than the arguments; when it is absent, a tap only dismisses
     * the sheet.
     */
    private OptionSelectedListener listener;

    public interface OptionSelectedListener {
        void onOptionSelected(int id, Object item);
    }

    private boolean glassEnabled = true;
    private int color = 0xff222222;

    private Parcelable item;
    /**
     * Filled instead of item for purposes 1, 6 and 8, so after onCreate exactly one of the two is
     * non-null.
     */
    private ArrayList<? extends Parcelable> items;

    // Decides which options are shown and whether a single item or a list of items is passed
    private int purpose;

    public OptionsBottomSheet() {
    }

    public void setListener(OptionSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogTheme;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With glass on, the view background becomes a rounded-path drawable tinted with the
        // argument color.
        if (glassEnabled)
            getView().setBackground(new PathRoundRectDrawable(getResources()).setColor(color));

        // Binding happens here, after onCreateView has inflated rootView, so getView() is
        // non-null.
        optionPlay = getView().findViewById(R.id.option_play);
        optionPlayNext = getView().findViewById(R.id.option_play_next);
        optionAddToQueue = getView().findViewById(R.id.option_add_to_queue);
        optionAddToPlaylist = getView().findViewById(R.id.option_add_to_playlist);
        optionEditMetadata = getView().findViewById(R.id.option_edit_metadata);
        optionShare = getView().findViewById(R.id.option_share);
        optionRemoveFromQueue = getView().findViewById(R.id.option_remove_from_queue);
        optionRemoveFromPlaylist = getView().findViewById(R.id.option_remove_from_playlist);
        optionRemoveFromFavorites = getView().findViewById(R.id.option_remove_from_favorites);
        optionDelete = getView().findViewById(R.id.option_delete);

        optionPlay.setOnClickListener(this);
        optionPlayNext.setOnClickListener(this);
        optionAddToQueue.setOnClickListener(this);
        optionAddToPlaylist.setOnClickListener(this);
        optionEditMetadata.setOnClickListener(this);
        optionShare.setOnClickListener(this);
        optionRemoveFromQueue.setOnClickListener(this);
        optionRemoveFromPlaylist.setOnClickListener(this);
        optionRemoveFromFavorites.setOnClickListener(this);
        optionDelete.setOnClickListener(this);

        // Hide unnecessary options according to purpose
        if (purpose == 7 || purpose == 8) {
            // For 7 and 8, the remove-from-queue row replaces add-to-queue. Every other purpose
            // hides remove-from-queue and leaves add-to-queue as laid out.
            optionRemoveFromQueue.setVisibility(View.VISIBLE);
            optionAddToQueue.setVisibility(View.GONE);
        } else {
            optionRemoveFromQueue.setVisibility(View.GONE);
        }

        if (purpose == 1 || purpose == 8 ||
                purpose == 6) {
            // No branch sets play visible, so for purposes other than 1, 6 and 8 it keeps its
            // layout visibility.
            optionPlay.setVisibility(View.GONE);
        }

        // Purpose 4 drops add-to-playlist and relabels the delete row. Every other purpose sets
        // the label back to delete-from-device.
        if (purpose == 4) {
            optionAddToPlaylist.setVisibility(View.GONE);
            ((TextView) optionDelete.findViewById(R.id.option_name)).setText(R.string.remove_playlist);
        } else {
            optionAddToPlaylist.setVisibility(View.VISIBLE);
            ((TextView) optionDelete.findViewById(R.id.option_name)).setText(R.string.delete_from_device);
        }

        if (purpose == 5 || purpose == 6) {
            optionRemoveFromPlaylist.setVisibility(View.VISIBLE);
        } else {
            optionRemoveFromPlaylist.setVisibility(View.GONE);
        }

        if (purpose == 11 || purpose == 12) {
            optionRemoveFromFavorites.setVisibility(View.VISIBLE);
        } else {
            optionRemoveFromFavorites.setVisibility(View.GONE);
        }

        if (purpose == 7 ||
                purpose == 0 || purpose == 5) {
            // Edit and share appear together only for 0, 5 and 7. For example, purpose 5 shows
            // add-to-playlist, remove-from-playlist, edit and share, hides remove-from-queue and
            // remove-from-favorites, and leaves play and add-to-queue as laid out.
            optionEditMetadata.setVisibility(View.VISIBLE);
            optionShare.setVisibility(View.VISIBLE);
        } else {
            optionEditMetadata.setVisibility(View.GONE);
            optionShare.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Pass the whole list of items for the purposes that work on several songs
            if (purpose == 1 || purpose == 8 ||
                    purpose == 6) {
                // The id is the clicked row's view id, one of the ten R.id.option_* values, since
                // only those rows carry this listener.
                listener.onOptionSelected(v.getId(), items);
            } else {
                listener.onOptionSelected(v.getId(), item);
            }
        }
        // The sheet is dismissed whether or not a listener handled the tap.
        this.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new RuntimeException("Arguments not set: Use setArguments() to required data.");
        }

        glassEnabled = arguments.getBoolean("glass_enabled", true);
        if (glassEnabled)
            color = arguments.getInt("color", 0xff222222);

        // -1 marks a missing key, because no purpose checked here uses it.
        purpose = arguments.getInt("purpose", -1);
        if (purpose == -1) {
            throw new RuntimeException("Arguments not set: Use setArguments() to set purpose.");
        } else if (purpose == 1 || purpose == 8 ||
                purpose == 6) {
            items = arguments.getParcelableArrayList("items");
        } else {
            item = arguments.getParcelable("item");
        }

        // Throw exception if data not set accordingly
        if (purpose == 1 || purpose == 8 ||
                purpose == 6) {
            // This second check makes a missing list or item fail at creation, before any view is
            // built.
            if (items == null)
                throw new RuntimeException("Arguments not set: Use setArguments() to set song items.");
        } else {
            if (item == null) {
                throw new RuntimeException("Arguments not set: Use setArguments() to set item.");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Passing getTheme() makes the sheet use BottomSheetDialogTheme.
        return new BottomSheetDialog(getContext(), getTheme());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment adds the returned view itself.
        rootView = inflater.inflate(R.layout.options_modal_bottom_sheet, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Configuration config = getActivity().getResources().getConfiguration();
        // Only in landscape wider than 480dp is the window narrowed to dialog_max_width, with its
        // height filling the screen. Because this runs on every resume, it is reapplied after
        // rotation.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && config.screenWidthDp > 480) {
            getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_max_width), ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
