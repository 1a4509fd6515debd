/*
 * Final onboarding page: it shows a done image chosen by API level, and tapping the image calls
 * pressDoneButton on the host, which must be an OnboardingActivity.
 */
package com.velmerix.music.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velmerix.music.OnboardingActivity;
import com.velmerix.music.R;

public class FinalSlide extends androidx.fragment.app.Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_done, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ImageView done = (ImageView) getView().findViewById(R.id.done_image);
        // Devices above API 22 (LOLLIPOP_MR1) get the check-circle drawable; API 22 and lower get
        // ic_cancel_anim.
        int doneDrawableId = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ?
                R.drawable.round_check_circle_24 : R.drawable.ic_cancel_anim;
        done.setImageResource(doneDrawableId);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnboardingActivity) getActivity()).pressDoneButton();
            }
        });
    }
}
