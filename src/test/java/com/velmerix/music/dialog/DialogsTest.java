/*
 * Shows three dialog fragments inside activities built by Robolectric, passing the arguments in
 * Bundles, and checks what they display and report. The options sheet is tested for which rows
 * each purpose shows, its listener callback and its dismissal. The sleep timer is tested for
 * turning an absolute end time into hours and minutes left. The add-to-playlist dialog is tested
 * for refusing an empty name and for storing a named playlist. Each step drains the main looper so
 * that fragment transactions and click handlers have run before the assertions.
 */
package com.velmerix.music.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.velmerix.music.AboutActivity;
import com.velmerix.music.R;
import com.velmerix.music.ThemeActivity;
import com.velmerix.music.database.entity.PlaylistSong;
import com.velmerix.music.database.entity.Song;
import com.velmerix.music.host.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;

/** The options sheet, the sleep timer and the new-playlist dialog, shown as their callers show them. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private static void idle() {
        // idle runs the tasks now due on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends DialogFragment> T show(FragmentActivity host, T dialog, Bundle args) {
        dialog.setArguments(args);
        // Every dialog here uses the tag "dialog", which the options test uses to check that the
        // sheet has gone.
        dialog.show(host.getSupportFragmentManager(), "dialog");
        // show only schedules a fragment transaction; idling commits it, so getView and getDialog
        // return the created views.
        idle();
        return dialog;
    }

    private static int visibility(OptionsBottomSheet sheet, int id) {
        // Throws NullPointerException if the layout lacks the id, which fails the test just as a
        // wrong visibility would.
        return sheet.getView().findViewById(id).getVisibility();
    }

    @Test
    public void optionsSheetShowsTheRowsOfItsPurposeAndReportsTheChosenOne() {
        ThemeActivity host = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        Song queued = new Song("1000000000" + "42", "Blue", "7", "First", "Ann", "Ann");
        Bundle args = new Bundle();
        args.putBoolean("glass_enabled", true);
        args.putInt("color", 0xFF336699);
        // Purpose 7 with a queued Song is expected to show remove-from-queue and edit-metadata,
        // and to hide add-to-queue and both removal rows.
        args.putInt("purpose", 7);
        args.putParcelable("item", queued);
        Object[] chosen = new Object[2];
        OptionsBottomSheet sheet = new OptionsBottomSheet();
        sheet.setListener((id, item) -> { chosen[0] = id; chosen[1] = item; });
        show(host, sheet, args);

        assertEquals(View.VISIBLE, visibility(sheet, R.id.option_remove_from_queue));
        assertEquals(View.GONE, visibility(sheet, R.id.option_add_to_queue));
        assertEquals(View.VISIBLE, visibility(sheet, R.id.option_edit_metadata));
        assertEquals(View.GONE, visibility(sheet, R.id.option_remove_from_playlist));
        assertEquals(View.GONE, visibility(sheet, R.id.option_remove_from_favorites));
        sheet.getView().findViewById(R.id.option_remove_from_queue).performClick();
        idle();
        assertEquals(R.id.option_remove_from_queue, chosen[0]);
        assertEquals(queued.getSongId(), ((Song) chosen[1]).getSongId());
        // After reporting the click, the sheet is expected to dismiss itself, so no fragment is
        // left under the tag.
        assertNull(host.getSupportFragmentManager().findFragmentByTag("dialog"));

        args = new Bundle();
        args.putBoolean("glass_enabled", false);
        // Purpose 4 with a Playlist item is expected to hide the add-to-playlist and queue rows
        // and to relabel the delete row as "Remove playlist".
        args.putInt("purpose", 4);
        args.putParcelable("item", new com.velmerix.music.database.entity.Playlist("Road trip"));
        sheet = show(host, new OptionsBottomSheet(), args);
        assertEquals(View.GONE, visibility(sheet, R.id.option_add_to_playlist));
        assertEquals(View.GONE, visibility(sheet, R.id.option_remove_from_queue));
        assertEquals("Remove playlist", ((TextView) sheet.getView().findViewById(R.id.option_delete)
                .findViewById(R.id.option_name)).getText().toString());
    }

    @Test
    public void sleepTimerShowsTheTimeLeftUntilTheEndTimeItIsGiven() {
        ThemeActivity host = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        // 40 days ahead, so that the end time lies in another month whatever the date is today.
        Calendar end = Calendar.getInstance();
        // 40 days is 40 × 24 = 960 hours, and 95 minutes adds 1 hour 35 minutes, so 961 and 35 are
        // expected. The extra 30 seconds give a margin, so the time that passes before the dialog
        // reads the clock does not drop the minutes to 34.
        end.add(Calendar.MINUTE, 40 * 24 * 60 + 95);
        end.add(Calendar.SECOND, 30);
        Bundle args = new Bundle();
        args.putBoolean("glass_enabled", false);
        args.putInt("year", end.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, and the dialog receives it unchanged.
        args.putInt("month", end.get(Calendar.MONTH));
        args.putInt("day", end.get(Calendar.DAY_OF_MONTH));
        args.putInt("hour", end.get(Calendar.HOUR_OF_DAY));
        args.putInt("minute", end.get(Calendar.MINUTE));
        args.putInt("second", end.get(Calendar.SECOND));
        SleepTimerDialog dialog = show(host, new SleepTimerDialog(), args);

        assertEquals("961", ((EditText) dialog.getDialog().findViewById(R.id.sleep_hours)).getText().toString());
        assertEquals("35", ((EditText) dialog.getDialog().findViewById(R.id.sleep_minutes)).getText().toString());
    }

    @Test
    public void newPlaylistDialogRefusesAnEmptyNameAndCreatesANamedOne() throws Exception {
        ServiceHost.install(RuntimeEnvironment.getApplication());
        AboutActivity host = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putInt("purpose", 0);
        // This Song is the model class, not the database entity the options test used.
        args.putParcelable("item", new com.velmerix.music.model.Song("42", "Blue", "7", "First", "Ann"));
        AddToPlaylistDialog dialog = show(host, new AddToPlaylistDialog(), args);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServiceHost.idle(500);
        // With an empty name, neither a toast nor a playlist row is expected: the dialog refuses
        // it without a message.
        assertNull(ShadowToast.getLatestToast());
        assertTrue(playlistSongs(host).isEmpty());

        dialog = show(host, new AddToPlaylistDialog(), args);
        ((EditText) dialog.getDialog().findViewById(R.id.playlist_name)).setText("Road trip");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls up to 50 times, letting the host idle 100 each time, until the background insert
        // shows up in the database.
        for (int i = 0; i < 50 && playlistSongs(host).isEmpty(); i++) ServiceHost.idle(100);
        assertEquals("Added to the new playlist", ShadowToast.getTextOfLatestToast());
        assertEquals("Blue", playlistSongs(host).get(0).getTitle());
    }

    /** Room refuses queries on the main thread. */
    private static List<PlaylistSong> playlistSongs(AboutActivity host) throws Exception {
        // get blocks this thread until the query on the executor returns.
        return Executors.newSingleThreadExecutor().submit(() -> host.getDatabase().getAllPlaylistSongs()).get();
    }
}
