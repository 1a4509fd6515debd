/*
 * Lists the user's playlists in a RecyclerView, fed by LiveData from PlaylistRepository and sorted
 * case-insensitively by title. onActivityCreated builds the list and adapter first, then creates
 * the repository and starts observing, so the adapter exists before the first update arrives. Each
 * update goes to both the adapter and the host GlassActivity. Tapping a playlist opens
 * PlaylistActivity, the more button opens an options sheet for play, play next, queue or delete,
 * and the fixed entries open their own screens. The casts require the host to be a ThemeActivity
 * and GlassActivity, and a PlayerActivity whenever the glass theme is on.
 */
package com.velmerix.music.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmerix.music.FavoritesActivity;
import com.velmerix.music.GlassActivity;
import com.velmerix.music.LastPlayedActivity;
import com.velmerix.music.PlayerActivity;
import com.velmerix.music.PlaylistActivity;
import com.velmerix.music.R;
import com.velmerix.music.RecentlyAddedActivity;
import com.velmerix.music.ThemeActivity;
import com.velmerix.music.adapter.PlaylistAdapter;
import com.velmerix.music.database.PlaylistRepository;
import com.velmerix.music.database.entity.Playlist;
import com.velmerix.music.dialog.DeletePlaylistDialog;
import com.velmerix.music.dialog.OptionsBottomSheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlaylistsFragment extends Fragment {
    private RecyclerView playlistsList;
    private PlaylistAdapter adapter;
    private PlaylistRepository repository;
    private LiveData<List<Playlist>> playlistsLiveData;

    /**
     * Replaced by each list the LiveData delivers, then sorted in place.
     */
    private List<Playlist> playlists = new ArrayList<>();
    /**
     * Holds only the most recently opened sheet, which onPause dismisses.
     */
    private OptionsBottomSheet optionsSheet;

    /**
     * Applied only when positive and only during setupRecyclerView, so a change made later does
     * not reach the list.
     */
    private int bottomPadding = 0;

    private void setupRecyclerView() {
        playlistsList = getView().findViewById(R.id.playlists_list);
        if (bottomPadding > 0) {
            playlistsList.setPadding(0, 0, 0, bottomPadding);
        }
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        playlistsList.setHasFixedSize(true);
        playlistsList.setLayoutManager(layoutManager);
        ThemeActivity activity = ((ThemeActivity)getActivity());
        // The adapter receives the inverse of the glass theme flag.
        adapter = new PlaylistAdapter(activity, !activity.isGlassTheme());
        playlistsList.setAdapter(adapter);

        adapter.setPlaylistListener(new PlaylistAdapter.PlaylistItemListener() {
            @Override
            public void onPlaylistClick(Playlist playlist) {
                Intent intent = new Intent(getActivity(), PlaylistActivity.class);
                intent.putExtra("playlistId", playlist.getId());
                intent.putExtra("playlistTitle", playlist.getTitle());
                startActivity(intent);
            }

            @Override
            public void onMoreClick(final Playlist playlist) {
                // A new sheet is built on every tap and overwrites the field, so only the latest
                // one can be dismissed in onPause.
                optionsSheet = new OptionsBottomSheet();
                Bundle args = new Bundle();
                GlassActivity activity = (GlassActivity) getActivity();
                args.putBoolean("glass_enabled", activity.isGlassTheme());
                if (activity.isGlassTheme()) {
                    // Only the glass theme passes a colour, read from the host cast to
                    // PlayerActivity.
                    args.putInt("color", ((PlayerActivity)getActivity()).getCurrentColor());
                }
                args.putInt("purpose", 4);
                args.putParcelable("item", playlist);
                optionsSheet.setArguments(args);
                optionsSheet.setListener(new OptionsBottomSheet.OptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int id, Object item) {
                        // The sheet hands back the item it was given, so item is the Playlist
                        // placed under "item" above.
                        switch (id) {
                            case R.id.option_play:
                                PlaylistRepository.playPlaylist(getActivity(), ((Playlist) item).getId());
                                break;
                            case R.id.option_play_next:
                                // The repository's play-next and queue methods take lists of ids,
                                // so the single id is wrapped in a one-element list.
                                List<Integer> ids = new ArrayList<>();
                                ids.add(((Playlist) item).getId());
                                PlaylistRepository.addPlaylistsNext(getActivity(), ids);
                                break;
                            case R.id.option_add_to_queue:
                                List<Integer> ids1 = new ArrayList<>();
                                ids1.add(((Playlist) item).getId());
                                PlaylistRepository.queuePlaylists(getActivity(), ids1);
                                break;
                            case R.id.option_delete:
                                // Delete does not remove anything here; it opens
                                // DeletePlaylistDialog with the same argument keys the options
                                // sheet got.
                                DeletePlaylistDialog deleteDialog = new DeletePlaylistDialog();
                                Bundle args = new Bundle();
                                GlassActivity activity = (GlassActivity) getActivity();
                                args.putBoolean("glass_enabled", activity.isGlassTheme());
                                if (activity.isGlassTheme()) {
                                    activity.getPlayerService();
                                    args.putInt("color", ((PlayerActivity)getActivity()).getCurrentColor());
                                }
                                args.putInt("purpose", 4);
                                args.putParcelable("item", (Playlist) item);
                                deleteDialog.setArguments(args);
                                deleteDialog.show(getActivity().getSupportFragmentManager(), "delete_dialog");

                                break;
                            default:
                                break;
                        }
                    }
                });
                optionsSheet.show(getActivity().getSupportFragmentManager(), "modal_bottom_sheet");
            }

            @Override
            public void onRecentlyAddedClick() {
                Intent intent = new Intent(getActivity(), RecentlyAddedActivity.class);
                if (((GlassActivity)getActivity()).isGlassTheme()) {
                    intent.putExtra("color", ((PlayerActivity)getActivity()).getCurrentColor());
                }
                startActivity(intent);
            }

            @Override
            public void onLastPlayedClick() {
                Intent intent = new Intent(getActivity(), LastPlayedActivity.class);
                if (((GlassActivity)getActivity()).isGlassTheme()) {
                    intent.putExtra("color", ((PlayerActivity)getActivity()).getCurrentColor());
                }
                startActivity(intent);
            }

            @Override
            public void onFavoritesClick() {
                Intent intent = new Intent(getActivity(), FavoritesActivity.class);
                if (((GlassActivity)getActivity()).isGlassTheme()) {
                    intent.putExtra("color", ((PlayerActivity)getActivity()).getCurrentColor());
                }
                startActivity(intent);
            }
        });
    }

    /**
     * Forwards the filter to the adapter, which exists only after onActivityCreated; an earlier
     * call throws NullPointerException.
     */
    public void updateItem(boolean updateText, String text) {
        adapter.updateFilter(updateText, text);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupRecyclerView();
        // Created after setupRecyclerView and before observePlaylists, which dereferences
        // repository.
        repository = new PlaylistRepository(getActivity().getApplication());
        observePlaylists();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playlists, container, false);
    }

    @Override
    public void onPause() {
        // The sheet is dismissed when the fragment pauses; the field is not cleared afterwards.
        if (optionsSheet != null) {
            optionsSheet.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void observePlaylists() {
        // Removing earlier observers lets this public method be called again without stacking
        // duplicate callbacks on the same data.
        if (playlistsLiveData != null) {
            playlistsLiveData.removeObservers(this);
        }
        playlistsLiveData = repository.getPlaylists();
        // The fragment is the lifecycle owner, so updates arrive only while it is started and the
        // observer is removed when it is destroyed.
        playlistsLiveData.observe(this, new Observer<List<Playlist>>() {
            @Override
            public void onChanged(List<Playlist> list) {
                updatePlaylists(list);
            }

            public void updatePlaylists(List<Playlist> list) {
                playlists = list;
                // Compares lowercased titles, so "Alpha" sorts before "beta" even though uppercase
                // letters come first in plain String order; every title must be non-null because
                // toLowerCase is called on it.
                Collections.sort(playlists, new Comparator<Playlist>() {
                    public int compareTitles(Playlist a, Playlist b)
                    {
                        return a.getTitle().toLowerCase().compareTo(b.getTitle().toLowerCase());
                    }

                    @Override
                    public int compare(Playlist a, Playlist b)
                    {
                        return compareTitles(a, b);
                    }
                });
                // The same sorted list object goes to both the adapter and the host activity.
                adapter.setPlaylists(playlists);
                ((GlassActivity)getActivity()).setPlaylists(playlists);
            }
        });
    }
}
