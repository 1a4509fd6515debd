/*
 * Backs a RecyclerView of a playlist's songs, which can be filtered by title, reordered by drag,
 * dismissed through ItemTouchAdapter and multi-selected. Positions index filteredSongs while
 * filtering and songs otherwise, and moves and dismissals edit both lists so they stay in step. A
 * long press enters selection mode, in which clicks toggle a song's id in selectedIds instead of
 * reaching the SongListener, until clearSelection ends it. Binding highlights the row whose song
 * id equals playingSongKey and loads album art through Glide into a per-holder target that is
 * cleared on every rebind. consumeOrderChanged reports once after any reordering.
 */
package com.velmerix.music.adapter;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.Request;
import com.velmerix.music.R;
import com.velmerix.music.artwork.ColorPalette;
import com.velmerix.music.database.entity.PlaylistSong;
import com.velmerix.music.util.UiUtils;
import com.velmerix.music.widget.touch.DragStartListener;
import com.velmerix.music.widget.touch.ItemTouchAdapter;
import com.velmerix.music.widget.touch.ItemTouchViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaylistSongAdapter extends RecyclerView.Adapter
        implements ItemTouchAdapter {

    /**
     * Appending an album id with ContentUris gives that album's art URI, which bindSongViewHolder
     * loads.
     */
    public static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");

    public interface SongListener {
        void onSongClick(PlaylistSong song);
        void onMoreClick(PlaylistSong song);
    }

    public interface SelectionListener {
        void onSelectionStart();
        void onSelectionEnd();
    }

    public interface DataChangeListener {
        void onSongRemoved(PlaylistSong song);

        void onOrderChanged();
    }

    /**
     * Glide requests are made with this context rather than with each row's view.
     */
    private Context appContext;
    /**
     * unknownArtDrawable stands in when a recycled row changes song or an art load fails;
     * playingArtDrawable replaces the art on the playing row.
     */
    private Drawable unknownArtDrawable, playingArtDrawable;
    private int albumArtSize, cornerRadius;
    private boolean colorByAlbum = false;
    private int playingColor, checkedColor;
    /**
     * Assigned only when colorByAlbum is false, which is the only case in which bindSongViewHolder
     * reads it.
     */
    private int defaultArtColor;
    private SongListener songListener;
    private SelectionListener selectionListener;
    private DataChangeListener dataChangeListener;
    private List<PlaylistSong> songs = new ArrayList<>();
    private ArrayList<PlaylistSong> filteredSongs = new ArrayList<>();
    private boolean filtering = false;
    /**
     * Set to the lowered query while filtering and to "" when filtering ends.
     */
    private String filterQuery;

    private boolean selectionMode = false;
    /**
     * This map is used as a set of PlaylistSong ids; the values are always the placeholder 0.
     */
    private Map<Integer, Integer> selectedIds = new HashMap<>();

    private ColorPalette colorGenerator = new ColorPalette();
    /**
     * Starts non-null so the equals call in bindSongViewHolder needs no null check;
     * setPlayingSongKey replaces it.
     */
    private String playingSongKey = "";
    /**
     * onItemMove sets this, and consumeOrderChanged reads and resets it.
     */
    private boolean orderChanged = false;

    /**
     * Listener for manual initiation of a drag.
     */
    private DragStartListener dragStartListener;

    /**
     * playingItemColor is the background of the playing row, and checkedItemColor is the
     * background of selected rows in selection mode.
     */
    public PlaylistSongAdapter(Context context, DragStartListener dragStartListener, boolean colorByAlbum,
                        int playingItemColor, int checkedItemColor) {

        appContext = context;
        this.colorByAlbum = colorByAlbum;

        unknownArtDrawable = context.getDrawable(R.drawable.album_art_unknown_song_item);
        albumArtSize = context.getResources().getDimensionPixelSize(R.dimen.song_item_album_art_width);
        albumArtSize = context.getResources().getDimensionPixelSize(R.dimen.song_item_album_art_width);
        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.four_dp);
        playingColor = playingItemColor;
        checkedColor = checkedItemColor;
        this.dragStartListener = dragStartListener;
        playingArtDrawable = context.getDrawable(R.drawable.playing_item_album_art_foreground);

        if (!this.colorByAlbum) {
            defaultArtColor = context.getResources().getColor(R.color.defaultAlbumArtBackgroundGlass);
        }
    }

    /**
     * The matching rules are the same as in PlaylistAdapter's filter: empty keeps all, one
     * character matches the title's first character, and longer queries match any title term by
     * prefix of any query term.
     */
    private void filterSongs() {
        filteredSongs.clear();
        String lowered = filterQuery.toLowerCase();

        if (filterQuery.length() == 0) {
            filteredSongs.addAll(songs);
        } else if (filterQuery.length() == 1) {
            for (PlaylistSong song : songs) {
                char initial = song.getTitle().toLowerCase().charAt(0);
                if (initial == lowered.charAt(0)) {
                    filteredSongs.add(song);
                }
            }
        } else { // filterQuery.length() > 1
            ArrayList<String> queryTerms = UiUtils.tokenize(lowered);
            for (PlaylistSong song : songs) {
                ArrayList<String> titleTerms = UiUtils.tokenize(song.getTitle().toLowerCase());
                // search
                loop: for (String titleTerm : titleTerms) {
                    for (String queryTerm : queryTerms) {
                        if (titleTerm.startsWith(queryTerm)) {
                            // found
                            filteredSongs.add(song);
                            break loop;
                        }
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The positions of the old and new playing rows are not tracked, so every row is rebound.
     */
    public void setPlayingSongKey(String key) {
        playingSongKey = key;
        notifyDataSetChanged();
    }

    public void setDataChangeListener(DataChangeListener listener) {
        dataChangeListener = listener;
    }

    public void setSongListener(SongListener listener) {
        songListener = listener;
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createSongViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindSongViewHolder((SongViewHolder) holder, position);
    }

    public void bindSongViewHolder(final SongViewHolder holder, int position) {

        final PlaylistSong song = filtering ? filteredSongs.get(position) : songs.get(position);

        holder.title.setText(song.getTitle());
        holder.artist.setText(song.getArtist());

        // The tag holds the song id last bound to this view. If a recycled view now shows a
        // different song, the old art is replaced at once so it does not linger until the new load
        // ends. On a first bind the tag is null and the inflated image stays.
        String lastKey = (String) holder.itemView.getTag(R.id.KEY_SONG_ID);
        if (lastKey != null && !lastKey.equals(song.getSongId())) {
            holder.albumArt.setImageDrawable(unknownArtDrawable);
        }

        // Clearing cancels any load still running for the holder's previous song, so a late result
        // cannot overwrite this row.
        Glide.with(appContext).clear(holder.artTarget);
        holder.artTarget = null;

        // set background color
        // and set color for the imageview scrim
        if (playingSongKey.equals(song.getSongId())) {
            // background
            if (selectionMode) {
                holder.itemView.setBackgroundColor(selectedIds.containsKey(song.getId())? checkedColor: playingColor);
                holder.dragHandle.setVisibility(View.INVISIBLE);
                holder.moreButton.setVisibility(View.INVISIBLE);
            } else {
                holder.itemView.setBackgroundColor(playingColor);
                holder.dragHandle.setVisibility(View.VISIBLE);
                holder.moreButton.setVisibility(View.VISIBLE);
            }

            // The playing row shows playingArtDrawable and starts no Glide load, so artTarget
            // stays null for it.
            holder.albumArt.setImageDrawable(playingArtDrawable);
        } else {
            if (selectionMode) {
                holder.itemView.setBackgroundColor(selectedIds.containsKey(song.getId()) ?
                        checkedColor : Color.TRANSPARENT);
                holder.dragHandle.setVisibility(View.INVISIBLE);
                holder.moreButton.setVisibility(View.INVISIBLE);
            } else {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                holder.dragHandle.setVisibility(View.VISIBLE);
                holder.moreButton.setVisibility(View.VISIBLE);
            }
            // album art scrim
            if (colorByAlbum) {
                // The song id is parsed as an integer to pick a stable color; a non-numeric id
                // throws NumberFormatException here.
                int albumArtColor = colorGenerator.colorAt(Integer.valueOf(song.getSongId()));
                holder.albumArt.setBackgroundColor(albumArtColor);
            } else {
                holder.albumArt.setBackgroundColor(defaultArtColor);
            }
            // set album art
            final Uri albumArtContentUri = ContentUris.withAppendedId(albumArtUri, Long.parseLong(song.getAlbumId()));


            // The anonymous Target always reports an albumArtSize square to Glide, so the image is
            // decoded at that size without waiting for layout. It keeps its Request so that a
            // later clear can find and cancel the load.
            holder.artTarget = Glide.with(appContext)
                    .load(albumArtContentUri)
                    .into(new Target<Drawable>() {
                        private Request request;

                        @Override
                        public void getSize(SizeReadyCallback cb) {
                            cb.onSizeReady(albumArtSize, albumArtSize);
                        }

                        // getSize answers at once, so there is no pending callback to remove.
                        @Override
                        public void removeCallback(@NonNull SizeReadyCallback cb) {
                        }

                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            holder.albumArt.setImageDrawable(resource);
                        }

                        @Override
                        public void setRequest(@Nullable Request request) { this.request = request; }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            holder.albumArt.setImageDrawable(unknownArtDrawable);
                        }

                        @Nullable
                        @Override
                        public Request getRequest() {
                            return request;
                        }

                        // Clearing, start and lifecycle events leave the image as it was last set.
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) { }

                        @Override
                        public void onStart() { }

                        @Override
                        public void onStop() { }

                        @Override
                        public void onDestroy() { }

                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) { }
                    });
        }

        // Recording the id after binding lets the next bind of this view detect a change of song.
        holder.itemView.setTag(R.id.KEY_SONG_ID, song.getSongId());
    }

    /**
     * Leaving filtering always triggers a refresh, and entering it always refilters, even when the
     * query is unchanged. query must be non-null when filtering is true.
     */
    public void updateFilter(boolean filtering, String query) {
        this.filtering = filtering;
        if (!this.filtering) {
            filterQuery = "";
            filteredSongs.clear();
            notifyDataSetChanged();
            return;
        }
        filterQuery = query.toLowerCase();
        filterSongs();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Positions index the rows shown; the same two songs swap places in songs too.
        PlaylistSong from = (filtering ? filteredSongs : songs).get(fromPosition);
        PlaylistSong to = (filtering ? filteredSongs : songs).get(toPosition);
        // The two songs also trade their getId values, so the ids in list order keep their
        // sequence while the songs move: A(id 1), B(id 2) become B(id 1), A(id 2).
        int temp = from.getId();
        from.setId(to.getId());
        to.setId(temp);
        // Filtered rows swap by position; in songs, each song's own index is looked up, because
        // filtered positions do not match indexes in songs.
        if (filtering) Collections.swap(filteredSongs, fromPosition, toPosition);
        Collections.swap(songs, songs.indexOf(from), songs.indexOf(to));
        notifyItemMoved(fromPosition, toPosition);
        // The flag stays set until consumeOrderChanged reads it, however many moves happen in
        // between.
        orderChanged = true;
        if (dataChangeListener != null) {
            dataChangeListener.onOrderChanged();
        }
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        // The listener receives the song before it leaves the lists. The song is then removed from
        // filteredSongs by position and from songs by object, because the position only indexes
        // the shown list.
        PlaylistSong removedSong = (filtering ? filteredSongs : songs).get(position);
        if (dataChangeListener != null) {
            dataChangeListener.onSongRemoved(removedSong);
        }
        if (filtering) filteredSongs.remove(position);
        songs.remove(removedSong);
        // remove song from selectedIds if it was selected.
        selectedIds.remove(removedSong.getId());
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return filtering ? filteredSongs.size() : songs.size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids come from the parsed song id, so two entries of the same song in one playlist
        // get the same item id; a non-numeric id throws here.
        return Long.valueOf((filtering ? filteredSongs.get(position) : songs.get(position)).getSongId());
    }

    /**
     * Returns the live list, so callers see the order that drags have produced.
     */
    public List<PlaylistSong> getList() {
        return songs;
    }

    public SongViewHolder createSongViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_playlist,
                parent, false);
        return new SongViewHolder(root);
    }

    public void setSongs(List<PlaylistSong> songs) {
        // Stores the caller's list itself, so later moves and removals edit that same list. While
        // filtering, the filtered rows are rebuilt from it.
        this.songs = songs;
        if (filtering) filterSongs();
        else notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * The full refresh restores drag handles, more buttons and backgrounds. onSelectionEnd fires
     * even if selection mode was not active.
     */
    public void clearSelection() {
        selectionMode = false;
        selectedIds.clear();
        notifyDataSetChanged();
        if (selectionListener != null) {
            selectionListener.onSelectionEnd();
        }
    }

    /**
     * Scans songs rather than filteredSongs, so selected songs hidden by the current filter are
     * included, in list order.
     */
    public ArrayList<PlaylistSong> getSelectedSongs() {
        ArrayList<PlaylistSong> selectedSongs = new ArrayList<>();
        for (PlaylistSong song : songs) {
            if (selectedIds.containsKey(song.getId())) {
                selectedSongs.add(song);
            }
        }
        return selectedSongs;
    }

    public class SongViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener, ItemTouchViewHolder {

        ImageView albumArt;
        TextView title, artist;
        ImageView moreButton, dragHandle;
        /**
         * The Glide target of the load in progress for this row; it is null for the playing row
         * and after a rebind clears it.
         */
        Target<Drawable> artTarget;

        public SongViewHolder(View root) {
            super(root);
            albumArt = root.findViewById(R.id.album_art);
            title = root.findViewById(R.id.song_title);
            artist = root.findViewById(R.id.song_artist);
            moreButton = root.findViewById(R.id.more_button);
            dragHandle = root.findViewById(R.id.drag_handle);

            albumArt.setClipToOutline(true);
            albumArt.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });

            root.setOnClickListener(this);
            root.setOnLongClickListener(this);
            moreButton.setOnClickListener(this);
            // A drag starts on touch-down on the handle, without waiting for a long press.
            // Returning false leaves the touch unconsumed, and selection mode blocks drags.
            dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        if (selectionMode)
                            return false;
                        if (dragStartListener != null)
                            dragStartListener.onStartDrag(SongViewHolder.this);
                    }
                    return false;
                }
            });
        }

        @Override
        public void onClick(View v) {
            int pos = getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION)
                return;

            // In selection mode a click on the row toggles the song's id and consumes the click,
            // so the SongListener is not called.
            if (selectionMode) {
                final PlaylistSong currentSong = filtering ? filteredSongs.get(pos) : songs.get(pos);
                int id = currentSong.getId();
                if (selectedIds.containsKey(id)) {
                    selectedIds.remove(id);
                } else {
                    selectedIds.put(id, 0);
                }
                // Every row is rebound so that background colors follow the new selection.
                notifyDataSetChanged();
                return;
            }

            if (songListener != null) {
                final PlaylistSong currentSong = filtering ? filteredSongs.get(pos) : songs.get(pos);
                if (v.getId() == R.id.more_button) {
                    songListener.onMoreClick(currentSong);
                } else {
                    songListener.onSongClick(currentSong);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return true;
            // onSelectionStart fires only on entering selection mode. Later long presses just add
            // a song, and long-pressing a song that is already selected keeps it selected.
            if (!selectionMode && selectionListener != null) {
                selectionListener.onSelectionStart();
            }
            selectionMode = true;
            PlaylistSong song = filtering ? filteredSongs.get(getAdapterPosition()) : songs.get(getAdapterPosition());
            selectedIds.put(song.getId(), 0);
            notifyDataSetChanged();
            // Returning true consumes the long press, so no click follows it.
            return true;
        }

        @Override
        public void onItemSelected() {
            // do nothing
        }

        @Override
        public void onItemClear() {
            // do nothing
        }
    }

    /**
     * Returns true once after any number of moves: after three drags, the first call gives true
     * and the next gives false until another move.
     */
    public boolean consumeOrderChanged() {
        if (orderChanged) {
            orderChanged = false;
            return true;
        }
        return false;
    }
}
