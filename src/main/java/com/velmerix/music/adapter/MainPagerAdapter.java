/*
 * Supplies the six tabs of a ViewPager: getItem builds a new fragment for each position, and
 * instantiateItem keeps whichever instance the pager actually attaches, whether newly created or
 * restored. The forwarding methods (applyFilter, clearSelection, refreshSongs, updateSelection,
 * refreshArtists) route calls to those kept instances. Each field stays null until its position is
 * instantiated, so every forward checks for null first. Tab titles come from a string array
 * resource indexed by position. Saved pager state is produced only once every tab has been
 * instantiated.
 */
package com.velmerix.music.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Parcelable;
import android.view.ViewGroup;

import com.velmerix.music.R;
import com.velmerix.music.fragments.AlbumsFragment;
import com.velmerix.music.fragments.ArtistsFragment;
import com.velmerix.music.fragments.FoldersFragment;
import com.velmerix.music.fragments.GenresFragment;
import com.velmerix.music.fragments.PlaylistsFragment;
import com.velmerix.music.fragments.SongsFragment;

public class MainPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    /**
     * Loaded once from R.array.tab_titles; getPageTitle indexes it directly, so the array needs at
     * least six entries.
     */
    private final String[] tabTitles;
    /**
     * Each fragment field is assigned only in instantiateItem and keeps the type getItem returns
     * for the same index, for example index 3 holds a GenresFragment in playlistsFragment.
     */
    private SongsFragment songsFragment = null;
    private AlbumsFragment albumsFragment = null;
    private ArtistsFragment artistsFragment = null;
    private GenresFragment playlistsFragment = null;
    private FoldersFragment genresFragment = null;
    private PlaylistsFragment foldersFragment = null;
    private Handler mHandler = new Handler();

    public MainPagerAdapter(Context context, androidx.fragment.app.FragmentManager fragmentManager) {
        super(fragmentManager);
        tabTitles = context.getResources().getStringArray(R.array.tab_titles);
    }

    /**
     * Each fragment type exposes its own filter method, so the call is picked per tab. Nothing
     * happens if that tab's fragment is not yet instantiated or if tabNumber is outside 0 to 5.
     */
    public void applyFilter(boolean enable, String query, int tabNumber) {
        if (!hasFragment(tabNumber)) {
            return;
        }
        switch (tabNumber) {
            case 0:
                songsFragment.applyFilter(enable, query);
                break;
            case 1:
                albumsFragment.updateAdapterState(enable, query);
                break;
            case 2:
                artistsFragment.updateFilter(enable, query);
                break;
            case 3:
                playlistsFragment.updateFilter(enable, query);
                break;
            case 4:
                genresFragment.updateFilter(enable, query);
                break;
            case 5:
                foldersFragment.updateItem(enable, query);
                break;
        }
    }

    /**
     * Gives true only when the field for that index is non-null; any index outside 0 to 5 gives
     * false.
     */
    public boolean hasFragment(int tabNumber) {
        switch (tabNumber) {
            case 0:
                if (songsFragment != null) {
                    return true;
                }
                break;
            case 1:
                if (albumsFragment != null) {
                    return true;
                }
                break;
            case 2:
                if (artistsFragment != null) {
                    return true;
                }
                break;
            case 3:
                if (playlistsFragment != null) {
                    return true;
                }
                break;
            case 4:
                if (genresFragment != null) {
                    return true;
                }
                break;
            case 5:
                if (foldersFragment != null) {
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public int getCount() {
        return 6;
    }

    @Override
    public androidx.fragment.app.Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new SongsFragment();
            case 1:
                return new AlbumsFragment();
            case 2:
                return new ArtistsFragment();
            case 3:
                return new GenresFragment();
            case 4:
                return new FoldersFragment();
            case 5:
                return new PlaylistsFragment();
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        switch (position) {
            case 0:
                songsFragment = (SongsFragment) super.instantiateItem(container, position);
                return songsFragment;
            case 1:
                albumsFragment = (AlbumsFragment) super.instantiateItem(container, position);
                return albumsFragment;
            case 2:
                artistsFragment = (ArtistsFragment) super.instantiateItem(container, position);
                return artistsFragment;
            case 3:
                playlistsFragment = (GenresFragment) super.instantiateItem(container, position);
                return playlistsFragment;
            case 4:
                genresFragment = (FoldersFragment) super.instantiateItem(container, position);
                return genresFragment;
            case 5:
                foldersFragment = (PlaylistsFragment) super.instantiateItem(container, position);
                return foldersFragment;
        }
        return super.instantiateItem(container, position);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // Any exception thrown while restoring is swallowed, so the pager falls back to building
        // fresh fragments instead of crashing.
        try {
            super.restoreState(state, loader);
        } catch (Exception ignored) {
            // a state that fails to restore is ignored
        }
    }

    @Override
    public Parcelable saveState() {
        // Returns null, meaning no state is saved, unless all six fields are set, i.e. every tab
        // has been instantiated at least once.
        if (songsFragment != null &&
                albumsFragment != null &&
                artistsFragment != null &&
                playlistsFragment != null &&
                genresFragment != null &&
                foldersFragment != null) {
            return super.saveState();
        }
        return null;
    }

    /**
     * This method, refreshSongs and updateSelection all forward to the songs tab and do nothing
     * before that fragment exists.
     */
    public void clearSelection() {
        if (songsFragment != null)
            songsFragment.getAdapter().clearSelection();
    }

    public void refreshSongs() {
        if (songsFragment != null)
            songsFragment.openSelectionSheet();
    }

    public void updateSelection() {
        if (songsFragment != null)
            songsFragment.markQueueDirty();
    }

    /**
     * Same null-guarded forwarding for the artists tab.
     */
    public void refreshArtists() {
        if (artistsFragment != null)
            artistsFragment.reloadArtists();
    }
}
