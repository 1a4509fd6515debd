/*
 * Robolectric tests of the startup path, sharing the `settings` preferences that the activities
 * read. The first test checks that SplashActivity routes by the `onboarding_done` flag. The second
 * walks OnboardingActivity through its pages, where the storage permission gates one Next. The
 * third checks that PlayerActivity shows a notice and closes when that permission is refused.
 * `started` reads which activity was launched, and `withText` finds a visible button by its label.
 */
package com.velmerix.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * A new test instance is made for each test, so each test takes the application from the
     * current Robolectric environment.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE; this is the file whose `onboarding_done` and `current_theme` keys
     * the activities act on.
     */
    private final SharedPreferences settings = app.getSharedPreferences("settings_prefs", 0);

    /**
     * Takes the next queued start intent off the shadow, so a second call sees the launch after
     * it; if nothing was started the intent is null and this throws.
     */
    private static String started(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Depth-first search for the first TextView whose text equals `text` and that is shown with
     * all its ancestors, so labels on hidden pages are skipped; returns null if none matches,
     * which makes a caller's click throw.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void firstLaunchOpensOnboardingAndLaterOnesThePlayer() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(OnboardingActivity.class.getName(), started(splash));
        assertTrue(splash.isFinishing());

        // commit writes at once, so the second SplashActivity built on the next line already sees
        // the flag.
        settings.edit().putBoolean("onboarding_done", true).commit();
        assertEquals(PlayerActivity.class.getName(), started(Robolectric.buildActivity(SplashActivity.class).setup().get()));
    }

    @Test
    public void onboardingHoldsNextForStorageThenStoresThemeAndOpensThePlayer() {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        View root = onboarding.getWindow().getDecorView();
        // Idling the main looper runs work that the click posted, such as the page change, before
        // the next lookup.
        withText(root, "Next").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // On the storage page Next asks for the permission instead of advancing; the still-shown
        // grant button checked below proves the page held.
        withText(root, "Next").performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(onboarding).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(onboarding.findViewById(R.id.grant_permission_btn).isShown());

        shadowOf(app).grantPermissions(request.requestedPermissions);
        // The result is fed back by hand, with every entry GRANTED, so the activity takes the path
        // where storage was allowed.
        onboarding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // The dark theme is picked here, before the two Next clicks and the final done image, so
        // the stored value can be checked at the end.
        onboarding.findViewById(R.id.theme_dark).performClick();
        withText(root, "Next").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        withText(root, "Next").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        onboarding.findViewById(R.id.done_image).performClick();

        assertEquals("simple_dark", settings.getString("current_theme", null));
        assertTrue(settings.getBoolean("onboarding_done", false));
        assertEquals(PlayerActivity.class.getName(), started(onboarding));
    }

    @Test
    public void refusedStoragePermissionShowsTheNoticeAndCloses() {
        // setup runs create, start and resume, and the permission request read below is made
        // during that startup.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        PlayerActivity player = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(player).getLastRequestedPermission();
        player.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        // The notice is the most recent dialog shown; its message view must hold the
        // storage_permission_required text.
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.storage_permission_required),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
        // Runs the rest of the lifecycle so the player is destroyed before the test ends.
        controller.pause().stop().destroy();
    }
}
