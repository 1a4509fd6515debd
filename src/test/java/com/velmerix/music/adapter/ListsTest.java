/*
 * Tests three list adapters inside a real RecyclerView hosted by a ThemeActivity: the library's
 * SongAdapterNullSafe, the queue's NowPlayingAdapter and PlaylistAdapter. `list` attaches an
 * adapter and lays the list out at a fixed 1080 by 1920 size. `row` lays it out again before
 * fetching a holder, so data changes made since are bound before a row is read. The tests cover
 * search filtering with selection kept across it, drag and swipe through AdapterDragCallback with
 * the listener reports, and the playlist header when search is left.
 */
package com.velmerix.music.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmerix.music.R;
import com.velmerix.music.ThemeActivity;
import com.velmerix.music.database.entity.Playlist;
import com.velmerix.music.database.entity.Song;
import com.velmerix.music.widget.touch.AdapterDragCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The song list of the library and the now-playing queue, in a RecyclerView on real layouts. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * A fresh themed host is built for each test instance, giving the adapters a ThemeActivity
     * context.
     */
    private final ThemeActivity host = Robolectric.buildActivity(ThemeActivity.class).setup().get();

    private RecyclerView list(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(adapter);
        // Making the list the content view attaches it to a window, which rows need for clicks and
        // touch handling.
        host.setContentView(list);
        layout(list);
        return list;
    }

    /**
     * Exact specs give a fixed 1080 by 1920 size, enough room for every row in these tests to be
     * bound at once.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    private static View row(RecyclerView list, int position) {
        layout(list);
        // Returns a row's view by adapter position; a position that is not laid out gives a null
        // holder, and this throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.song_title)).getText().toString();
    }

    @Test
    public void songListFiltersOnASearchTermAndKeepsTheSelection() {
        SongAdapterNullSafe adapter = new SongAdapterNullSafe(host, true, 0xFF111111, 0xFF222222);
        RecyclerView list = list(adapter);
        adapter.setSongs(new ArrayList<>(Arrays.asList(
                new com.velmerix.music.model.Song("1", "Blue Moon", null, "First", "Ann"),
                new com.velmerix.music.model.Song("2", "Red River", null, "First", "Ann"),
                new com.velmerix.music.model.Song("3", "Blue Sky", null, "Second", "Bob"),
                new com.velmerix.music.model.Song("4", "Green", null, "Second", "Bob"))));

        // A long click on Blue Moon starts selection with that song selected.
        row(list, 0).performLongClick();
        // The two terms act as alternatives: Red River matches "riv" and Blue Sky matches "sky".
        // The results keep the original order, so Red River comes before Blue Sky.
        adapter.setSearchMode(true, "sky riv");
        assertEquals(2, adapter.getItemCount());
        assertEquals("Red River", title(row(list, 0)));
        assertEquals("Blue Sky", title(row(list, 1)));
        // In selection mode a plain click on the search result Blue Sky adds it to the selection.
        row(list, 1).performClick();
        adapter.setSearchMode(false, null);

        assertEquals(4, adapter.getItemCount());
        List<String> selected = new ArrayList<>();
        for (com.velmerix.music.model.Song song : adapter.getSelectedSongs()) selected.add(song.getTitle());
        // After leaving search the selection holds both songs in list order, including the one
        // picked while filtered.
        assertEquals(Arrays.asList("Blue Moon", "Blue Sky"), selected);
        // Row 2 is Blue Sky, shown in the selected colour passed to the constructor; row 1, Red
        // River, has colour 0.
        assertEquals(0xFF222222, ((ColorDrawable) row(list, 2).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) row(list, 1).getBackground()).getColor());
        // An empty search term filters nothing, so all four songs stay.
        adapter.setSearchMode(true, "");
        assertEquals(4, adapter.getItemCount());
    }

    @Test
    public void nowPlayingListMovesASongOnDragAndRemovesOneOnSwipe() {
        // A one-element array lets the lambda reach the ItemTouchHelper, which can only be built
        // after the adapter and its callback.
        ItemTouchHelper[] touch = new ItemTouchHelper[1];
        NowPlayingAdapter adapter = new NowPlayingAdapter(host, holder -> touch[0].startDrag(holder), true, 0xFF111111, 0xFF222222);
        AdapterDragCallback callback = new AdapterDragCallback(adapter);
        touch[0] = new ItemTouchHelper(callback);
        RecyclerView list = list(adapter);
        touch[0].attachToRecyclerView(list);
        List<Song> queue = new ArrayList<>();
        for (String title : new String[]{"One", "Two", "Three"}) {
            queue.add(new Song("1000000000" + (queue.size() + 1), title, null, "First", "Ann", "Ann"));
        }
        // The test sends notifyDataSetChanged itself before any layout.
        adapter.setSongs(queue, 0);
        adapter.notifyDataSetChanged();
        List<String> reports = new ArrayList<>();
        adapter.setActionListener(new NowPlayingAdapter.SongActionListener() {
            @Override
            public void onSongRemoved(Song song) {
                reports.add("removed " + song.getTitle());
            }

            @Override
            public void onSongMoved(String songId, int position) {
                reports.add("moved " + songId + " to " + position);
            }
        });

        View first = row(list, 0);
        // A touch down on the drag handle goes through the adapter's handle listener, ahead of the
        // move driven through the callback below.
        first.findViewById(R.id.drag_handle).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Moving position 0 onto position 1 swaps One and Two; clearView then ends the drag.
        callback.onMove(list, list.getChildViewHolder(first), list.findViewHolderForAdapterPosition(1));
        callback.clearView(list, list.getChildViewHolder(first));
        // A new layout rebinds the holders to the new order, so position 2 is Three when it is
        // swiped.
        row(list, 0);
        callback.onSwiped(list.findViewHolderForAdapterPosition(2), ItemTouchHelper.END);

        List<String> titles = new ArrayList<>();
        for (Song song : adapter.getSongs()) titles.add(song.getTitle());
        assertEquals(Arrays.asList("Two", "One"), titles);
        assertEquals(Arrays.asList("moved 1 to 1", "removed Three"), reports);
        assertEquals(2, adapter.getItemCount());

        // With the filter "one" only One is visible, at position 0. Swiping it removes it from the
        // full queue, leaving Two, while the filtered count drops to 0.
        adapter.setFilter(true, "one");
        callback.onSwiped(list.getChildViewHolder(row(list, 0)), ItemTouchHelper.END);
        titles.clear();
        for (Song song : adapter.getSongs()) titles.add(song.getTitle());
        assertEquals(Arrays.asList("Two"), titles);
        assertEquals("removed One", reports.get(2));
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void playlistSearchFollowsAChangedListAndLeavingAnEmptySearchShowsTheHeaderAgain() {
        // Works through PlaylistAdapter's search mode, where its extra first row is left out.
        PlaylistAdapter adapter = new PlaylistAdapter(host, true);
        RecyclerView list = list(adapter);
        adapter.setPlaylists(Arrays.asList(new Playlist("Mix"), new Playlist("Road")));
        layout(list);
        // Entering search with an empty term; the playlists are then replaced while search is
        // still on.
        adapter.updateFilter(true, "");
        layout(list);
        adapter.setPlaylists(Arrays.asList(new Playlist("Road"), new Playlist("Gym")));
        // In search the positions hold playlists only, so the new list puts Gym at position 1.
        assertEquals("Gym", ((TextView) row(list, 1).findViewById(R.id.playlist_title)).getText().toString());
        adapter.updateFilter(false, null);
        // Leaving search brings back the header row, so two playlists give 3 items; the header has
        // recently_added and Road moves to position 1.
        assertEquals(3, adapter.getItemCount());
        assertNotNull(row(list, 0).findViewById(R.id.recently_added));
        assertEquals("Road", ((TextView) row(list, 1).findViewById(R.id.playlist_title)).getText().toString());
    }
}
