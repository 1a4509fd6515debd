/*
 * Binds songs to RecyclerView rows showing title, artist and album art, which Glide loads from the
 * media store album art URI. Rows come from either the full list or a filtered copy, depending on
 * the filtering flag. Binding, item ids, counts and clicks all make the same choice, so positions
 * stay consistent only while setFilter and setSongs keep the flag and filteredSongs in step. A
 * long press enters selection mode, where taps toggle song ids in selectedIds until clearSelection
 * ends it. Selection transitions and clicks are reported through the two listener interfaces, and
 * every state change rebinds all rows.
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
import com.velmerix.music.widget.touch.ItemTouchViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SongListAdapter extends RecyclerView.Adapter {

    /**
     * bindSong appends each song's album id to this base to build the art URI.
     */
    public static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
    /**
     * When true, the art background comes from colorCache keyed by song id; otherwise it comes
     * from defaultArtBackground, which the constructor loads only in that case.
     */
    private boolean useColorCache = false;
    private ArrayList<Song> songs = new ArrayList<>();
    /**
     * Rebuilt from songs by filterSongs; only read while filtering is true.
     */
    private ArrayList<Song> filteredSongs = new ArrayList<>();
    private boolean filtering = false;
    private boolean selectionMode = false;
    // keys are the selected song ids, values are unused
    private Map<String, String> selectedIds = new HashMap<>();
    private ColorPalette colorCache = new ColorPalette();
    private Context context;
    private Drawable placeholderArt;
    private Drawable playingForeground;
    private int artSize;
    private int artCornerRadius;
    private int defaultArtBackground;
    private int normalBackground;
    private int selectedBackground;
    /**
     * The initial value is non-null so bindSong can call equals on it before setPlayingSongId is
     * ever called.
     */
    private String playingSongId = "";
    /**
     * setFilter assigns this, lowercased, whenever filtering becomes true, so filterSongs, which
     * runs only while filtering, always sees a non-null value.
     */
    private String filterQuery;
    private ItemClickListener itemClickListener;
    private SelectionListener selectionListener;

    /**
     * selectedBackground marks selected rows, normalBackground marks the unselected playing row,
     * and other unselected rows get colour 0.
     */
    public SongListAdapter(Context context, boolean useColorCache, int normalBackground, int selectedBackground) {
        this.context = context;
        this.useColorCache = useColorCache;
        placeholderArt = context.getDrawable(R.drawable.album_art_unknown_song_item);
        artSize = context.getResources().getDimensionPixelSize(R.dimen.song_item_album_art_width);
        artSize = context.getResources().getDimensionPixelSize(R.dimen.song_item_album_art_width);
        artCornerRadius = context.getResources().getDimensionPixelSize(R.dimen.four_dp);
        this.normalBackground = normalBackground;
        this.selectedBackground = selectedBackground;
        playingForeground = context.getDrawable(R.drawable.playing_item_album_art_foreground);
        if (!this.useColorCache) {
            defaultArtBackground = context.getResources().getColor(R.color.defaultAlbumArtBackgroundGlass);
        }
    }

    /**
     * An empty query copies every song. A one-character query keeps titles whose first letter
     * matches, ignoring case: "b" keeps "Blue Moon" but not "About Blue". Longer queries use the
     * token match below.
     */
    private void filterSongs() {
        filteredSongs.clear();
        String title;
        String lQuery = filterQuery.toLowerCase();
        if (filterQuery.length() == 0) {
            filteredSongs.addAll(songs);
        } else if (filterQuery.length() == 1) {
            for (Song song : songs) {
                title = song.getTitle().toLowerCase();
                if (title.charAt(0) == lQuery.charAt(0)) filteredSongs.add(song);
            }
        } else {
            // a song matches when any word of its title starts with any word of the query
            ArrayList<String> queryTokens = UiUtils.tokenize(lQuery);
            // Setting match lets the outer token loop break too, so each song is added at most
            // once; it is reset before the next song.
            boolean match = false;
            for (Song song : songs) {
                title = song.getTitle().toLowerCase();
                ArrayList<String> tokens = UiUtils.tokenize(title);
                for (String token : tokens) {
                    for (String queryToken : queryTokens)
                        if (token.startsWith(queryToken)) {
                            filteredSongs.add(song);
                            match = true;
                            break;
                        }
                    if (match) {
                        match = false;
                        break;
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setPlayingSongId(String id) {
        playingSongId = id;
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * The list choice mirrors getItemCount, so position indexes the same list the RecyclerView
     * counted.
     */
    public void bindSong(final SongViewHolder holder, int position) {

        Song song = filtering ? filteredSongs.get(position) : songs.get(position);

        holder.titleText.setText(song.getTitle());
        holder.artistText.setText(song.getArtist());

        // The tag holds the id this recycled view last showed. A different id swaps in the
        // placeholder so the old cover does not linger while the new load runs. A fresh view, with
        // no tag, keeps its layout image.
        String currentSongId = (String) holder.itemView.getTag(R.id.KEY_SONG_ID);

        if (currentSongId != null) {
            if (!currentSongId.equals(song.getId())) {
                holder.albumArt.setImageDrawable(placeholderArt);
            }
        }

        // Cancels any load still pending for the holder's previous song so its result cannot land
        // on the reused row.
        Glide.with(context).clear(holder.artTarget);
        holder.artTarget = null;

        // The playing row shows playingForeground instead of loading art, so artTarget stays null
        // for it. In selection mode, the more button is hidden on every row.
        if (playingSongId.equals(song.getId())) {
            if (selectionMode) {
                holder.itemView.setBackgroundColor(selectedIds.containsKey(song.getId())
                        ? selectedBackground : normalBackground);
                holder.moreButton.setVisibility(View.INVISIBLE);
            } else {
                holder.itemView.setBackgroundColor(normalBackground);
                holder.moreButton.setVisibility(View.VISIBLE);
            }
            holder.albumArt.setImageDrawable(playingForeground);
        } else {

            if (selectionMode) {
                holder.itemView.setBackgroundColor(
                        selectedIds.containsKey(song.getId())
                                ? selectedBackground : 0);
                holder.moreButton.setVisibility(View.INVISIBLE);
            } else {
                holder.itemView.setBackgroundColor(0);
                holder.moreButton.setVisibility(View.VISIBLE);
            }

            if (useColorCache) {
                // The song id is parsed as an integer to pick a palette colour, so ids must be
                // numeric strings.
                holder.albumArt.setBackgroundColor(colorCache.colorAt(Integer.valueOf(song.getId())));
            } else {
                holder.albumArt.setBackgroundColor(defaultArtBackground);
            }

            Uri uri = ContentUris.withAppendedId(ALBUM_ART_URI, Long.parseLong(song.getAlbumId()));

            // The custom Target reports artSize for both dimensions, so Glide decodes without
            // measuring the view. It keeps its Request so the clear call above can cancel it. A
            // failed load shows the placeholder, and the empty lifecycle callbacks leave the image
            // as it is.
            holder.artTarget = Glide.with(context)
                    .load(uri)
                    .into(new Target<Drawable>() {
                        private Request request;

                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            holder.albumArt.setImageDrawable(resource);
                        }

                        @Override
                        public void setRequest(Request request) {
                            this.request = request;
                        }

                        @Override
                        public Request getRequest() {
                            return request;
                        }

                        @Override
                        public void onLoadFailed(Drawable drawable) {
                            holder.albumArt.setImageDrawable(placeholderArt);
                        }

                        @Override
                        public void getSize(SizeReadyCallback cb) {
                            cb.onSizeReady(artSize, artSize);
                        }

                        @Override
                        public void removeCallback(SizeReadyCallback cb) {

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
                        public void onLoadCleared(Drawable placeholder) {

                        }

                        @Override
                        public void onLoadStarted(Drawable errorDrawable) {

                        }

                    });
        }


        // Written after binding so the next bind of this view can detect a change of song.
        holder.itemView.setTag(R.id.KEY_SONG_ID, song.getId());
    }

    /**
     * Disabling clears the query and filtered list. Enabling lowercases query, which must then be
     * non-null, and rebuilds the filtered list from the current songs.
     */
    public void setFilter(boolean enable, String query) {
        filtering = enable;
        if (!filtering) {
            filterQuery = "";
            filteredSongs.clear();
            notifyDataSetChanged();
            return;
        }
        filterQuery = query.toLowerCase();
        filterSongs();
    }

    @Override
    public int getItemCount() {
        return (filtering ? filteredSongs.size() : songs.size());
    }

    @Override
    public long getItemId(int position) {
        // Parses the row's string id as a long, using the same list choice as binding.
        return Long.valueOf(filtering ? filteredSongs.get(position).getId() : songs.get(position).getId());
    }

    /**
     * The list is kept by reference, not copied. An active filter is rebuilt from it.
     */
    public void setSongs(ArrayList<Song> songs) {
        this.songs = songs;
        if (filtering) filterSongs();
        else notifyDataSetChanged();
    }

    public SongViewHolder createSongViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false);
        return new SongViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSongViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSong((SongViewHolder) holder, position);
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Drops every selected id and always calls onSelectionEnd, even when selection mode was not
     * active.
     */
    public void clearSelection() {
        selectionMode = false;
        selectedIds.clear();
        notifyDataSetChanged();
        if (selectionListener != null) selectionListener.onSelectionEnd();
    }

    /**
     * Walks the full list rather than the filtered one, so selected songs hidden by the current
     * filter are still returned, in list order.
     */
    public ArrayList<Song> getSelectedSongs() {
        ArrayList<Song> selectedSongs = new ArrayList<>();
        for (Song song : songs)
            if (selectedIds.containsKey(song.getId()))
                selectedSongs.add(song);
        return selectedSongs;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

    public interface SelectionListener {
        void onSelectionStart();
        void onSelectionEnd();
    }

    public interface ItemClickListener {
        void onSongClick(Song song);

        void onMoreClick(Song song);
    }


    /**
     * One holder serves as the click, long-click and more-button listener for its own row.
     */
    public class SongViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener, ItemTouchViewHolder {
        TextView titleText;
        TextView artistText;
        ImageView albumArt;
        ImageView moreButton;
        Target<Drawable> artTarget;

        public SongViewHolder(View itemView) {
            super(itemView);
            albumArt = itemView.findViewById(R.id.album_art);
            titleText = itemView.findViewById(R.id.song_title);
            artistText = itemView.findViewById(R.id.song_artist);
            moreButton = itemView.findViewById(R.id.more_button);

            // Clips the art to a rounded rectangle with artCornerRadius, recomputed from the
            // view's current size.
            albumArt.setClipToOutline(true);
            albumArt.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(),
                            view.getHeight(), artCornerRadius);
                }
            });

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            moreButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION occurs while the row is being removed or the data is awaiting layout;
            // returning early avoids indexing the list with -1.
            final int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;

            // In selection mode, both the row and the more button toggle the song's id, and no
            // click listener is called. Rebinding redraws the background to show the new state.
            if (selectionMode) {
                final String currentSongId =
                        filtering ? filteredSongs.get(position).getId() :
                                songs.get(position).getId();
                if (selectedIds.containsKey(currentSongId)) {
                    selectedIds.remove(currentSongId);
                } else {
                    selectedIds.put(currentSongId, null);
                }
                notifyDataSetChanged();
            } else if (itemClickListener != null) {
                Song song = filtering ? filteredSongs.get(position) : songs.get(position);
                // Outside selection mode, the more button's own id chooses onMoreClick; a tap
                // anywhere else on the row calls onSongClick.
                if (view.getId() == R.id.more_button) {
                    itemClickListener.onMoreClick(song);
                } else {
                    itemClickListener.onSongClick(song);
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            final int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return false;
            // onSelectionStart fires only on entering selection mode; a long press while already
            // selecting just adds the song, and never removes it.
            if (!selectionMode) {
                if (selectionListener != null)
                    selectionListener.onSelectionStart();
            }
            selectionMode = true;
            Song song = filtering ? filteredSongs.get(position) : songs.get(position);
            selectedIds.put(song.getId(), null);
            notifyDataSetChanged();
            return true;
        }

        @Override
        public void onItemSelected() {

        }

        @Override
        public void onItemClear() {

        }
    }
}
