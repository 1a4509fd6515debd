/*
 * Shows a RecyclerView of songs with title, artist and album art, and supports search filtering, a
 * marked playing song and multi-selection. setSongs and setSearchState choose between the full
 * list and a filtered list rebuilt by applyFilter, and every position lookup reads the list that
 * the searching flag selects. Normal taps go to a SongActionListener. A long press enters
 * selection mode, after which taps toggle song ids in selectedIds until clearSelection, and a
 * SongSelectionListener is told when selection starts and ends. bindSong styles each row from the
 * playing id and the selection state and loads album art through Glide into a target kept on each
 * holder.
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

public class FolderSongAdapter extends RecyclerView.Adapter
{
    /**
     * Base content URI for media-store album art; bindSong appends a song's album id to it to
     * request that album's cover.
     */
    public static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");

    public interface SongActionListener
    {
        void onSongClicked(Song song);
        void onSongMoreClicked(Song song);
    }

    public interface SongSelectionListener
    {
        void onSelectionStarted();
        void onSelectionCleared();
    }

    private ArrayList<Song> songs = new ArrayList<Song>();

    private SongActionListener actionListener;
    private SongSelectionListener selectionListener;
    private Context context;

    private ArrayList<Song> filteredSongs = new ArrayList<Song>();
    private String query;
    private boolean searching = false;

    private boolean selectionMode = false;
    /**
     * Used as a set of selected song ids, with unused empty-string values. Keys are ids, not
     * positions, so selections survive filtering and list replacement.
     */
    private Map<String, String> selectedIds = new HashMap<>();

    private boolean useDynamicColor;
    private int selectedColor;
    private int highlightColor;
    private int defaultBackgroundColor;

    private ColorPalette colorPicker = new ColorPalette();

    /**
     * bindSong compares each song id with this; the matching row gets selectedColor and playingArt
     * instead of loaded art.
     */
    private String playingId = "";
    private Drawable playingArt;

    private Drawable placeholderArt;
    private int albumArtSize;

    private int cornerRadius;

    public FolderSongAdapter(Context context, boolean useDynamicColor, int selectedColor, int highlightColor)
    {
        this.context = context;
        this.useDynamicColor = useDynamicColor;
        placeholderArt = context.getDrawable(R.drawable.album_art_unknown_song_item);
        albumArtSize = context.getResources().getDimensionPixelSize(R.dimen.song_item_album_art_width);
        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.four_dp);

        this.selectedColor = selectedColor;
        this.highlightColor = highlightColor;

        playingArt = context.getDrawable(R.drawable.playing_item_album_art_foreground);

        if(!this.useDynamicColor)
            defaultBackgroundColor = context.getResources().getColor(R.color.defaultAlbumArtBackgroundGlass);
    }

    /**
     * Same rules as the folder filter: query must be set first, an empty query keeps all songs,
     * one character matches only the title's first character, and longer queries keep a song when
     * one of its title words starts with one of the query words.
     */
    private void applyFilter()
    {
        filteredSongs.clear();
        String queryToLower = query.toLowerCase();

        if(query.length() == 0)
        {
            filteredSongs.addAll(songs);
        }
        else if(query.length() == 1)
        {
            for(Song s: songs)
            {
                if(s.getTitle().toLowerCase().charAt(0) == queryToLower.charAt(0))
                    filteredSongs.add(s);
            }
        }
        else
        {
            // A song matches when any word of its title starts with any word of the query
            ArrayList<String> tokens = UiUtils.tokenize(queryToLower);
            for(Song s: songs)
            {
                ArrayList<String> fields = UiUtils.tokenize(s.getTitle().toLowerCase());
                boolean isMatch = false;
                for(String field: fields)
                {
                    for(String token: tokens)
                    {
                        // For example, with the title words "blue" and "moon" and the query word
                        // "mo", "moon" matches, so the song is added once and isMatch stops the
                        // outer loop.
                        if(field.startsWith(token))
                        {
                            filteredSongs.add(s);
                            isMatch = true;
                            break;
                        }
                    }

                    if(isMatch)
                        break;
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Every row is rebound, because both the previously playing row and the new one change
     * appearance.
     */
    public void setPlayingId(String id)
    {
        playingId = id;
        notifyDataSetChanged();
    }

    public void setActionListener(SongActionListener listener)
    {
        actionListener = listener;
    }

    public void setSelectionListener(SongSelectionListener listener) { selectionListener = listener; }

    public void bindSong(final SongViewHolder vh, int i)
    {
        final Song song = searching ? filteredSongs.get(i) : songs.get(i);
        vh.itemView.setTag(R.id.KEY_ID, song.getId());
        vh.titleView.setText(song.getTitle());
        vh.artistView.setText(song.getArtist());

        // Reset recycled artwork when the view previously showed another song
        String oldId = (String) vh.itemView.getTag(R.id.KEY_SONG_ID);
        // When the same song is rebound, its current drawable is kept, so the placeholder does not
        // flash between binds.
        if(oldId != null && oldId.equals(song.getId()) == false)
            vh.albumArt.setImageDrawable(placeholderArt);

        // Clearing the holder's previous target cancels any load still running for the song this
        // recycled view showed before, so that result can't land on the new song's row.
        Glide.with(context).clear(vh.artTarget);
        vh.artTarget = null;

        // The playing row uses selectedColor, or highlightColor once it is selected in selection
        // mode; other rows are transparent (0) unless selected. The more button stays hidden for
        // the whole of selection mode.
        boolean isPlaying = playingId.equals(song.getId());
        if(isPlaying)
        {
            if(selectionMode)
            {
                vh.itemView.setBackgroundColor(selectedIds.containsKey(song.getId()) ? highlightColor : selectedColor);
                vh.moreButton.setVisibility(View.INVISIBLE);
            }
            else
            {
                vh.itemView.setBackgroundColor(selectedColor);
                vh.moreButton.setVisibility(View.VISIBLE);
            }

            // The playing row shows playingArt and starts no Glide load, so artTarget stays null.
            vh.albumArt.setImageDrawable(playingArt);
        }
        else
        {
            if(selectionMode)
            {
                vh.itemView.setBackgroundColor(selectedIds.containsKey(song.getId()) ? highlightColor : 0);
                vh.moreButton.setVisibility(View.INVISIBLE);
            }
            else
            {
                vh.itemView.setBackgroundColor(0);
                vh.moreButton.setVisibility(View.VISIBLE);
            }

            // The song id is parsed as an int for the palette and the album id as a long for the
            // URI, so both must be numeric strings or a NumberFormatException is thrown.
            vh.albumArt.setBackgroundColor(useDynamicColor ? colorPicker.colorAt(Integer.valueOf(song.getId())) : defaultBackgroundColor);
            Uri uri = ContentUris.withAppendedId(albumArtUri, Long.parseLong(song.getAlbumId()));
            // The returned target is kept on the holder so that the next bind of this holder can
            // clear it.
            vh.artTarget = Glide
                .with(context)
                .load(uri)
                .into(new Target<Drawable>()
                {
                   private Request request;

                   @Override
                   public void onLoadCleared(Drawable drawable) {}

                   @Override
                   public void onLoadStarted(Drawable drawable) {}

                   @Override
                   public void onLoadFailed(Drawable drawable)
                   {
                       vh.albumArt.setImageDrawable(placeholderArt);
                   }

                   // Glide stores its request through setRequest and reads it back through
                   // getRequest when clearing the target, so the field must hold it.
                   @Override
                   public void setRequest(Request request) { this.request = request; }

                   @Override
                   public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition)
                   {
                       vh.albumArt.setImageDrawable(drawable);
                   }

                   @Override
                   public void getSize(SizeReadyCallback sizeReceiver)
                   {
                       // Reporting a fixed square size lets Glide decode at albumArtSize without
                       // measuring the ImageView.
                       sizeReceiver.onSizeReady(albumArtSize, albumArtSize);
                   }

                   @Override
                   public void removeCallback(SizeReadyCallback sizeReceiver){}

                   @Override
                   public Request getRequest() { return request; }

                   @Override
                   public void onDestroy() {}

                   @Override
                   public void onStart() {}

                   @Override
                   public void onStop() {}
               });
        }

        // Recorded last, so that the next bind of this view can tell whether it is switching to a
        // different song.
        vh.itemView.setTag(R.id.KEY_SONG_ID, song.getId());
    }

    public void setSearchState(boolean searching, String query)
    {
        this.searching = searching;
        if(this.searching == false)
        {
            // Resetting the query to null makes re-entering search with the old text filter again.
            if(this.query != null && this.query.isEmpty() == false)
            {
                this.query = null;
                filteredSongs.clear();
                notifyDataSetChanged();
            }
        }
        else
        {
            // Lower-casing the parameter before both comparing and storing makes the check
            // case-insensitive.
            query = query.toLowerCase();
            if(this.query == null || this.query.equals(query.toLowerCase()) == false)
            {
                this.query = query;
                applyFilter();
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder x, int i)
    {
        bindSong((SongViewHolder) x, i);
    }

    @Override
    public int getItemCount()
    {
        return searching ? filteredSongs.size() : songs.size();
    }

    @Override
    public long getItemId(int i)
    {
        Song s = searching ? filteredSongs.get(i) : songs.get(i);
        // The id string is parsed to a long for the row id, so song ids must be numeric.
        return Long.valueOf(s.getId());
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup vg, int i)
    {
        View view = LayoutInflater.from(vg.getContext()).inflate(R.layout.item_song, vg, false);
        return new SongViewHolder(view);
    }

    public void setSongs(ArrayList<Song> songs)
    {
        // The list is kept, not copied, so the caller's later changes appear after the next
        // notify. While searching, the filtered rows are rebuilt from it.
        this.songs = songs;
        if(searching)
            applyFilter();
        else
            notifyDataSetChanged();
    }

    public boolean isSelectionMode() { return selectionMode; }

    /**
     * Leaves selection mode, drops every selected id and rebinds all rows so that highlights
     * disappear and the more buttons return, then tells the listener.
     */
    public void clearSelection()
    {
        selectionMode = false;
        selectedIds.clear();
        notifyDataSetChanged();
        if(selectionListener != null)
            selectionListener.onSelectionCleared();
    }

    /**
     * Walks the full list, not the filtered one, so songs selected before a search narrowed the
     * view are still returned, in list order.
     */
    public ArrayList<Song> getSelectedSongs()
    {
        ArrayList<Song> songs = new ArrayList<Song>();
        for(Song song: this.songs)
            if(selectedIds.containsKey(song.getId()))
                songs.add(song);

        return songs;
    }

    public class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        ImageView albumArt;
        TextView titleView;
        TextView artistView;
        ImageView moreButton;
        Target<Drawable> artTarget;

        public SongViewHolder(View view)
        {
            super(view);
            albumArt = view.findViewById(R.id.album_art);
            titleView = view.findViewById(R.id.song_title);
            artistView = view.findViewById(R.id.song_artist);
            moreButton = view.findViewById(R.id.more_button);

            albumArt.setClipToOutline(true);
            albumArt.setOutlineProvider(new ViewOutlineProvider()
            {
                @Override
                public void getOutline(View view, Outline outline)
                {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            moreButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            int pos = getAdapterPosition();
            // -1: the holder has no adapter position
            if(pos == RecyclerView.NO_POSITION)
                return;

            // In selection mode a tap toggles the song's id instead of reaching the action
            // listener; deselecting the last song leaves selection mode on until clearSelection.
            if(selectionMode)
            {
                String songId = (searching ? filteredSongs : songs).get(pos).getId();
                if(selectedIds.containsKey(songId))
                    selectedIds.remove(songId);
                else
                    selectedIds.put(songId, "");

                notifyDataSetChanged();
            }
            else if(actionListener != null)
            {
                Song song = (searching ? filteredSongs : songs).get(pos);
                if(view.getId() == R.id.more_button)
                    actionListener.onSongMoreClicked(song);
                else
                    actionListener.onSongClicked(song);
            }
        }

        @Override
        public boolean onLongClick(View view)
        {
            // A long press on a holder with no position is still consumed, but it changes nothing.
            if(getAdapterPosition() == RecyclerView.NO_POSITION)
                return true;
            // onSelectionStarted fires only when selection mode is entered; later long presses
            // just add their song, and unlike a tap they never deselect it.
            if(selectionMode == false && selectionListener != null)
                selectionListener.onSelectionStarted();

            selectionMode = true;
            Song song = (searching ? filteredSongs : songs).get(getAdapterPosition());
            selectedIds.put(song.getId(), "");
            notifyDataSetChanged();
            return true;
        }
    }
}
