/*
 * Routes each launch: reads the onboarding flag and the stored version code from "settings_prefs",
 * and records 31 when the stored version is lower. It then opens onboarding or the player and
 * finishes itself.
 */
package com.velmerix.music;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    private void openPlayerAndFinish()
    {
        Intent startup = new Intent(this, PlayerActivity.class);

        startActivity(startup);

        finish();
    }

    private void openOnboardingAndFinish() {
        Intent onboarding = new Intent(this, OnboardingActivity.class);

        startActivity(onboarding);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("settings_prefs", MODE_PRIVATE);

        boolean onboardingDone = prefs.getBoolean("onboarding_done", false);

        // -1 when never stored, so a first launch always writes 31.
        int installedVersionCode = prefs.getInt("installed_version_code", -1);

        if (31 > installedVersionCode) {
            //Update the stored version
            getSharedPreferences("settings_prefs", MODE_PRIVATE).edit()
                    .putInt("installed_version_code", 31)
                    .apply();

        }

        // Both paths call finish, so this screen never stays in the back stack.
        if (!onboardingDone) {
            openOnboardingAndFinish();
        }
        else {
            openPlayerAndFinish();
        }

    }
}
