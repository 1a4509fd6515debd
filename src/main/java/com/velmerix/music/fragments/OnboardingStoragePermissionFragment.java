/*
 * Storage permission slide in the onboarding flow: it implements ISlidePolicy so the slider only
 * moves on once the host OnboardingActivity reports storage permission. Trying to advance without
 * it, or tapping the grant button, asks the host to request permission again.
 * markPermissionGranted is public so the host can swap the button for the granted message after a
 * grant, and onActivityCreated does the same when permission is already held.
 */
package com.velmerix.music.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.velmerix.music.OnboardingActivity;
import com.velmerix.music.R;
import com.github.paolorotolo.appintro.ISlidePolicy;

public class OnboardingStoragePermissionFragment extends Fragment implements ISlidePolicy {
    @Override
    public boolean isPolicyRespected() {
        // The answer comes from the host, so this fragment must sit in an OnboardingActivity or
        // the cast throws ClassCastException.
        return ((OnboardingActivity)getActivity()).hasStoragePermissions();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Devices above API 22 get the named drawable; older ones fall to the raw resource id
        // below.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            ((ImageView)getView().findViewById(R.id.onboarding_image)).setImageResource(R.drawable.round_sd_storage_24);
        }
        else {
            // drawable resource used on older Android versions
            ((ImageView)getView().findViewById(R.id.onboarding_image)).setImageResource(2131230961);
        }
        getView().findViewById(R.id.grant_permission_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnboardingActivity)getActivity()).requestStoragePermissions();
            }
        });
        // If permission was already granted when the view is built, the button is hidden at once
        // instead of waiting for a callback.
        if (((OnboardingActivity)getActivity()).hasStoragePermissions()) {
            markPermissionGranted();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_storage_permission, container, false);
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        ((OnboardingActivity)getActivity()).requestStoragePermissions();
    }

    /**
     * Uses getView(), so it only works between onCreateView and view destruction; before that
     * getView() is null.
     */
    public void markPermissionGranted() {
        getView().findViewById(R.id.grant_permission_btn).setVisibility(View.GONE);
        getView().findViewById(R.id.permission_granted_message).setVisibility(View.VISIBLE);
    }
}
