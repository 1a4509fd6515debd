/*
 * Runs the app's first-launch walkthrough as a series of AppIntro2 slides, then opens
 * PlayerActivity. onCreate styles the system bars and adds the slides in a fixed order. Slides
 * call the public has/request methods to check and ask for permissions. Each answer comes back
 * through onRequestPermissionsResult, which updates the matching slide and moves the pager
 * forward. Pressing Done saves the onboarding_done flag before the player opens and this activity
 * finishes.
 */
package com.velmerix.music;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.velmerix.music.fragments.FinalSlide;
import com.velmerix.music.fragments.OnboardingStoragePermissionFragment;
import com.velmerix.music.fragments.OnboardingThemeFragment;
import com.velmerix.music.fragments.OnboardingVisualizerFragment;
import com.velmerix.music.fragments.OnboardingWelcomeFragment;
import com.github.paolorotolo.appintro.AppIntro2;

public class OnboardingActivity extends AppIntro2 {

    /**
     * The two request codes differ so onRequestPermissionsResult can tell which request answered;
     * because they are constant, they can serve as switch labels.
     */
    private final int storagePermissionRequestCode = 1;
    private final int visualizerPermissionRequestCode = 2;

    /**
     * Stays null below API 23, because onCreate does not create or add the storage slide there.
     */
    private OnboardingStoragePermissionFragment storageSlide;
    private OnboardingVisualizerFragment visualizerSlide;

    private void openPlayerScreen() {
        Intent intent = new Intent(OnboardingActivity.this, PlayerActivity.class);
        startActivity(intent);
        // Finishing removes the walkthrough from the back stack, so Back from the player does not
        // return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Make status bar text dark, on supported devices
        Window window = getWindow();
        // Each branch picks flags by API level. O can also lighten the navigation bar, M can only
        // darken status bar icons, and Lollipop cannot darken them, so it uses a colour resource
        // instead of white.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            window.setStatusBarColor(Color.WHITE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.WHITE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(getResources().getColor(R.color.statusbarColorLightLollipop));
        }

        addSlide(new OnboardingWelcomeFragment());

        // Runtime permissions exist only from API 23, so older devices get one fewer slide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            storageSlide = new OnboardingStoragePermissionFragment();
            addSlide(storageSlide);
        }

        addSlide(new OnboardingThemeFragment());

        visualizerSlide = new OnboardingVisualizerFragment();
        addSlide(visualizerSlide);

        Fragment endSlide = new FinalSlide();
        addSlide(endSlide);
        // With skip hidden, the user must step through every slide to reach Done.
        showSkipButton(false);
        setIndicatorColor(Color.BLACK, Color.BLACK);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        // The visualizer_enabled flag below is kept in this same settings_prefs file.
        SharedPreferences prefs = getSharedPreferences("settings_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("onboarding_done", true);
        editor.apply();

        openPlayerScreen();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            final String[] permissions,
            int[] grantResults
    ) {
        switch (requestCode) {
            // Denial leaves the user on the storage slide with a toast. The pager only advances
            // once both results are granted.
            case storagePermissionRequestCode:
                // Both entries are read because requestStoragePermissions always asks for read and
                // write together.
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    storageSlide.markPermissionGranted();
                    pager.goToNextSlide();
                } else
                    Toast.makeText(this, R.string.storage_permission_is_required, Toast.LENGTH_LONG).show();
                break;
            case visualizerPermissionRequestCode:
                // Only one permission is requested here, so index 0 is the whole answer. An empty
                // result array, as from a cancelled dialog, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SharedPreferences prefs = getSharedPreferences("settings_prefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The visualizer is switched on in settings only when recording is granted. A
                    // denial leaves the stored value as it was.
                    editor.putBoolean("visualizer_enabled", true);
                    editor.apply();

                    // The slide is updated before the pager moves, so its state is already current
                    // when the user sees it.
                    visualizerSlide.enableVisualizer();
                    pager.goToNextSlide();
                } else
                    Toast.makeText(this, R.string.visualizer_not_enabled, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    public boolean hasStoragePermissions() {
        // Returns true only when read and write storage are both granted; one alone gives false.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                storagePermissionRequestCode);
    }

    public boolean hasRecordAudioPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestRecordAudioPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECORD_AUDIO},
                visualizerPermissionRequestCode);
    }

    public void pressDoneButton() {
        // callOnClick runs the same listener as a real tap, so the completion path through
        // onDonePressed runs too.
        doneButton.callOnClick();
    }

}
