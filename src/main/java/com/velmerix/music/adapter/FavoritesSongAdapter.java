/*
 * Shows songs in a RecyclerView with search filtering, a highlighted playing song,
 * swipe-to-dismiss and a multi-select mode. A filtering flag decides whether positions index the
 * full songs list or filteredSongs, which applyFilter rebuilds. A long click enters selection mode
 * and marks a song. Later clicks toggle marks instead of reaching the click listener, until
 * exitSelectionMode clears them. Each bind repaints the row background from the playing id, the
 * selection mode and the marks. It then shows either the playing indicator or a Glide load of the
 * song's album art into a target kept on the holder.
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
import com.velmerix.music.widget.touch.DragStartListener;
import com.velmerix.music.widget.touch.ItemTouchAdapter;
import com.velmerix.music.widget.touch.ItemTouchViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FavoritesSongAdapter extends RecyclerView.Adapter
        implements ItemTouchAdapter {
    public static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");

    private Context context;
    private SongClickListener clickListener;
    private SongSwipeListener swipeListener;
    private SongSelectionListener selectionListener;
    private ArrayList<Song> songs = new ArrayList<>();
    private ArrayList<Song> filteredSongs = new ArrayList<>();
    /**
     * Used as a set of marked song ids, and every value put in it is null. Membership alone drives
     * the selected background and getSelectedSongs.
     */
    private Map<String, String> selectedIds = new HashMap<>();
    private boolean filtering = false;
    private boolean selectionMode = false;
    private String searchQuery;
    private ColorPalette colorGenerator = new ColorPalette();
    /**
     * Starts empty so that the equals check in bindViewHolder works before any song plays.
     * setPlayingSongId must not be given null, because equals is called on this field.
     */
    private String playingSongId = "";
    /**
     * Row backgrounds come from the caller's colors: this one for the playing song, and
     * selectedBackgroundColor for marked songs in selection mode.
     */
    private int playingBackgroundColor;
    private int selectedBackgroundColor;
    private int backgroundColor;
    private boolean dynamicColors = false;
    private Drawable placeholderDrawable;
    private Drawable playingForeground;
    private int albumArtSize;
    private int cornerRadius;
    private DragStartListener touchCallback;

    /**
     * playBgColor and selectedBgColor are used as given for row backgrounds. The fixed art
     * background is loaded only when dynamic colors are off.
     */
    public FavoritesSongAdapter(Context context, DragStartListener listener,
                        boolean dynamicResourceColors, int playBgColor, int selectedBgColor) {
        this.context = context;
        dynamicColors = dynamicResourceColors;
        placeholderDrawable = context.getDrawable(R.drawable.album_art_unknown_song_item);
        albumArtSize = context.getResources().getDimensionPixelSize(R.dimen.song_item_album_art_width);
        albumArtSize = context.getResources().getDimensionPixelSize(R.dimen.song_item_album_art_width);
        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.four_dp);

        playingBackgroundColor = playBgColor;
        selectedBackgroundColor = selectedBgColor;

        touchCallback = listener;

        playingForeground = context.getDrawable(R.drawable.playing_item_album_art_foreground);

        if (!dynamicColors)
            backgroundColor = context.getResources().getColor(R.color.defaultAlbumArtBackgroundGlass);
    }

    /**
     * Rebuilds filteredSongs from songs and redraws every row. An empty query keeps all songs. A
     * one-character query tests only the first character of the title, so "m" keeps "Money" but
     * not "The Man".
     */
    private void applyFilter() {
        filteredSongs.clear();

        String query = searchQuery.toLowerCase();

        if (searchQuery.length() == 0) {
            filteredSongs.addAll(songs);
        } else if (searchQuery.length() == 1) {
            for (Song song: songs)
                if (song.getTitle().toLowerCase().charAt(0) == query.charAt(0))
                    filteredSongs.add(song);
        } else {
            // Break the search query into tokens
            ArrayList<String> tokens = UiUtils.tokenize(query);

            for (Song song: songs) {
                String title = song.getTitle().toLowerCase();
                ArrayList<String> words = UiUtils.tokenize(title);

                // A song matches when any title word starts with any query token
                boolean matched = false;
                // The matched flag ends both loops at the first hit, so a song is added at most
                // once.
                for (String w : words) {
                    for (String t : tokens) {
                        if (w.startsWith(t)) {
                            filteredSongs.add(song);
                            matched = true;
                            break;
                        }
                    }
                    if (matched) break;
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Every row is rebound because both the old and the new playing rows change their look.
     */
    public void setPlayingSongId(String id) {
        playingSongId = id;
        notifyDataSetChanged();
    }

    public void setSwipeListener(SongSwipeListener listener) {
        swipeListener = listener;
    }

    public void setClickListener(SongClickListener listener) {
        clickListener = listener;
    }

    public void setSelectionListener(SongSelectionListener listener) {
        selectionListener = listener;
    }

    public interface SongClickListener {
        void onSongClick(Song song);
        void onSongMoreClick(Song song);
    }

    public interface SongSelectionListener {
        void onSelectionStarted();
        void onSelectionEnded();
    }

    public interface SongSwipeListener {
        void onSongSwiped(Song song);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindViewHolder((SongViewHolder) viewHolder, position);
    }

    public void bindViewHolder(final SongViewHolder holder, int position) {
        ArrayList<Song> data = (filtering ? filteredSongs : songs);
        final Song s = data.get(position);

        // Title and artist are always set. Everything after this depends on whether the song is
        // playing and on the selection state.
        holder.titleView.setText(s.getTitle());
        holder.artistView.setText(s.getArtist());

        String previousId = (String) holder.itemView.getTag(R.id.KEY_SONG_ID);
        // If the holder last showed a different song, its old art is swapped for the placeholder
        // so it is not seen while the new load runs.
        if (previousId != null && !previousId.equals(s.getId()))
            holder.albumArt.setImageDrawable(placeholderDrawable);

        // Cancels any art load from the previous bind before this row's image is chosen. This
        // keeps a late result from overwriting the playing indicator or another song's art.
        Glide.with(context).clear(holder.artTarget);
        holder.artTarget = null;

        // In selection mode a marked song uses the selected color even when it is playing.
        // Otherwise the playing song uses the playing color, and other rows set 0, a fully
        // transparent color.
        if (playingSongId.equals(s.getId())) {
            if (selectionMode) {
                if (selectedIds.containsKey(s.getId()))
                    holder.itemView.setBackgroundColor(selectedBackgroundColor);
                else holder.itemView.setBackgroundColor(playingBackgroundColor);

                // INVISIBLE hides the more button in selection mode but keeps its space, so the
                // row's layout does not shift.
                holder.moreButton.setVisibility(View.INVISIBLE);
            } else {
                holder.itemView.setBackgroundColor(playingBackgroundColor);
                holder.moreButton.setVisibility(View.VISIBLE);
            }

            // The playing song shows the playing indicator instead of its album art
            holder.albumArt.setImageDrawable(playingForeground);
        } else {
            if (selectionMode) {
                if (selectedIds.containsKey(s.getId()))
                    holder.itemView.setBackgroundColor(selectedBackgroundColor);
                else holder.itemView.setBackgroundColor(0);

                holder.moreButton.setVisibility(View.INVISIBLE);
            } else {
                holder.itemView.setBackgroundColor(0);
                holder.moreButton.setVisibility(View.VISIBLE);
            }

            if (dynamicColors)
                holder.albumArt.setBackgroundColor(colorGenerator.colorAt(Integer.valueOf(s.getId())));
            else holder.albumArt.setBackgroundColor(backgroundColor);

            // The album id is parsed as a long. A non-numeric value throws
            // NumberFormatException here.
            Uri uri = ContentUris.withAppendedId(albumArtUri, Long.parseLong(s.getAlbumId()));
            // The target is kept on the holder so that the next bind of this holder cancels it
            // through Glide.clear.
            holder.artTarget = Glide.with(context)
                    .load(uri)
                    .into(new Target<Drawable>() {
                        private Request request;

                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            holder.albumArt.setImageDrawable(resource);
                        }

                        @Override
                        public void onLoadFailed(Drawable placeholder) {
                            holder.albumArt.setImageDrawable(placeholderDrawable);
                        }

                        @Override
                        public void onLoadStarted(Drawable errorDrawable) {}

                        @Override
                        public void getSize(SizeReadyCallback cb) {
                            // Reports a fixed square of albumArtSize pixels, so Glide sizes the
                            // image without measuring the view.
                            cb.onSizeReady(albumArtSize, albumArtSize);
                        }

                        @Override
                        public void removeCallback(SizeReadyCallback cb) {}

                        @Override
                        public void setRequest(Request request) { this.request = request; }

                        @Override
                        public Request getRequest() { return request; }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {}

                        @Override
                        public void onStart() {}

                        @Override
                        public void onStop() {}

                        @Override
                        public void onDestroy() {}
                    });
        }

        // Set last so that the next bind of this holder compares against the song shown now.
        holder.itemView.setTag(R.id.KEY_SONG_ID, s.getId());
    }

    public SongViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_song, parent, false);

        return new SongViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return (filtering ? filteredSongs : songs).size();
    }

    @Override
    public long getItemId(int position) {
        // The song id is read as a long, so id "17" gives item id 17. A non-numeric id throws
        // NumberFormatException.
        return Long.valueOf((filtering ? filteredSongs : songs).get(position).getId());
    }

    /**
     * Leaving search resets the query to empty and always redraws. Entering search always
     * refilters, even for an unchanged query. query must be non-null when searching.
     */
    public void setSearchMode(boolean searching, String query) {
        filtering = searching;
        if (!filtering) {
            searchQuery = "";
            filteredSongs.clear();
            notifyDataSetChanged();
        } else {
            searchQuery = query.toLowerCase();
            applyFilter();
        }
    }

    public void setSongs(ArrayList<Song> songs) {
        // The given list itself is stored. While filtering, the filtered rows are rebuilt from it
        // at once.
        this.songs = songs;
        if (filtering) applyFilter();
        else notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        return true;
    }

    /**
     * The position indexes the rows shown: filteredSongs while filtering, songs otherwise. The
     * listener runs before removal, so it receives the song while it is still in the list. The
     * song's selection entry is dropped with it.
     */
    @Override
    public void onItemDismiss(int position) {
        Song song = (filtering ? filteredSongs : songs).get(position);
        if (swipeListener != null)
            swipeListener.onSongSwiped(song);
        if (filtering) filteredSongs.remove(position);
        // ArrayList.remove(Object) drops the first element equal to the song. When not filtering,
        // that is normally the element at position.
        songs.remove(song);
        selectedIds.remove(song.getId());
        // Only the dismissed row is notified, so the other rows keep their views and shift into
        // place.
        notifyItemRemoved(position);
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void exitSelectionMode() {
        // Clears all marks and repaints every row before telling the selection listener that the
        // mode ended.
        selectionMode = false;
        selectedIds.clear();
        notifyDataSetChanged();

        if (selectionListener != null)
            selectionListener.onSelectionEnded();
    }

    public ArrayList<Song> getSelectedSongs() {
        ArrayList<Song> selSongs = new ArrayList<>();
        // Walks the full songs list, not the filtered one. The result therefore follows list order
        // and includes marked songs hidden by the current search.
        for (Song s: songs) {
            if (selectedIds.containsKey(s.getId()))
                selSongs.add(s);
        }

        return selSongs;
    }

    /**
     * Returns the adapter's own list, so changes made through it alter the data the adapter reads.
     */
    public ArrayList<Song> getSongs() { return songs; }

    public class SongViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener, ItemTouchViewHolder {
        TextView titleView, artistView;
        ImageView albumArt, moreButton;
        Target<Drawable> artTarget;

        public SongViewHolder(View view) {
            super(view);

            albumArt = view.findViewById(R.id.album_art);
            titleView = view.findViewById(R.id.song_title);
            artistView = view.findViewById(R.id.song_artist);
            moreButton = view.findViewById(R.id.more_button);

            albumArt.setClipToOutline(true);
            albumArt.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            moreButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int pos = getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;

            // In selection mode a click toggles the song's selection
            if (selectionMode) {
                // The position indexes the rows shown, so while filtering the id comes from
                // filteredSongs.
                String songId = (filtering ? filteredSongs.get(pos).getId() : songs.get(pos).getId());

                // Toggles the mark: a marked song is unmarked and an unmarked one is marked. Every
                // row is then rebound to repaint its background.
                if (selectedIds.containsKey(songId))
                    selectedIds.remove(songId);
                else selectedIds.put(songId, null);

                notifyDataSetChanged();
            } else if (clickListener != null) {
                Song song = (filtering ? filteredSongs.get(pos) : songs.get(pos));

                // The more button shares this handler, so the view's id decides which callback
                // runs.
                if (v.getId() == R.id.more_button)
                    clickListener.onSongMoreClick(song);
                else clickListener.onSongClick(song);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return true;
            // The listener hears only the switch into selection mode, not each later long click.
            if (!selectionMode && selectionListener != null)
                selectionListener.onSelectionStarted();

            selectionMode = true;

            // The long-pressed song is always marked and never toggled off, and the long click is
            // always consumed.
            Song s = (filtering ? filteredSongs.get(getAdapterPosition()) : songs.get(getAdapterPosition()));
            selectedIds.put(s.getId(), null);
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
