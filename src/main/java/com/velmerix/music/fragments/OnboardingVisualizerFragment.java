/*
 * Visualizer slide: it turns on the "visualizer_enabled" flag in "settings_prefs", but only while
 * the host OnboardingActivity holds record-audio permission. On creation a stored true without
 * permission is reset to false, and with permission the enable button is replaced by a
 * confirmation message. Tapping the button either enables straight away or shows a dialog whose
 * positive button asks the host to request permission. enableVisualizer is public so code outside
 * the fragment can finish enabling once permission arrives.
 */
package com.velmerix.music.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velmerix.music.OnboardingActivity;
import com.velmerix.music.R;

public class OnboardingVisualizerFragment extends Fragment {

    /**
     * Uses apply(), so the write is asynchronous but visible to later reads of the same
     * preferences at once.
     */
    private void setVisualizerEnabled(boolean enabled) {
        getActivity()
                .getSharedPreferences("settings_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("visualizer_enabled", enabled)
                .apply();
    }

    private void showVisualizerEnabled() {
        getView().findViewById(R.id.enable_btn).setVisibility(View.GONE);
        getView().findViewById(R.id.enabled_message).setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing key reads as false, so a first run shows the enable button.
        boolean enabled = getActivity().getSharedPreferences("settings_prefs", Context.MODE_PRIVATE)
                .getBoolean("visualizer_enabled", false);
        if (enabled) {
            if (((OnboardingActivity)getActivity()).hasRecordAudioPermission()) {
                showVisualizerEnabled();
            }
            else {
                // Clears a stored true when permission is not held, so the flag never claims the
                // visualizer is on without access to audio.
                setVisualizerEnabled(false);
            }
        }

        getView().findViewById(R.id.enable_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((OnboardingActivity)getActivity()).hasRecordAudioPermission()) {
                    setVisualizerEnabled(true);
                    showVisualizerEnabled();
                }
                else {
                    // Without permission the flag stays false; the dialog only asks, and the null
                    // negative listener just closes it.
                    new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                            .setMessage(R.string.visualizer_permission)
                            .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((OnboardingActivity)getActivity()).requestRecordAudioPermission();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create()
                            .show();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_visualizer, container, false);
    }

    /**
     * Does the same two steps as the button's permitted path; the view must exist because
     * showVisualizerEnabled calls getView().
     */
    public void enableVisualizer() {
        setVisualizerEnabled(true);
        showVisualizerEnabled();
    }
}
