/*
 * Feeds a RecyclerView for one artist's page: an artist header with counts and a shuffle button,
 * an Albums section of album cards, a Songs section header, then one row per song. While
 * filtering, the list becomes only the songs in filteredSongs, which filterSongs rebuilds from
 * songs whenever the query or the song list changes. getItemViewType, getItemId, onBindViewHolder
 * and the click handlers all use the same fixed position offsets, so a change to the layout must
 * be made in all of them together. Album and song art load through Glide into hand-written targets
 * that report fixed sizes. Long-pressing a song starts a selection mode held in selectionMode and
 * selectedSongIds, which is reported to SelectionListener and drawn as row background colors next
 * to the playing-song highlight.
 */
package com.velmerix.music.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.velmerix.music.ArtistActivity;
import com.velmerix.music.R;
import com.velmerix.music.artwork.ColorPalette;
import com.velmerix.music.model.Song;
import com.velmerix.music.model.Track;
import com.velmerix.music.util.UiUtils;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ArtistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Base content URI for song art; onBindViewHolder appends each song's numeric album id to it.
     */
    public static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
    private String artistName = "";
    private String albumCountText = "";
    private String songCountText = "";
    /**
     * When true, every position is a song from filteredSongs and the headers and albums are not
     * part of the list.
     */
    private boolean filtering;
    private ArrayList<Song> songs = new ArrayList<>();
    private ArrayList<Song> filteredSongs = new ArrayList<>();
    private ArrayList<Track> albums = new ArrayList<>();
    private boolean selectionMode = false;
    /**
     * Used as a set of selected song ids; the values are always the empty string and only the keys
     * are read.
     */
    private Map<String, String> selectedSongIds = new HashMap<>();
    private Context context;
    private ColorPalette colorCache = new ColorPalette();
    private boolean colorFromArt;
    private String searchQuery;
    private AlbumActionListener albumListener;
    private SongActionListener songListener;
    private SelectionListener selectionListener;
    private int songArtSize;
    private int defaultArtColor;
    private int albumArtSize;
    private Drawable unknownAlbumArt;
    private Drawable unknownSongArt;
    /**
     * Compared with equals on every song bind, so it must not be set to null.
     */
    private String playingSongId = "";
    private Drawable playingForeground;
    private int playingColor;
    private int selectedColor;
    private int cornerRadius;
    private int headerColor = 0xFF222222;

    /**
     * The context must be an ArtistActivity, because it is cast to one to read the display width.
     */
    public ArtistAdapter(Context context, int padding, boolean colorFromArt, int playingColor, int selectedColor) {
        this.context = context;
        this.colorFromArt = colorFromArt;
        songArtSize = context.getResources().getDimensionPixelSize(R.dimen.song_item_album_art_width);
        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.four_dp);
        unknownSongArt = context.getDrawable(R.drawable.album_art_unknown_song_item);
        // On API levels above LOLLIPOP_MR1 the plain unknown-album drawable is used, otherwise the
        // v21 variant.
        unknownAlbumArt = context.getDrawable(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ? R.drawable.album_art_unknown_album_item : R.drawable.album_art_unknown_album_item_v21);
        this.playingColor = playingColor;
        this.selectedColor = selectedColor;
        playingForeground = context.getDrawable(R.drawable.playing_item_album_art_foreground);
        DisplayMetrics metrics = new DisplayMetrics();
        ((ArtistActivity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Album art is decoded at half the width left after subtracting the padding on both sides
        // and half a padding more; for a 1080 px wide display and padding 32 that is (1080 - 64 -
        // 16) / 2 = 500 px square.
        albumArtSize = (metrics.widthPixels - padding * 2 - (padding / 2)) / 2;
        // defaultArtColor is only read when colorFromArt is false, so it is only loaded in that
        // case.
        if (!this.colorFromArt) {
            defaultArtColor = context.getResources().getColor(R.color.defaultAlbumArtBackgroundGlass);
        }
    }

    public class SectionHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView sectionNameView;

        public SectionHeaderViewHolder(View itemView) {
            super(itemView);
            sectionNameView = itemView.findViewById(R.id.section_name);
        }
    }

    /**
     * Bound only at position 0 while not filtering; the shuffle button's background takes
     * headerColor on each bind.
     */
    public class ArtistHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView artistTitleView;
        TextView albumsCountView;
        TextView songsCountView;
        MaterialButton shuffleAllButton;

        public ArtistHeaderViewHolder(View itemView) {
            super(itemView);
            artistTitleView = itemView.findViewById(R.id.artist_title);
            albumsCountView = itemView.findViewById(R.id.albums_count);
            songsCountView = itemView.findViewById(R.id.songs_count);
            shuffleAllButton = itemView.findViewById(R.id.shuffle_all);
            shuffleAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(songListener != null) {
                        songListener.onShuffleAllClick();
                    }
                }
            });
        }
    }

    /**
     * Shown only while not filtering, so its adapter position is always at least 2 when a click
     * arrives.
     */
    public class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageView moreButton;
        ImageView albumArtView;
        TextView titleView;
        TextView artistView;
        Request artRequest;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            albumArtView = itemView.findViewById(R.id.album_art);
            titleView = itemView.findViewById(R.id.album_title);
            artistView = itemView.findViewById(R.id.album_artist);
            moreButton = itemView.findViewById(R.id.more_button);
            // Clipping to an outline with cornerRadius rounds the image corners; the outline is
            // recomputed from the view's current size.
            albumArtView.setClipToOutline(true);
            albumArtView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            moreButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Album taps do nothing while songs are being selected.
            if(selectionMode) {
                return;
            }
            if(albumListener != null) {
                // NO_POSITION means the holder is being removed or rebound, so there is no album
                // to report.
                if(getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                // Albums start after the artist header and the Albums header, so position 2 is
                // albums index 0.
                Track album = albums.get(getAdapterPosition() - 2);
                if(v.getId() == R.id.more_button) {
                    albumListener.onAlbumMoreClick(album);
                }
                else {
                    albumListener.onAlbumClick(album);
                }
            }
        }


        @Override
        public boolean onLongClick(View v) {
            // Long clicks on albums are consumed without further action
            return true;
        }
    }

    /**
     * Handles taps, more-button taps and long presses on a song row, turning the adapter position
     * back into a song with the same offsets as onBindViewHolder.
     */
    public class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageView moreButton;
        ImageView albumArtView;
        TextView titleView;
        TextView artistView;
        Target<Drawable> artTarget;

        public SongViewHolder(View itemView) {
            super(itemView);
            albumArtView = itemView.findViewById(R.id.album_art);
            titleView = itemView.findViewById(R.id.song_title);
            artistView = itemView.findViewById(R.id.song_artist);
            moreButton = itemView.findViewById(R.id.more_button);
            albumArtView.setClipToOutline(true);
            albumArtView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            moreButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if(position == RecyclerView.NO_POSITION) {
                return;
            }
            if(selectionMode) {
                // Outside filtering the songs start after the two headers, the albums and the
                // Songs header; with 3 albums, position 6 maps to 6 - 2 - 3 - 1 = 0. While
                // filtering the position is the index into filteredSongs directly.
                Song song = (filtering ? filteredSongs : songs).get(filtering ? position : position - 2 - albums.size() - 1);
                String id = song.getId();
                // A tap in selection mode toggles the song in or out of the selection.
                if(selectedSongIds.containsKey(id)) {
                    selectedSongIds.remove(id);
                }
                else {
                    selectedSongIds.put(id, "");
                }
                // Redraws every row so the selected background color follows the new selection.
                notifyDataSetChanged();
            }
            else {
                if(songListener != null) {
                    Song song = (filtering ? filteredSongs : songs).get(filtering ? position : position - 2 - albums.size() - 1);
                    if(v.getId() == R.id.more_button) {
                        songListener.onSongMoreClick(song);
                    }
                    else {
                        songListener.onSongClick(song);
                    }
                }
            }
        }


        @Override
        public boolean onLongClick(View v) {
            if(getAdapterPosition() == RecyclerView.NO_POSITION) {
                return true;
            }
            // The listener hears onSelectionStarted only on the change from normal mode into
            // selection mode, not for later long presses.
            if(!selectionMode) {
                if(selectionListener != null) {
                    selectionListener.onSelectionStarted();
                }
            }
            selectionMode = true;
            Song song = (filtering ? filteredSongs : songs).get(filtering ? getAdapterPosition() : getAdapterPosition() - 2 - albums.size() - 1);
            // A long press always adds the song, even if it is already selected; it never removes
            // it.
            selectedSongIds.put(song.getId(), "");
            notifyDataSetChanged();
            // Returning true consumes the long press so the normal click is not also delivered.
            return true;
        }
    }

    public void setAlbumListener(AlbumActionListener albumListener) {
        this.albumListener = albumListener;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setSongListener(SongActionListener songListener) {
        this.songListener = songListener;
    }

    /**
     * Rebinds every row so the old playing row loses its highlight and the new one gains it.
     */
    public void setPlayingSongId(String playingSongId) {
        this.playingSongId = playingSongId;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_artist_details, parent, false);
                return new ArtistHeaderViewHolder(view);
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_section_name, parent, false);
                return new SectionHeaderViewHolder(view);
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_album, parent, false);
                return new AlbumViewHolder(view);
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false);
                return new SongViewHolder(view);
        }
        return null;
    }

    public void setArtistDetails(String name, String albumCountText, String songCountText) {
        this.artistName = name;
        this.albumCountText = albumCountText;
        this.songCountText = songCountText;
        notifyDataSetChanged();
    }

    /**
     * searchQuery must not be null when filtering is true, since it is lowercased at once. Turning
     * filtering off empties filteredSongs and restores the full layout.
     */
    public void setFiltering(boolean filtering, String searchQuery) {
        this.filtering = filtering;
        if (this.filtering) {
            this.searchQuery = searchQuery.toLowerCase();
            filterSongs();
            return;
        }
        this.searchQuery = "";
        filteredSongs.clear();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds filteredSongs from songs in their original order and then rebinds the list; each
     * song is added at most once.
     */
    private void filterSongs() {
        filteredSongs.clear();
        String query = searchQuery.toLowerCase();
        // An empty query keeps every song.
        if (searchQuery.length() == 0) {
            filteredSongs.addAll(songs);
        } else if (searchQuery.length() == 1) {
            for (Song song : songs) {
                if (song.getTitle().toLowerCase().charAt(0) == query.charAt(0)) {
                    filteredSongs.add(song);
                }
            }
        } else {
            // A song matches when any title word starts with any query word
            ArrayList<String> queryTokens = UiUtils.tokenize(query);
            boolean match;
            for (Song song : songs) {
                match = false;
                for (String token : UiUtils.tokenize(song.getTitle().toLowerCase())) {
                    for (String queryToken : queryTokens) {
                        if (token.startsWith(queryToken)) {
                            filteredSongs.add(song);
                            // The match flag carries the inner break out to the title-token loop,
                            // so a song whose title has several matching words is not added again.
                            match = true;
                            break;
                        }
                    }
                    if (match) {
                        break;
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setHeaderColor(int color) {
        this.headerColor = color;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        if (!filtering) {
            if (position == 0) {
                ArtistHeaderViewHolder headerHolder = (ArtistHeaderViewHolder) holder;
                headerHolder.artistTitleView.setText(artistName);
                headerHolder.albumsCountView.setText(albumCountText);
                headerHolder.songsCountView.setText(songCountText);
                headerHolder.shuffleAllButton.setBackgroundColor(headerColor);
                return;
            }
            if (position == 1) {
                SectionHeaderViewHolder headerVH = (SectionHeaderViewHolder) holder;
                headerVH.sectionNameView.setText(R.string.albums);
                return;
            }
            if (position < 2 + albums.size()) {
                final AlbumViewHolder albumHolder = (AlbumViewHolder) holder;
                final Track album = albums.get(position - 2);
                // An album id that is not a decimal integer string falls back to the position.
                albumHolder.albumArtView.setBackgroundColor(colorFromArt ? colorCache.colorAt(album.getId(), position) : defaultArtColor);
                // The art is loaded from the album's file path as a file: URI.
                Glide.with(context).load("file:" + album.getAlbumArtPath()).into(new Target<Drawable>() {
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        albumHolder.albumArtView.setImageDrawable(unknownAlbumArt);
                    }

                    @Override
                    public void onLoadStarted(@Nullable Drawable placeholder) {

                    }

                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        albumHolder.albumArtView.setImageDrawable(resource);
                    }

                    @Override
                    public void getSize(@NonNull SizeReadyCallback cb) {
                        // Reports a fixed square size so Glide decodes at albumArtSize without
                        // waiting for the view to be measured.
                        cb.onSizeReady(albumArtSize, albumArtSize);
                    }

                    @Override
                    public void removeCallback(@NonNull SizeReadyCallback cb) {

                    }

                    @Override
                    public void setRequest(@Nullable Request request) {
                        // The request is kept on the holder instead of in this short-lived target,
                        // so the target built for the next bind returns the earlier request and
                        // Glide can clear it before starting the new load.
                        albumHolder.artRequest = request;
                    }

                    @Override
                    public Request getRequest() {
                        return albumHolder.artRequest;
                    }

                    @Override
                    public void onDestroy() {

                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onStop() {

                    }
                });
                albumHolder.titleView.setText(album.getTitle());
                albumHolder.artistView.setText(album.getArtist());
                // Tags the card view as an album row, matching the view type 2 from
                // getItemViewType.
                albumHolder.itemView.setTag(R.id.KEY_VIEW_TYPE, 2);
                return;
            }
            if (position == 2 + albums.size()) {
                SectionHeaderViewHolder headerVH = (SectionHeaderViewHolder) holder;
                headerVH.sectionNameView.setText(R.string.songs);
                return;
            }
        }
        // Turns the adapter position into an index into the visible song list, using the same
        // offsets as the click handlers.
        position = (filtering ? position : position - 2 - albums.size() - 1);
        final SongViewHolder songViewHolder = (SongViewHolder) holder;
        final Song song = (filtering ? filteredSongs : songs).get(position);
        holder.itemView.setTag(R.id.KEY_ID, song.getId());
        songViewHolder.titleView.setText(song.getTitle());
        songViewHolder.artistView.setText(song.getArtist());
        // KEY_SONG_ID holds the song this view showed last; when a reused view switches to another
        // song, the old art is swapped for the unknown-song drawable so it does not show while the
        // new art loads.
        String prevSongId = (String) holder.itemView.getTag(R.id.KEY_SONG_ID);
        if (prevSongId != null && !prevSongId.equals(song.getId())) {
            songViewHolder.albumArtView.setImageDrawable(unknownSongArt);
        }
        // Cancels the art load from this holder's previous bind so it cannot land in the row after
        // it has been rebound.
        if (songViewHolder.artTarget != null) {
            Glide.with(context).clear(songViewHolder.artTarget);
        }
        // The playing song shows playingForeground in place of its art and starts no art load. In
        // selection mode a selected playing row uses selectedColor instead of playingColor.
        if (playingSongId.equals(song.getId())) {
            if (selectionMode) {
                holder.itemView.setBackgroundColor(selectedSongIds.containsKey(song.getId()) ? selectedColor : playingColor);
                // The more button is hidden but keeps its space during selection mode, so row
                // layouts do not shift.
                songViewHolder.moreButton.setVisibility(View.INVISIBLE);
            } else {
                holder.itemView.setBackgroundColor(playingColor);
                songViewHolder.moreButton.setVisibility(View.VISIBLE);
            }
            songViewHolder.albumArtView.setImageDrawable(playingForeground);
        } else {
            if (selectionMode) {
                // A background of 0 is fully transparent, so unselected and non-playing rows show
                // no highlight.
                holder.itemView.setBackgroundColor(selectedSongIds.containsKey(song.getId()) ? selectedColor : 0);
                songViewHolder.moreButton.setVisibility(View.INVISIBLE);
            } else {
                holder.itemView.setBackgroundColor(0);
                songViewHolder.moreButton.setVisibility(View.VISIBLE);
            }
            songViewHolder.albumArtView.setBackgroundColor(colorFromArt ? colorCache.colorAt(Integer.valueOf(song.getId())) : 0x20ffffff);
            // The value of getAlbumId() is parsed as a long and appended to ALBUM_ART_URI, so it
            // must be a numeric string.
            RequestBuilder<Drawable> builder = Glide.with(context).load(ContentUris.withAppendedId(ALBUM_ART_URI, Long.parseLong(song.getAlbumId())));
            // The returned target is kept on the holder so the next bind can clear this request.
            songViewHolder.artTarget = builder.into(new Target<Drawable>() {
                private Request request;

                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    songViewHolder.albumArtView.setImageDrawable(resource);
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    songViewHolder.albumArtView.setImageDrawable(unknownSongArt);
                }

                @Override
                public void onLoadStarted(@Nullable Drawable placeholder) {

                }

                @Override
                public void getSize(@NonNull SizeReadyCallback cb) {
                    // Decodes song art at the fixed songArtSize square.
                    cb.onSizeReady(songArtSize, songArtSize);
                }

                @Override
                public void removeCallback(@NonNull SizeReadyCallback cb) {

                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }

                @Override
                public void onStart() {

                }

                @Override
                public void onStop() {

                }

                @Override
                public void onDestroy() {

                }

                @Override
                public void setRequest(@Nullable Request request) {
                    this.request = request;
                }

                @Override
                public Request getRequest() {
                    return request;
                }
            });
        }
        // Recorded after binding so the next bind of this view can tell whether the song changed.
        holder.itemView.setTag(R.id.KEY_SONG_ID, song.getId());
    }

    @Override
    public int getItemCount() {
        // Outside filtering the count is two headers, the albums, the Songs header and the songs;
        // 3 albums and 5 songs give 2 + 5 + 1 + 3 = 11 rows.
        return filtering ? filteredSongs.size() : 2 + songs.size() + 1 + albums.size();
    }

    /**
     * Header rows get the fixed ids -1, -2 and -3; album and song ids are parsed with
     * Long.valueOf, so they must be decimal strings.
     */
    @Override
    public long getItemId(int position) {
        String id;
        if (filtering) {
            id = filteredSongs.get(position).getId();
        } else {
            if (position == 0) return -1;
            if (position == 1) return -2;
            if (position < 2 + albums.size()) {
                id = albums.get(position - 2).getId();
            } else {
                if (position == 2 + albums.size()) return -3;
                id = songs.get(position - 2 - albums.size() - 1).getId();
            }
        }
        return Long.valueOf(id);
    }

    // 0: artist header, 1: section header, 2: album, 3: song
    @Override
    public int getItemViewType(int position) {
        // While filtering there are no headers or albums, so every row is a song.
        if (filtering) {
            return 3;
        }
        if (position == 0) return 0;
        if (position == 1) return 1;
        if (position < 2 + albums.size()) return 2;
        // The first position after the albums is the Songs header, which reuses the section header
        // type.
        return (position == 2 + albums.size()) ? 1 : 3;
    }

    /**
     * Keeps the given list itself rather than a copy. While filtering, filteredSongs is rebuilt
     * from it.
     */
    public void setSongs(ArrayList<Song> songs) {
        this.songs = songs;
        if (filtering) filterSongs();
        else notifyDataSetChanged();
    }

    /**
     * Albums are never shown while filtering, so filteredSongs is not rebuilt here.
     */
    public void setAlbums(ArrayList<Track> albums) {
        this.albums = albums;
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Leaves selection mode and rebinds the rows before telling the listener, so the rows no
     * longer show selection colors when onSelectionCleared runs.
     */
    public void clearSelection() {
        selectionMode = false;
        selectedSongIds.clear();
        notifyDataSetChanged();
        if (selectionListener != null) {
            selectionListener.onSelectionCleared();
        }
    }

    /**
     * Walks the full song list rather than filteredSongs, so the result follows the order of songs
     * and also includes selected songs that the current filter hides.
     */
    public ArrayList<Song> getSelectedSongs() {
        ArrayList<Song> selectedSongs = new ArrayList<>();
        for (Song song : songs) {
            if (selectedSongIds.containsKey(song.getId())) {
                selectedSongs.add(song);
            }
        }
        return selectedSongs;
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public ArrayList<Track> getAlbums() {
        return albums;
    }

    /**
     * Returns the adapter's own list, not a copy; changes to it reach the adapter only after a
     * later notify or setSongs call.
     */
    public ArrayList<Song> getSongs() {
        return songs;
    }

    public boolean isFiltering() {
        return filtering;
    }

    /**
     * onSelectionStarted fires from the first long press that enters selection mode, and
     * onSelectionCleared fires from clearSelection.
     */
    public interface SelectionListener {
        void onSelectionStarted();

        void onSelectionCleared();
    }

    public interface AlbumActionListener {
        void onAlbumClick(Track album);

        void onAlbumMoreClick(Track album);
    }

    /**
     * onShuffleAllClick comes from the header's shuffle button; the song callbacks come from row
     * taps and the more button when not in selection mode.
     */
    public interface SongActionListener {
        void onSongClick(Song song);

        void onShuffleAllClick();

        void onSongMoreClick(Song song);
    }
}
