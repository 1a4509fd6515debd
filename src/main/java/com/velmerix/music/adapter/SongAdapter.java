/*
 * Shows an album's songs under a header row that holds the title, artist, song info and a shuffle
 * button, and loads each song's album art from the media store through Glide. Without a filter,
 * position 0 is the header and position n is songs[n - 1]. With a filter the header is dropped and
 * positions index filteredSongs directly; every lookup, count, id and view type follows this rule.
 * A long press enters selection mode, in which taps toggle songs in selectedSongs instead of
 * calling the SongActionListener, until clearSelection ends it. The row whose id equals
 * playingSongId is highlighted and shows an overlay instead of its art.
 */
package com.velmerix.music.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.Request;
import com.velmerix.music.R;
import com.velmerix.music.artwork.ColorPalette;
import com.velmerix.music.model.Song;
import com.velmerix.music.util.UiUtils;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    private SongActionListener actionListener;
    private SelectionListener selectionListener;
    private Context context;
    private String albumTitle = "",
            albumArtist = "",
            songsInfo = "";

    /**
     * Only trackNumberMode changes how rows look, by putting the track number before the artist
     * line.
     */
    private int sortMode = 0;
    private static final int trackNumberMode = 1;
    private boolean useAlbumColors;

    private ArrayList<Song> songs = new ArrayList<>();
    private ArrayList<Song> filteredSongs = new ArrayList<>();
    private boolean isFiltering = false;
    private boolean isSelectionMode = false;
    /**
     * Used as a set of selected song ids; the values are never read.
     */
    private Map<String, String> selectedSongs = new HashMap<>();

    private ColorPalette colorCache = new ColorPalette();

    /**
     * View type 0 is the header and 1 is a song row; getItemViewType chooses between them by
     * position and filter state.
     */
    private final int HEADER_VIEW_TYPE = 0;
    private final int SONG_VIEW_TYPE = 1;

    private String playingSongId = "";
    private int headerColor = 0xFF222222;
    private String query;

    private int cornerRadius;
    private Drawable placeholderArt, playingOverlay;
    private int albumArtSize;

    private int playingColor, checkedColor, defaultBackgroundColor;

    /**
     * Refreshes every row, since both the old and the new playing row must redraw.
     */
    public void setPlayingSongId(String id) {
        this.playingSongId = id;
        notifyDataSetChanged();
    }

    public SongAdapter(Context context, int sortMode, boolean useAlbumColors, int playingColor, int checkedColor) {
        this.context = context;
        this.sortMode = sortMode;
        this.useAlbumColors = useAlbumColors;
        placeholderArt = context.getDrawable(R.drawable.album_art_unknown_song_item);
        // Square size passed to Glide for each song's art.
        albumArtSize = context.getResources().getDimensionPixelSize(R.dimen.song_item_album_art_width);
        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.four_dp);
        this.playingColor = playingColor;
        this.checkedColor = checkedColor;
        playingOverlay = context.getDrawable(R.drawable.playing_item_album_art_foreground);

        // defaultBackgroundColor is read only when useAlbumColors is false.
        if (!useAlbumColors) {
            defaultBackgroundColor = context.getResources().getColor(R.color.defaultAlbumArtBackgroundGlass);
        }
    }

    public void setActionListener(SongActionListener listener) {
        this.actionListener = listener;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setHeaderInfo(String albumTitle, String albumArtist, String songInfo) {
        this.albumTitle = albumTitle;
        this.albumArtist = albumArtist;
        this.songsInfo = songInfo;
        notifyDataSetChanged();
    }

    /**
     * Passing notify = false lets the caller delay the refresh. The list is kept by reference.
     * While filtering, filteredSongs is recomputed from it, which refreshes the rows.
     */
    public void setSongs(ArrayList<Song> songs, boolean notify) {
        this.songs = songs;
        if (isFiltering) {
            filterSongs();
        } else if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any other view type returns null; getItemViewType only produces the two types handled
        // here.
        switch (viewType) {
            case HEADER_VIEW_TYPE:
                View headerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.header_album_details, parent, false);
                return new HeaderViewHolder(headerView);
            case SONG_VIEW_TYPE:
                View songView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_song, parent, false);
                return new SongViewHolder(songView);
            default:
                return null;
        }
    }

    /**
     * Disabling always clears the query and the filtered rows and refreshes, which brings the
     * header back. Enabling stores the lowercased query and refilters on every call.
     */
    public void setFilter(boolean isFiltering, String query) {
        this.isFiltering = isFiltering;
        if (!this.isFiltering) {
            this.query = "";
            filteredSongs.clear();
            notifyDataSetChanged();
        } else {
            this.query = query.toLowerCase();
            filterSongs();
        }
    }

    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
        notifyDataSetChanged();
    }

    public void setHeaderColor(int color) {
        this.headerColor = color;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Without a filter, position 0 is the header, and its shuffle button takes headerColor.
        if (!isFiltering && position == 0) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.albumTitleView.setText(albumTitle);
            headerHolder.albumArtistView.setText(albumArtist);
            headerHolder.songCountView.setText(songsInfo);
            headerHolder.shuffleButton.setBackgroundColor(headerColor);

        } else {
            SongViewHolder songHolder = (SongViewHolder) holder;
            // Unfiltered positions are shifted by one for the header: with three songs the count
            // is 4, and position 1 shows songs[0].
            Song song = (isFiltering ? filteredSongs : songs).get(isFiltering ? position : position - 1);
            songHolder.titleView.setText(song.getTitle());

            // When sortMode equals trackNumberMode, track 5 reads "#5 • " followed by the artist.
            String artist = (sortMode == trackNumberMode ? "#" + song.getTrackNumber() + " \u2022 " : "") + song.getArtist();
            songHolder.artistView.setText(artist);

            // A recycled row that last showed another song gets the placeholder before its new art
            // arrives; the tag is written at the end of this method.
            String albumId = (String) holder.itemView.getTag(R.id.KEY_SONG_ID);
            if (albumId != null && !albumId.equals(song.getId())) {
                songHolder.albumArtView.setImageDrawable(placeholderArt);
            }

            // The playing row takes checkedColor when it is selected in selection mode and
            // playingColor otherwise; the more button hides while selecting.
            if (playingSongId.equals(song.getId())) {
                if (isSelectionMode) {
                    holder.itemView.setBackgroundColor(selectedSongs.containsKey(song.getId()) ? checkedColor : playingColor);
                    songHolder.moreButton.setVisibility(View.INVISIBLE);
                } else {
                    songHolder.itemView.setBackgroundColor(playingColor);
                    songHolder.moreButton.setVisibility(View.VISIBLE);
                }
                // Cancels the art load this holder started earlier and shows the playing overlay
                // in place of the art.
                Glide.with(context).clear(songHolder.artTarget);
                songHolder.albumArtView.setImageDrawable(playingOverlay);

            } else {
                if (isSelectionMode) {
                    // Other rows are transparent (0) unless they are selected in selection mode.
                    holder.itemView.setBackgroundColor(selectedSongs.containsKey(song.getId()) ? checkedColor : 0);
                    songHolder.moreButton.setVisibility(View.INVISIBLE);
                } else {
                    songHolder.itemView.setBackgroundColor(0);
                    songHolder.moreButton.setVisibility(View.VISIBLE);
                }
                if (useAlbumColors) {
                    // The song id must be a decimal integer here, since Integer.valueOf parses it
                    // to pick a color.
                    songHolder.albumArtView.setBackgroundColor(colorCache.colorAt(Integer.valueOf(song.getId())));
                } else {
                    songHolder.albumArtView.setBackgroundColor(defaultBackgroundColor);
                }


                // The album id must parse as a long; appended to ALBUM_ART_URI, it addresses that
                // album's art.
                Uri uri = ContentUris.withAppendedId(ALBUM_ART_URI, Long.parseLong(song.getAlbumId()));
                songHolder.artTarget = Glide
                        .with(context)
                        .load(uri)
                        .into(new Target<Drawable>() {
                            @Override
                            public void getSize(SizeReadyCallback cb) {
                                // Reports albumArtSize at once, so Glide need not wait for layout.
                                cb.onSizeReady(albumArtSize, albumArtSize);
                            }

                            @Override
                            public void removeCallback(SizeReadyCallback cb) {

                            }

                            @Override
                            public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                                songHolder.albumArtView.setImageDrawable(drawable);
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                // An album without art shows the placeholder.
                                songHolder.albumArtView.setImageDrawable(placeholderArt);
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
                            public void setRequest(Request request) {
                                // The request is kept on the holder, so getRequest on this target
                                // returns the load last registered for this row.
                                songHolder.artRequest = request;
                            }

                            @Override
                            public Request getRequest() {
                                return songHolder.artRequest;
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {

                            }

                            @Override
                            public void onLoadStarted(Drawable placeholder) {

                            }
                        });
            }
            // Stored so the next bind of this holder can tell that the song changed.
            holder.itemView.setTag(R.id.KEY_SONG_ID, song.getId());
        }
    }

    @Override
    public int getItemCount() {
        // Adds one for the header row when not filtering.
        return isFiltering ? filteredSongs.size() : songs.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        if (isFiltering) {
            return Long.valueOf(filteredSongs.get(position).getId());
        } else {
            if (position == 0) {
                // The header gets -1. Song rows use their parsed ids, so song ids must be numeric
                // here too.
                return -1;
            } else {
                return Long.valueOf(songs.get(position - 1).getId());
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isFiltering) {
            return SONG_VIEW_TYPE;
        } else if (position == 0) {
            return HEADER_VIEW_TYPE;
        } else {
            return SONG_VIEW_TYPE;
        }
    }

    public boolean isSelectionMode() {
        return isSelectionMode;
    }

    /**
     * Leaves selection mode and empties the selection, refreshing the rows before telling the
     * listener.
     */
    public void clearSelection() {
        isSelectionMode = false;
        selectedSongs.clear();
        notifyDataSetChanged();
        if (selectionListener != null) {
            selectionListener.onSelectionCleared();
        }
    }

    /**
     * Walks the full songs list, so the result is in album order and includes selected songs that
     * the current filter hides.
     */
    public ArrayList<Song> getSelectedSongs() {
        ArrayList<Song> selectedSongsList = new ArrayList<>();
        for (Song song : this.songs) {
            if (selectedSongs.containsKey(song.getId())) {
                selectedSongsList.add(song);
            }
        }
        return selectedSongsList;
    }

    /**
     * Matches like the album filter: an empty query keeps all songs, one character is compared
     * with the title's first character, and longer queries keep a song when any title token starts
     * with any query token.
     */
    private void filterSongs() {
        filteredSongs.clear();

        String constraint = query.toLowerCase();
        if (query.length() == 0) {
            filteredSongs.addAll(songs);
        } else if (query.length() == 1) {
            for (Song song : songs) {
                char first = song.getTitle().toLowerCase().charAt(0);
                char queryChar = query.toLowerCase().charAt(0);
                if (first == queryChar) {
                    filteredSongs.add(song);
                }
            }
        } else {
            ArrayList<String> queryTokens = UiUtils.tokenize(constraint);
            for (Song song : songs) {
                for (String token : UiUtils.tokenize(song.getTitle().toLowerCase())) {
                    boolean add = false;
                    for (String queryToken : queryTokens) {
                        if (token.startsWith(queryToken)) {
                            add = true;
                            filteredSongs.add(song);
                            break;
                        }
                    }
                    // Leaves the title-token loop once a token matched, so each song is added at
                    // most once.
                    if (add) {
                        break;
                    }
                }
            }
        }
        notifyDataSetChanged();
    }


    /**
     * Holds the header views; the shuffle button calls onShuffleAll when a listener is set.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView albumTitleView;
        TextView albumArtistView;
        TextView songCountView;
        MaterialButton shuffleButton;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            albumTitleView = itemView.findViewById(R.id.album_title);
            albumArtistView = itemView.findViewById(R.id.album_artist);
            songCountView = itemView.findViewById(R.id.songs_count);
            shuffleButton = itemView.findViewById(R.id.shuffle_all);
            shuffleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener != null) {
                        actionListener.onShuffleAll();
                    }
                }
            });
        }
    }

    public interface SongActionListener {
        void onShuffleAll();

        void onSongClick(Song song);

        void onSongMoreClick(Song song);
    }

    public class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView titleView;
        TextView artistView;
        ImageView albumArtView;
        ImageView moreButton;
        /**
         * The request currently loading into this row, kept for the Glide target's getRequest.
         */
        Request artRequest;
        Target<Drawable> artTarget;

        public SongViewHolder(View itemView) {
            super(itemView);

            albumArtView = itemView.findViewById(R.id.album_art);
            titleView = itemView.findViewById(R.id.song_title);
            artistView = itemView.findViewById(R.id.song_artist);
            moreButton = itemView.findViewById(R.id.more_button);

            albumArtView.setClipToOutline(true);
            // Rounds the art corners by cornerRadius pixels; clipToOutline makes the outline clip
            // the image.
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
        public void onClick(View view) {
            // NO_POSITION means the row is being removed or not yet laid out, so no song can be
            // looked up.
            int pos = getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            // In selection mode, a tap on the row or the more button toggles the song's id in
            // selectedSongs, then redraws to update the checked color.
            if (isSelectionMode) {
                ArrayList<Song> s = isFiltering ? filteredSongs : songs;
                int p = isFiltering ? getAdapterPosition() : getAdapterPosition() - 1;
                Song song = s.get(p);
                String id = song.getId();
                if (selectedSongs.containsKey(id)) {
                    selectedSongs.remove(id);
                } else {
                    selectedSongs.put(id, "");
                }
                notifyDataSetChanged();
            } else if (actionListener != null) {
                ArrayList<Song> s = isFiltering ? filteredSongs : songs;
                int p = isFiltering ? getAdapterPosition() : getAdapterPosition() - 1;
                Song song = s.get(p);
                // Outside selection mode, the view id tells the more button apart from the row.
                if (view.getId() == R.id.more_button) {
                    actionListener.onSongMoreClick(song);
                } else {
                    actionListener.onSongClick(song);
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return true;
            }
            // onSelectionStarted fires only on entering selection mode; later long presses add
            // songs without calling it.
            if (!isSelectionMode && selectionListener != null) {
                selectionListener.onSelectionStarted();
            }
            isSelectionMode = true;
            ArrayList<Song> s = isFiltering ? filteredSongs : songs;
            int p = isFiltering ? getAdapterPosition() : getAdapterPosition() - 1;
            Song song = s.get(p);
            // A long press always selects the song and never deselects it.
            selectedSongs.put(song.getId(), "");
            notifyDataSetChanged();
            return true;
        }
    }

    public interface SelectionListener {
        void onSelectionStarted();

        void onSelectionCleared();
    }
}
