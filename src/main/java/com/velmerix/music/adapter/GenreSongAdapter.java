/*
 * Feeds a RecyclerView with song rows showing title, artist and album art, and adds two row
 * states: the song now playing and a multi-select mode. setSongs holds the full list, setFilter
 * switches to a rebuilt filteredSongs, and the filtering flag decides which list every position
 * refers to. bindSong paints each row from playingSongId, selectionMode and selectedIds and loads
 * art through Glide into a per-holder target. A long press starts selection, later taps toggle
 * membership, and clearSelection ends it, with SongSelectionListener told of the start and the
 * end.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GenreSongAdapter
    extends RecyclerView.Adapter {

    /**
     * An album id is appended to this base as the last path segment to address that album's
     * artwork in the media store.
     */
    public static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    private ArrayList<Song> songs = new ArrayList<>();
    private ArrayList<Song> filteredSongs = new ArrayList<>();
    private boolean filtering = false;
    private String filterText;
    private boolean selectionMode = false;
    /**
     * Used as a set: only key presence matters and every value is an empty string. Keys are song
     * ids, so a song stays selected while a filter hides it.
     */
    private Map<String, String> selectedIds = new HashMap<>();

    private Context context;
    private ColorPalette colorCache;
    private int albumArtSize;
    private boolean useAlbumColor;
    private int cornerRadius;
    private Drawable placeholderArt;
    private Drawable playingArt;
    private int playingColor;
    private int selectedColor;
    private int defaultArtBackground;
    /**
     * Starts empty so no row counts as playing until setPlayingSongId is called.
     */
    private String playingSongId = "";
    private SongClickListener clickListener;
    private SongSelectionListener selectionListener;

    public interface SongClickListener {
        void onSongClick(Song song);
        void onMoreClick(Song song);
    }

    public interface SongSelectionListener {
        void onSelectionStarted();
        void onSelectionCleared();
    }

    public GenreSongAdapter(Context context, boolean useAlbumColor, int playingColor, int selectedColor) {
        this.colorCache = new ColorPalette();
        this.context = context;
        this.useAlbumColor = useAlbumColor;
        this.placeholderArt = context.getDrawable(R.drawable.album_art_unknown_song_item);
        this.albumArtSize = context.getResources().getDimensionPixelSize(R.dimen.song_item_album_art_width);
        this.cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.four_dp);
        this.playingColor = playingColor;
        this.selectedColor = selectedColor;
        this.playingArt = context.getDrawable(R.drawable.playing_item_album_art_foreground);
        if (!this.useAlbumColor) {
            this.defaultArtBackground = context.getResources().getColor(R.color.defaultAlbumArtBackgroundGlass);
        }
    }

    /**
     * Empty text keeps all songs, one character is compared only with the title's first character,
     * and longer text matches by word prefix. filterText must be non-null when this runs.
     */
    private void applyFilter() {
        filteredSongs.clear();
        String lfilt = filterText.toLowerCase();
        if (filterText.length() == 0) {
            filteredSongs.addAll(songs);
        } else if (filterText.length() == 1) {
            for (int i = 0; i < songs.size(); i++) {
                String title = songs.get(i).getTitle().toLowerCase();
                if (title.charAt(0) == lfilt.charAt(0)) {
                    filteredSongs.add(songs.get(i));
                }
            }
        } else {
            // A song matches when any word of its title starts with any word of the filter
            ArrayList<String> filterTokens = UiUtils.tokenize(lfilt);
            for (int i = 0; i < songs.size(); i++) {
                // Set on the first matching pair so both loops stop and each song is added once.
                boolean added = false;
                Song song = songs.get(i);
                ArrayList<String> songTokens = UiUtils.tokenize(song.getTitle().toLowerCase());
                for (String songTk : songTokens) {
                    for (String filterTk : filterTokens) {
                        if (songTk.startsWith(filterTk)) {
                            filteredSongs.add(song);
                            added = true;
                            break;
                        }
                    }
                    if (added) break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Every row is redrawn because the previously playing row is not tracked on its own.
     */
    public void setPlayingSongId(String songId) {
        this.playingSongId = songId;
        notifyDataSetChanged();
    }

    public void setItemClickListener(SongClickListener listener) {
        this.clickListener = listener;
    }

    public void setSelectionListener(SongSelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Disabling redraws only if a non-empty filter text was stored. Enabling lowercases text
     * first, so the same text in another case does not rebuild; text must then be non-null.
     */
    public void setFilter(boolean filtering, String text) {
        this.filtering = filtering;
        if (!this.filtering) {
            if (this.filterText != null && !this.filterText.isEmpty()) {
                this.filterText = null;
                filteredSongs.clear();
                notifyDataSetChanged();
            }
            return;
        } else {
            text = text.toLowerCase();
            if (this.filterText == null || !this.filterText.equals(text.toLowerCase())) {
                this.filterText = text;
                applyFilter();
            }
        }
    }

    /**
     * Keeps the given list itself rather than a copy. While filtering, filteredSongs is rebuilt
     * from it.
     */
    public void setSongs(ArrayList<Song> songs) {
        this.songs = songs;
        if (filtering) applyFilter();
        else this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSongViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSong((SongViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return filtering ? this.filteredSongs.size() : this.songs.size();
    }

    public void bindSong(SongViewHolder holder, int position) {
        Song song = filtering ? filteredSongs.get(position) : songs.get(position);

        holder.itemView.setTag(R.id.KEY_ID, song.getId());
        holder.titleView.setText(song.getTitle());
        holder.artistView.setText(song.getArtist());

        // Cancels any art load still pending from this holder's previous song, so a late result
        // cannot paint over this row; for the playing row artTarget then stays null.
        Glide.with(context).clear(holder.artTarget);
        holder.artTarget = null;

        // The view was recycled from another song: drop its old artwork
        String previousSongId = (String) holder.itemView.getTag(R.id.KEY_SONG_ID);
        // A fresh holder has no tag yet and keeps its layout image, and a rebind to the same song
        // keeps its current art, which avoids a placeholder flash.
        if (previousSongId != null && !previousSongId.equals(song.getId())) {
            holder.albumArt.setImageDrawable(placeholderArt);
        }

        // Background priority is selected colour, then playing colour, then transparent 0. During
        // selection the more button is INVISIBLE rather than GONE, so the row layout does not
        // shift.
        if (playingSongId.equals(song.getId())) {
            if (selectionMode) {
                holder.itemView.setBackgroundColor(selectedIds.containsKey(song.getId()) ? selectedColor : playingColor);
                holder.moreButton.setVisibility(View.INVISIBLE);
            } else {
                holder.itemView.setBackgroundColor(playingColor);
                holder.moreButton.setVisibility(View.VISIBLE);
            }
            // The playing row shows a fixed drawable and starts no Glide load.
            holder.albumArt.setImageDrawable(playingArt);
        } else {
            if (selectionMode) {
                holder.itemView.setBackgroundColor(selectedIds.containsKey(song.getId()) ? selectedColor : 0);
                holder.moreButton.setVisibility(View.INVISIBLE);
            } else {
                holder.itemView.setBackgroundColor(0);
                holder.moreButton.setVisibility(View.VISIBLE);
            }

            // Integer.valueOf needs a numeric song id; a non-numeric id throws
            // NumberFormatException.
            holder.albumArt.setBackgroundColor(useAlbumColor ? colorCache.colorAt(Integer.valueOf(song.getId())) : defaultArtBackground);
            // getAlbumId() must hold a numeric string for Long.parseLong. The result is appended as
            // the id segment of ALBUM_ART_URI.
            Uri artUri = ContentUris.withAppendedId(ALBUM_ART_URI, Long.parseLong(song.getAlbumId()));
            // The custom Target keeps the image view under adapter control: nothing is shown on
            // start or clear, success swaps in the loaded drawable, and failure shows
            // placeholderArt.
            holder.artTarget = Glide
                .with(context)
                .load(artUri)
                .into(new Target<Drawable>() {
                    @Override
                    public void onLoadCleared(Drawable d) {
                    }

                    @Override
                    public void onResourceReady(Drawable d, Transition<? super Drawable> bl) {
                        holder.albumArt.setImageDrawable(d);
                    }

                    @Override
                    public void onLoadFailed(Drawable d) {
                        holder.albumArt.setImageDrawable(placeholderArt);
                    }

                    @Override
                    public void getSize(SizeReadyCallback d) {
                        // Reports the fixed album art size for both sides, so Glide loads at that
                        // size without waiting for the view to be measured.
                        d.onSizeReady(albumArtSize,albumArtSize);
                    }

                    @Override
                    public void removeCallback(SizeReadyCallback d) {
                    }

                    // Stored so that a Glide clear on this target in a later bind can find and
                    // cancel the load.
                    private Request request;

                    @Override
                    public void setRequest(Request request) {
                        this.request = request;
                    }

                    @Override
                    public Request getRequest() {
                        return request;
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

                    @Override
                    public void onLoadStarted(Drawable placeholder) {}
                });
        }
        // Recorded last so the next bind of this holder can tell whether it is switching to a
        // different song.
        holder.itemView.setTag(R.id.KEY_SONG_ID, song.getId());
    }

    @Override
    public long getItemId(int position) {
        if (filtering) {
            return Long.valueOf(filteredSongs.get(position).getId());
        } else {
            return Long.valueOf(songs.get(position).getId());
        }
    }

    public SongViewHolder createSongViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_song, parent, false);
        return new SongViewHolder(itemView);
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Notifies before the callback, so the rows are already repainted without selection colours
     * when the listener runs.
     */
    public void clearSelection() {
        selectionMode = false;
        selectedIds.clear();
        notifyDataSetChanged();
        if (selectionListener != null) {
            selectionListener.onSelectionCleared();
        }
    }

    /**
     * Walks the full songs list, not filteredSongs, so songs hidden by the current filter are
     * still returned, in list order.
     */
    public ArrayList<Song> getSelectedSongs() {
        ArrayList<Song> result = new ArrayList<>();
        for (Song s : songs) {
            if (selectedIds.containsKey(s.getId())) {
                result.add(s);
            }
        }
        return result;
    }

    public class SongViewHolder
        extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

        ImageView albumArt;
        TextView titleView;
        TextView artistView;
        ImageView moreButton;
        Target<Drawable> artTarget;

        public SongViewHolder(View itemView) {
            super(itemView);

            albumArt = itemView.findViewById(R.id.album_art);
            titleView = itemView.findViewById(R.id.song_title);
            artistView = itemView.findViewById(R.id.song_artist);
            moreButton = itemView.findViewById(R.id.more_button);

            albumArt.setClipToOutline(true);
            albumArt.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });

            itemView.setOnClickListener(SongViewHolder.this);
            itemView.setOnLongClickListener(SongViewHolder.this);
            // The more button shares this handler, and onClick tells it apart from the row by view
            // id.
            moreButton.setOnClickListener(SongViewHolder.this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            // In selection mode any tap, the more button included, toggles the song instead of
            // reaching clickListener. Removing the last id leaves selection mode on; only
            // clearSelection turns it off.
            if (selectionMode) {
                Song song = (filtering ? filteredSongs : songs).get(position);
                String songId = song.getId();
                if (selectedIds.containsKey(songId)) {
                    selectedIds.remove(songId);
                } else {
                    selectedIds.put(songId, "");
                }
                notifyDataSetChanged();
            } else if (clickListener != null) {
                Song song = (filtering ? filteredSongs : songs).get(position);
                if (view.getId() == R.id.more_button) {
                    clickListener.onMoreClick(song);
                } else {
                    clickListener.onSongClick(song);
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return true;
            }
            // onSelectionStarted fires only on the switch into selection mode; a long press while
            // already selecting just adds the song and never removes it.
            if (!selectionMode) {
                if (selectionListener != null) {
                    selectionListener.onSelectionStarted();
                }
            }
            selectionMode = true;
            Song song = (filtering ? filteredSongs : songs).get(position);
            selectedIds.put(song.getId(), "");
            notifyDataSetChanged();
            // Consuming the long press keeps Android from also delivering a click, which would
            // toggle the just-added song back out.
            return true;
        }
    }
}
