/*
 * Tests the tag editor end to end, starting from a song list. A tagged WAV file is written into a
 * Music folder under the app's files directory and registered with MediaStoreStandIn, and
 * RecentlyAddedActivity lists it. The test opens the row's options sheet, picks edit metadata,
 * changes the title and artist, and saves. It then reads the file's tags back with jaudiotagger
 * and checks that the list shows the new title with the new artist. Storage read and write
 * permissions are granted before the activity starts.
 */
package com.velmerix.music.dialog;

import static com.velmerix.music.Await.poll;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velmerix.music.R;
import com.velmerix.music.RecentlyAddedActivity;
import com.velmerix.music.TestSongs;
import com.velmerix.music.host.MediaStoreStandIn;
import com.velmerix.music.host.ServiceHost;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The tag editor, opened from a song's options in a song list. */
@RunWith(RobolectricTestRunner.class)
public class MetadataEditorDialogFragmentTest {
    @Test
    public void saveWritesTheNewTitleAndArtistAndTheListShowsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ServiceHost.install(app);
        File music = new File(app.getFilesDir(), "Music");
        // The editor later shows "Old Title" and track "4", and the file keeps album "First", so
        // those arguments end up as the title, track number and album tags.
        File song = TestSongs.wav(music, "old.wav", "Old Title", "Ann", "First", "Jazz", 4, 1);
        MediaStoreStandIn.register(music);
        RecentlyAddedActivity activity = Robolectric.buildActivity(RecentlyAddedActivity.class,
                new Intent(app, RecentlyAddedActivity.class)).setup().get();
        poll(() -> titles(activity).contains("Old Title"));

        // The row's more button opens the options sheet, which is found by the tag
        // "modal_bottom_sheet" after the host idles.
        row(activity, "Old Title").findViewById(R.id.more_button).performClick();
        ServiceHost.idle(100);
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("modal_bottom_sheet");
        sheet.getDialog().findViewById(R.id.option_edit_metadata).performClick();
        ServiceHost.idle(100);
        AlertDialog editor = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("edit_metadata")).getDialog();
        EditText title = editor.findViewById(R.id.metadata_title);
        assertEquals("Old Title", title.getText().toString());
        // The track number tag appears as text in its own field.
        assertEquals("4", ((EditText) editor.findViewById(R.id.metadata_track_number)).getText().toString());
        title.setText("New Title");
        ((EditText) editor.findViewById(R.id.metadata_artist)).setText("Bea");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServiceHost.idle(100);

        // Reading the file again shows that the save reached the disk. The album, left untouched
        // in the dialog, must keep its old value.
        Tag tag = AudioFileIO.read(song).getTag();
        assertEquals("New Title", tag.getFirst(FieldKey.TITLE));
        assertEquals("Bea", tag.getFirst(FieldKey.ARTIST));
        assertEquals("First", tag.getFirst(FieldKey.ALBUM));
        poll(() -> titles(activity).contains("New Title"));
        assertEquals("Bea", ((TextView) row(activity, "New Title").findViewById(R.id.song_artist)).getText().toString());
    }

    private static List<String> titles(RecentlyAddedActivity activity) {
        RecyclerView list = activity.findViewById(R.id.songs_list);
        // The RecyclerView is measured and laid out by hand at 1080 × 5000 pixels, so that it
        // binds rows without a window. Only rows that fit in that height become children, so a
        // song below it would not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.song_title);
            // Children without a song_title view are skipped.
            if (text != null) result.add(text.getText().toString());
        }
        return result;
    }

    private static View row(RecentlyAddedActivity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.songs_list);
        // titles is called only for its layout pass, so the children read below reflect the
        // current data.
        titles(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.song_title);
            if (text != null && title.contentEquals(text.getText())) return list.getChildAt(i);
        }
        // Fails the test, with the title it looked for, when no laid-out row matches.
        throw new AssertionError("no row " + title);
    }

}
