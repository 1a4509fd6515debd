/*
 * Backs a RecyclerView list of playlists. When not filtering, position 0 is a header of three
 * shortcut buttons and playlists follow it. While filtering, only matching playlists are shown and
 * there is no header. The filtering flag decides, in every lookup and both click handlers, whether
 * a position indexes filteredPlaylists directly or playlists shifted by one. updateFilter and
 * setPlaylists rebuild filteredPlaylists through filterPlaylists, which ends in a full refresh,
 * and clicks go to the listener set by setPlaylistListener, if any.
 */
package com.velmerix.music.adapter;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.velmerix.music.R;
import com.velmerix.music.artwork.ColorPalette;
import com.velmerix.music.database.entity.Playlist;
import com.velmerix.music.util.UiUtils;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface PlaylistItemListener {
        void onRecentlyAddedClick();
        void onLastPlayedClick();
        void onFavoritesClick();
        void onPlaylistClick(Playlist playlist);
        void onMoreClick(Playlist playlist);
    }
    /**
     * These view type codes are returned by getItemViewType and switched on in onCreateViewHolder;
     * being final with constant initializers lets them serve as case labels.
     */
    private final int headerViewType = 0, itemViewType = 1;
    int selectedPosition = -1;
    /**
     * setPlaylists replaces this with the caller's list itself rather than a copy.
     */
    private List<Playlist> playlists = new ArrayList<>();

    /**
     * When colorByAlbum is set, colorAt maps each playlist id to its icon background.
     */
    private ColorPalette colorGenerator = new ColorPalette();
    private boolean colorByAlbum;
    private int cornerRadius;
    /**
     * Assigned only when colorByAlbum is false, which is the only case in which onBindViewHolder
     * reads it.
     */
    private int defaultArtColor;
    private Drawable defaultArtDrawable;
    private PlaylistItemListener playlistListener;

    /**
     * Rows shown while filtering; filterPlaylists rebuilds it from playlists on every pass.
     */
    private ArrayList<Playlist> filteredPlaylists = new ArrayList<>();

    private boolean filtering = false;

    /**
     * Null means no filter is held; updateFilter uses this to decide whether leaving filtering
     * needs a refresh.
     */
    private String filterQuery;

    public PlaylistAdapter(Context context, boolean dynamicColor) {
        colorByAlbum = dynamicColor;
        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.four_dp);
        if (!colorByAlbum) {
            defaultArtColor = context.getResources().getColor(R.color.defaultAlbumArtBackgroundGlass);
        }
        defaultArtDrawable = context.getResources().getDrawable(R.drawable.playlist_icon_inline_artwork);
    }

    /**
     * An empty query keeps every playlist. A one-character query keeps titles whose lowered first
     * character equals it. A longer query keeps a playlist if any tokenized title term starts with
     * any tokenized query term: if the query yields ["ro", "mi"], then "road trip" matches on
     * "road".
     */
    private void filterPlaylists() {
        filteredPlaylists.clear();
        String lowered = filterQuery.toLowerCase();

        if (filterQuery.length() == 0) {
            filteredPlaylists.addAll(playlists);
        } else if (filterQuery.length() == 1) {
            for (Playlist playlist : playlists) {
                char initial = playlist.getTitle().toLowerCase().charAt(0);
                if (initial == lowered.charAt(0)) {
                    filteredPlaylists.add(playlist);
                }
            }
        } else { // filterQuery.length() > 1
            ArrayList<String> queryTerms = UiUtils.tokenize(lowered);
            for (Playlist playlist : playlists) {
                ArrayList<String> titleTerms = UiUtils.tokenize(playlist.getTitle().toLowerCase());
                // search
                loop: for (String titleTerm : titleTerms) {
                    for (String queryTerm : queryTerms) {
                        if (titleTerm.startsWith(queryTerm)) {
                            // found
                            filteredPlaylists.add(playlist);
                            break loop;
                        }
                    }
                }
            }
        }
        // A full refresh is needed because both the row count and the positions may change.
        notifyDataSetChanged();
    }

    public void setPlaylistListener(PlaylistItemListener listener) {
        playlistListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The header type arises only at position 0 outside filtering, so at most one header
        // holder is bound at a time.
        switch (viewType) {
            case headerViewType: return new HeaderViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header_playlists_fragment, parent, false));
            case itemViewType: return new PlaylistViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_playlist, parent, false));
            default: return null;
        }
    }

    /**
     * Leaving filtering refreshes whenever a query was held, even an empty one, since the header
     * comes back. An unchanged query returns early to skip a rebuild and a full refresh. While
     * filtering, query must be non-null.
     */
    public void updateFilter(boolean filtering, String query) {
        this.filtering = filtering;
        if (!this.filtering) {
            if (filterQuery != null) {
                filterQuery = null;
                filteredPlaylists.clear();
                notifyDataSetChanged();
            }
            return;
        }
        // Lowercasing before the comparison makes queries that differ only in case count as
        // unchanged.
        query = query.toLowerCase();
        if (filterQuery != null && filterQuery.equals(query.toLowerCase())) {
            return;
        }
        filterQuery = query;
        filterPlaylists();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Header rows need no binding, because their buttons are wired once in HeaderViewHolder.
        if (holder.getItemViewType() == itemViewType) {
            PlaylistViewHolder playlistHolder = (PlaylistViewHolder) holder;
            // Outside filtering, row 0 is the header, so position 1 maps to playlists index 0.
            Playlist playlist = (filtering ? filteredPlaylists.get(position) : playlists.get(position - 1));
            playlistHolder.title.setText(playlist.getTitle());
            if (colorByAlbum) {
                // The same playlist id always gets the same color, so a playlist keeps its color
                // across rebinds and filtering.
                playlistHolder.playlistIcon.setBackgroundColor(colorGenerator.colorAt(playlist.getId()));
            } else {
                playlistHolder.playlistIcon.setBackgroundColor(defaultArtColor);
            }

            // set letter
            playlistHolder.playlistIcon.setImageDrawable(
                    TextDrawable.builder().beginConfig().bold()
                            .endConfig().buildRect(String.valueOf(playlist.getTitle().charAt(0)), 0));

            playlistHolder.itemView.setTag(R.id.KEY_ID, playlist.getId());
            playlistHolder.moreButton.setVisibility(View.VISIBLE);
        }
    }

    public class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView playlistIcon;
        TextView title;
        ImageView moreButton;

        public PlaylistViewHolder(View root) {
            super(root);
            playlistIcon = root.findViewById(R.id.playlist_icon);
            title = root.findViewById(R.id.playlist_title);
            moreButton = root.findViewById(R.id.more_button);
            // The icon is clipped to a rounded rectangle of cornerRadius, which is recomputed from
            // the view's current size on each outline request.
            playlistIcon.setClipToOutline(true);
            playlistIcon.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });
            // The row and its more button share onClick, which tells them apart by view id.
            root.setOnClickListener(this);
            moreButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (playlistListener != null) {
                // NO_POSITION means the holder no longer maps to a row, for example during a
                // pending removal; returning here avoids indexing the lists with it.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                Playlist currentPlaylist = (filtering ? filteredPlaylists.get(getAdapterPosition()) :
                        playlists.get(getAdapterPosition() - 1));
                if (v.getId() == R.id.more_button) {
                    playlistListener.onMoreClick(currentPlaylist);
                } else {
                    playlistListener.onPlaylistClick(currentPlaylist);
                }
            }
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        MaterialButton recentlyAddedButton, lastPlayedButton, favoritesButton;

        public HeaderViewHolder(View root) {
            super(root);
            recentlyAddedButton = root.findViewById(R.id.recently_added);
            lastPlayedButton = root.findViewById(R.id.last_played);
            favoritesButton = root.findViewById(R.id.favorites);
            recentlyAddedButton.setOnClickListener(this);
            lastPlayedButton.setOnClickListener(this);
            favoritesButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (playlistListener != null) {
                // Each button id dispatches to its own callback; any other id does nothing.
                switch (v.getId()) {
                    case R.id.recently_added:
                        playlistListener.onRecentlyAddedClick();
                        break;
                    case R.id.last_played:
                        playlistListener.onLastPlayedClick();
                        break;
                    case R.id.favorites:
                        playlistListener.onFavoritesClick();
                        break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra one outside filtering is the header; a filter with no matches yields zero
        // rows.
        return (filtering ? filteredPlaylists.size() : playlists.size() + 1);
    }

    @Override
    public long getItemId(int position) {
        // The header row gets id -1, and playlist rows use the playlist's own id.
        return (filtering ? filteredPlaylists.get(position).getId() :
                (position == 0 ? -1 : playlists.get(position - 1).getId()));
    }

    @Override
    public int getItemViewType(int position) {
        if (filtering) {
            return itemViewType;
        }
        return (position == 0 ? headerViewType : itemViewType);
    }

    /**
     * While filtering, the new list is filtered at once against the held query, so the visible
     * rows follow the new data.
     */
    public void setPlaylists(List<Playlist> playlists) {
        this.playlists = playlists;
        if (filtering) filterPlaylists();
        else notifyDataSetChanged();
    }
}
