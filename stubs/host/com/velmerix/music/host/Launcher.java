package com.velmerix.music.host;

// The Android host's launcher part, which Robolectric lacks: starts the app under Robolectric from
// SplashActivity as the home screen does, on the MediaStore stand-in over a folder of audio files,
// with the player service host and every other host stand-in. Given an audio file instead of a
// folder, it opens that file as a file manager does: an ACTION_VIEW intent with its file: URI and
// audio MIME type, resolved through the manifest. It follows each activity started, grants the
// permissions asked for, advances the clock, taps the views named on the command line (by view id
// name, else by a drawer menu item id or a button's text) in order, then prints the texts on screen
// and the last toast shown, and writes a screenshot PNG with Robolectric's native graphics. Test class
// path only.
//   java ... com.velmerix.music.host.Launcher MUSIC_FOLDER|AUDIO_FILE SCREENSHOT.png [TAP ...]

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.velmerix.music.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

public class Launcher {
    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: Launcher MUSIC_FOLDER|AUDIO_FILE SCREENSHOT.png [TAP ...]");
            System.exit(2);
        }
        System.setProperty("launcher.args", String.join("\n", args));
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // spinners notify on layout, as on a device
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(sdk = 35, qualifiers = "w411dp-h891dp-hdpi", shadows = {ShadowClockedAudioTrack.class,
            ShadowDeviceEqualizer.class, ShadowAudioFileRetriever.class, ShadowAudioFilePlayer.class,
            MediaButtonRouting.Session.class, MediaButtonRouting.Controller.class,
            ShadowDeviceVisualizer.class, ShadowBitmapTextureView.class})
    public static class Run {
        private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        private Object handledRequest;

        @Test
        public void launch() throws Exception {
            String[] args = System.getProperty("launcher.args").split("\n");
            Application app = RuntimeEnvironment.getApplication();
            File given = new File(args[0]).getAbsoluteFile();
            MediaStoreStandIn.register(given.isFile() ? given.getParentFile() : given);
            ServiceHost.install(app);

            if (given.isFile()) {
                Intent view = view(given);
                stack.push(Robolectric.buildActivity(opener(app, view), view).setup());
            } else {
                Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClass(app, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                stack.push(Robolectric.buildActivity(SplashActivity.class, home).setup());
            }
            settle();
            for (String tap : Arrays.copyOfRange(args, 2, args.length)) {
                if (!tap(tap)) System.out.println("(no view to tap: " + tap + ")");
                settle();
            }

            Activity activity = stack.peek().get();
            View screen = topWindow(activity);
            System.out.println("== " + activity.getClass().getSimpleName());
            printTexts(screen);
            if (ShadowToast.shownToastCount() > 0) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            screenshot(screen, new File(args[1]));
        }

        /**
         * What a file manager sends for a file: its file: URI and its audio type by its extension,
         * else "audio/*", as when the user opens it as audio.
         */
        private Intent view(File file) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (type == null || !type.startsWith("audio/")) type = "audio/*";
            return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        /** The activity the manifest names for a file's VIEW intent. */
        private Class<? extends Activity> opener(Application app, Intent view) throws Exception {
            ResolveInfo info = app.getPackageManager().resolveActivity(view, 0);
            if (info == null) throw new IllegalArgumentException("no activity opens " + view);
            System.out.println("opening " + view.getData().getLastPathSegment() + " with " + info.activityInfo.name);
            return Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        }

        /** Advances the clock in steps; follows started and finished activities and permission requests. */
        private void settle() throws Exception {
            for (int i = 0, steps = 0; i < 30 && steps < 300; i++, steps++) {
                ServiceHost.idle(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Activity current = stack.peek().get();
                frame(current.getWindow().getDecorView());
                grantRequestedPermissions(current);
                Intent next = shadowOf(current).getNextStartedActivity();
                if (next != null && next.getComponent() != null
                        && next.getComponent().getPackageName().equals(current.getPackageName())) {
                    Class<? extends Activity> type =
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    if (current.isFinishing()) stack.pop().pause().stop().destroy();
                    else stack.peek().pause().stop();
                    System.out.println("started " + type.getSimpleName());
                    stack.push(Robolectric.buildActivity(type, next).setup());
                    i = 0;
                } else if (current.isFinishing() && stack.size() > 1) {
                    stack.pop().pause().stop().destroy();
                    stack.peek().restart().resume();
                }
            }
        }

        /** What a display frame does for scrolling views (drawers settle in computeScroll). */
        private void frame(View view) {
            view.computeScroll();
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) frame(((ViewGroup) view).getChildAt(i));
            }
        }

        /** A user who is asked for permissions grants them. */
        private void grantRequestedPermissions(Activity activity) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request == null || request == handledRequest) return;
            handledRequest = request;
            shadowOf((Application) activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false); // answered, as the system's dispatch does
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }

        private boolean tap(String name) throws Exception {
            Activity activity = stack.peek().get();
            View root = topWindow(activity);
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            if (id == 0) id = activity.getResources().getIdentifier(name, "id", "android");
            View view = id != 0 ? findShown(root, id) : null;
            if (view != null) return view.performClick();
            NavigationView navigation = find(root, NavigationView.class);
            if (id != 0 && navigation != null && navigation.getMenu().findItem(id) != null) {
                // The user opens the drawer first, then taps the item.
                DrawerLayout drawer = (DrawerLayout) navigation.getParent();
                if (!drawer.isDrawerOpen(navigation)) {
                    drawer.openDrawer(navigation);
                    settle();
                }
                navigation.getMenu().performIdentifierAction(id, 0);
                return true;
            }
            View button = findText(root, name);
            return button != null && button.performClick();
        }

        private View topWindow(Activity activity) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                return dialog.getWindow().getDecorView();
            }
            return activity.getWindow().getDecorView();
        }

        private View findShown(View view, int id) {
            if (!view.isShown()) return null;
            if (view.getId() == id) return view;
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View found = findShown(((ViewGroup) view).getChildAt(i), id);
                    if (found != null) return found;
                }
            }
            return null;
        }

        private <T> T find(View view, Class<T> type) {
            if (type.isInstance(view)) return type.cast(view);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    T found = find(((ViewGroup) view).getChildAt(i), type);
                    if (found != null) return found;
                }
            }
            return null;
        }

        private View findText(View view, String text) {
            if (!view.isShown()) return null;
            if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
                return view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View found = findText(((ViewGroup) view).getChildAt(i), text);
                    if (found != null) return found;
                }
            }
            return null;
        }

        /** Texts of the views the user can see: shown and at least partly on screen. */
        private void printTexts(View view) {
            if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }

        private void screenshot(View view, File file) throws Exception {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getAbsolutePath());
        }
    }
}
