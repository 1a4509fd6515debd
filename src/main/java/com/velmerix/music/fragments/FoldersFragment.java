/*
 * Shows a list of folder items whose contents come from the host PlayerActivity. setupList builds
 * the RecyclerView and FolderAdapter and registers a queue listener that gives the adapter each
 * list the activity reports. Tapping a folder opens FolderActivity, and the overflow button opens
 * an options sheet whose choices queue, play or delete the folder by path through
 * PlaylistRepository or a delete dialog. setupList runs in onActivityCreated, so updateFilter and
 * both listeners depend on it having run.
 */
package com.velmerix.music.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmerix.music.FolderActivity;
import com.velmerix.music.GlassActivity;
import com.velmerix.music.PlayerActivity;
import com.velmerix.music.R;
import com.velmerix.music.ThemeActivity;
import com.velmerix.music.adapter.FolderAdapter;
import com.velmerix.music.database.PlaylistRepository;
import com.velmerix.music.dialog.DeletePlaylistDialog;
import com.velmerix.music.dialog.OptionsBottomSheet;
import com.velmerix.music.model.FileItem;

import java.util.ArrayList;

public class FoldersFragment extends androidx.fragment.app.Fragment {
    private RecyclerView foldersList;
    private FolderAdapter foldersAdapter;
    private OptionsBottomSheet bottomSheet;

    private ArrayList<FileItem> folders = new ArrayList<>();
    private Handler mHandler = new Handler();
    private boolean scheduled = false;
    private boolean visible = true;

    private int bottomPadding = 0;

    private RecyclerView.LayoutManager layoutManager;

    private void setupList() {
        foldersList = (RecyclerView) getView().findViewById(R.id.folders_list);
        if (bottomPadding > 0) {
            foldersList.setPadding(0, 0, 0, bottomPadding);
        }

        layoutManager = new LinearLayoutManager(getActivity());

        foldersList.setHasFixedSize(true);
        foldersList.setLayoutManager(layoutManager);

        ThemeActivity themeActivity = (ThemeActivity) getActivity();
        // The adapter receives the activity itself, and its second argument is true when the glass
        // theme is off.
        foldersAdapter = new FolderAdapter(themeActivity, !themeActivity.isGlassTheme());
        foldersAdapter.setHasStableIds(true);
        foldersList.setAdapter(foldersAdapter);
        foldersAdapter.setActionListener(new FolderAdapter.FolderActionListener() {
            @Override
            public void onFolderClicked(FileItem item) {
                Intent i = new Intent(getActivity(), FolderActivity.class);
                // The host is cast to PlayerActivity, so this fragment must live in one; the color
                // extra is added only under the glass theme.
                PlayerActivity activity = (PlayerActivity) getActivity();

                i.putExtra("folderTitle", item.getTitle());
                i.putExtra("folderPath", item.getPath());
                if (activity.isGlassTheme()) {
                    i.putExtra("color", activity.getCurrentColor());
                }
                startActivity(i);
            }

            @Override
            public void onFolderMoreClicked(FileItem item) {
                bottomSheet = new OptionsBottomSheet();
                Bundle args = new Bundle();
                GlassActivity activity = (GlassActivity) getActivity();

                args.putBoolean("glass_enabled", activity.isGlassTheme());
                if (activity.isGlassTheme()) {
                    args.putInt("color", ((PlayerActivity) getActivity()).getCurrentColor());
                }
                // Purpose 10 is the value passed for folder items, and the same value goes to the
                // delete dialog and to showAddToPlaylist.
                args.putInt("purpose", 10);
                args.putParcelable("item", item);
                bottomSheet.setArguments(args);
                bottomSheet.setListener(new OptionsBottomSheet.OptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int option, Object object) {
                        // The sheet hands back the item it was given as an Object, so it is cast
                        // back to FileItem; every repository call works from the folder path.
                        FileItem item = (FileItem) object;
                        switch (option) {
                            case R.id.option_add_to_queue:
                                PlaylistRepository.addFolderToQueue(getActivity(), item.getPath());
                                break;
                            case R.id.option_add_to_playlist:
                                GlassActivity activity = (GlassActivity) getActivity();
                                activity.showAddToPlaylist(10, item,
                                        ((PlayerActivity) getActivity()).getCurrentColor());
                                break;
                            case R.id.option_delete:
                                DeletePlaylistDialog deleteDialog = new DeletePlaylistDialog();
                                Bundle bundle = new Bundle();
                                GlassActivity activity2 = (GlassActivity) getActivity();
                                bundle.putBoolean("glass_enabled", activity2.isGlassTheme());
                                if (activity2.isGlassTheme()) {
                                    bundle.putInt("color", ((PlayerActivity) getActivity()).getCurrentColor());
                                }
                                bundle.putInt("purpose", 10);
                                bundle.putParcelable("item", item);
                                deleteDialog.setArguments(bundle);
                                deleteDialog.show(getActivity().getSupportFragmentManager(), "delete_dialog");
                                break;
                            case R.id.option_play:
                                PlaylistRepository.playFolder(getActivity(), item.getPath());
                                break;
                            case R.id.option_play_next:
                                PlaylistRepository.playFolderNext(getActivity(), item.getPath());
                                break;
                        }
                    }
                });
                bottomSheet.show(getActivity().getSupportFragmentManager(), "modal_bottom_sheet");
            }
        });

        PlayerActivity playerActivity = (PlayerActivity) getActivity();
        // Each time the activity reports a new queue, the whole list is handed to the adapter and
        // replaces what it showed.
        playerActivity.setQueueListener(new PlayerActivity.QueueListener() {
            @Override
            public void onQueueChanged(ArrayList<FileItem> queue) {
                foldersAdapter.setFolders(queue);
            }
        });
    }

    /**
     * foldersAdapter is created in setupList, so this must not be called before onActivityCreated.
     */
    public void updateFilter(boolean filter, String filterString) {
        foldersAdapter.setSearchState(filter, filterString);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is set up here because getView() returns the inflated layout only after
        // onCreateView.
        setupList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_folders, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (bottomSheet != null) {
            bottomSheet.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        visible = false;
    }

    @Override
    public void onStop() {
        visible = true;
        super.onStop();
    }
}
