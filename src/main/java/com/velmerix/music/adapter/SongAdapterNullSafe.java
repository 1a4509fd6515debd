/*
 * Lists songs in a RecyclerView, with title search, a multi-select mode begun by long press, and a
 * highlight for one current song. All songs sit in songs. While searchActive is set, filteredSongs
 * holds the matches, and the bind, id, count and click methods index into it instead. Every bind
 * colours the row from the selection and current-song state, clears the holder's previous Glide
 * target and, when the song has an album id, starts a fresh art load. Taps toggle selection or
 * reach SongActionListener, and SelectionListener is told when selection mode begins and ends.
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
import com.velmerix.music.model.Song;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SongAdapterNullSafe extends RecyclerView.Adapter {

    /**
     * Base content URI for album art; the song's album id is appended as a row id, so album id 12
     * addresses row 12 under this path.
     */
    public static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    private ArrayList<Song> songs = new ArrayList<>();
    /**
     * Matches of the current search, rebuilt from songs by filterSongs and read only while
     * searchActive is true.
     */
    private ArrayList<Song> filteredSongs = new ArrayList<>();
    /**
     * Kept lowercased; null until the first search.
     */
    private String searchQuery;
    private boolean searchActive = false;
    private boolean selectionMode = false;
    /**
     * Selection is tracked by key alone. An id is selected when present, and each stored value is
     * an empty string.
     */
    private Map<String, String> selectedIds = new HashMap<>();
    /**
     * Gives the album art background colour from the numeric song id when useDynamicColor is true.
     */
    private com.velmerix.music.artwork.ColorPalette colorMapper = new com.velmerix.music.artwork.ColorPalette();
    private boolean useDynamicColor;

    private int playingColor;

    private int selectedColor;

    private Drawable placeholderArt;
    private Drawable playingArt;

    private int albumArtSize;
    private int cornerRadius;
    /**
     * Read from resources only when dynamic colour is off, which is also the only case that uses
     * it.
     */
    private int glassBackgroundColor;

    /**
     * Empty rather than null, so the equals() call in bindViewHolder works before any current song
     * is set.
     */
    private String currentSongId = "";

    private SongActionListener actionListener;
    private SelectionListener selectionListener;

    public  interface SongActionListener{
        void onSongClicked(Song song);
        void onMoreClicked(Song song);
    }

    public interface SelectionListener{
        void onSelectionStarted();
        void onSelectionCleared();
    }

    private Context context;

    /**
     * The two colour ints are painted directly as row backgrounds; the drawables and pixel sizes
     * are read once here and reused for every row.
     */
    public SongAdapterNullSafe(Context context, boolean useDynamicColor, int playingColor, int selectedColor) {
        this.context = context;
        this.useDynamicColor = useDynamicColor;
        placeholderArt = context.getDrawable(R.drawable.album_art_unknown_song_item);
        albumArtSize = context.getResources().getDimensionPixelSize(R.dimen.song_item_album_art_width);
        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.four_dp);
        this.playingColor = playingColor;
        this.selectedColor = selectedColor;
        playingArt = context.getDrawable(R.drawable.playing_item_album_art_foreground);
        if (!useDynamicColor) {
            glassBackgroundColor = context.getResources().getColor(R.color.defaultAlbumArtBackgroundGlass);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSongViewHolder(parent, viewType);
    }

    /**
     * A non-null query is required when turning search on. Both sides are compared in lowercase,
     * so "Jazz" after "jazz" does not filter again. Turning search off clears a stored non-empty
     * query and the matches, then redraws.
     */
    public void setSearchMode(boolean searchActive, String searchQuery){
        this.searchActive = searchActive;
        if(this.searchActive){
            String lowerCaseQuery = searchQuery.toLowerCase();
            if(this.searchQuery == null || !this.searchQuery.equals(searchQuery.toLowerCase())){
                this.searchQuery = lowerCaseQuery;
                filterSongs();
            }
        }
        else{
            if(this.searchQuery != null && !this.searchQuery.isEmpty()){
                this.searchQuery = null;
                filteredSongs.clear();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Relies on searchQuery being non-null, which setSearchMode ensures before search is first
     * switched on.
     */
    private void filterSongs() {
        filteredSongs.clear();
        String lowerCaseQuery = this.searchQuery.toLowerCase();
        // An empty query keeps all songs in their original order.
        if(searchQuery.length() == 0){
            filteredSongs.addAll(songs);
        }
        else if(searchQuery.length() == 1){ // special case of single character search
            // With one character, only the title's first letter is compared: "m" keeps "Moon" but
            // not "Slim". A title must have at least one character, since charAt(0) is read.
            for(Song song : songs){
                char firstChar = song.getTitle().toLowerCase().charAt(0);
                if(firstChar == lowerCaseQuery.charAt(0)){
                    filteredSongs.add(song);
                }
            }
        }
        else {
            // a song matches when any word of its title starts with any word of the query
            ArrayList<String> tokensToMatch = com.velmerix.music.util.UiUtils.tokenize(lowerCaseQuery);
            // For query tokens "sa" and "bl" and title tokens "blue" and "sky", "blue" starts with
            // "bl" and the song is kept. Both loops stop at the first hit, so no song is added
            // twice, and the order of songs is kept.
            for(Song song : songs){
                String title = song.getTitle().toLowerCase();
                ArrayList<String> titleTokens = com.velmerix.music.util.UiUtils.tokenize(title);
                boolean isMatch = false;
                for(String titleToken : titleTokens){
                    for(String query : tokensToMatch){
                        if(titleToken.startsWith(query)){
                            filteredSongs.add(song);
                            isMatch = true;
                            break;
                        }
                    }
                    if(isMatch){
                        break;
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list, not a copy. While search is on, filteredSongs is rebuilt from it.
     */
    public void setSongs(ArrayList<Song> songs) {
        this.songs = songs;
        // Refilters with the stored query when search is on, so filteredSongs is always drawn from
        // the new list.
        if (searchActive) filterSongs();
        else notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((SongViewHolder)holder, position);
    }

    /**
     * Fills the row from the song at position in the active list. The KEY_SONG_ID tag remembers
     * the song this view last showed: it is read first and written last.
     */
    public void bindViewHolder(SongViewHolder holder, int position) {
        Song song = searchActive? filteredSongs.get(position) : songs.get(position);
        holder.titleText.setText(song.getTitle());
        holder.artistText.setText(song.getArtist());
        String tag = (String)holder.itemView.getTag(R.id.KEY_SONG_ID);
        // A recycled view that showed a different song gets the placeholder at once. A rebind of
        // the same song keeps its current art.
        if(tag != null && !tag.equals(song.getId())){
            holder.albumArt.setImageDrawable(placeholderArt);
        }
        // Stops any load still running for this holder, so art for an earlier song cannot land on
        // the reused view.
        Glide.with(context).clear(holder.artTarget);
        holder.artTarget = null;
        // The current row always shows playingArt and starts no load. Under selection,
        // selectedColor overrides playingColor when that row is selected.
        if(currentSongId.equals(song.getId())){
            if(selectionMode){
                if(selectedIds.containsKey(song.getId())){
                    holder.itemView.setBackgroundColor(selectedColor);
                }
                else{
                    holder.itemView.setBackgroundColor(playingColor);
                }
                // INVISIBLE keeps the button's space, so the row does not reflow in selection
                // mode.
                holder.moreButton.setVisibility(View.INVISIBLE);
            }
            else{
                holder.itemView.setBackgroundColor(playingColor);
                holder.moreButton.setVisibility(View.VISIBLE);
            }
            holder.albumArt.setImageDrawable(playingArt);
        }
        else{
            if(selectionMode){
                if(selectedIds.containsKey(song.getId())){
                    holder.itemView.setBackgroundColor(selectedColor);
                }
                else{
                    // Colour int 0 is fully transparent, so the row shows no background.
                    holder.itemView.setBackgroundColor(0);
                }
                holder.moreButton.setVisibility(View.INVISIBLE);
            }
            else{
                holder.itemView.setBackgroundColor(0);
                holder.moreButton.setVisibility(View.VISIBLE);
            }
            if(useDynamicColor){
                // Needs a song id that parses as an int.
                holder.albumArt.setBackgroundColor(colorMapper.colorAt(Integer.valueOf(song.getId())));
            }
            else{
                holder.albumArt.setBackgroundColor(glassBackgroundColor);
            }
            String albumId = song.getAlbumId();
            // When getAlbumId() returns null, no load starts and the image keeps what it already
            // shows. That is the placeholder when this view last showed another song.
            if(albumId != null)
            {
                // A non-null album id must still be a numeric string, or Long.parseLong throws.
                Uri albumArtUri = ContentUris.withAppendedId(ALBUM_ART_URI, Long.parseLong(albumId));
                // A plain Target, so Glide draws nothing by itself. The image is set here on
                // success or failure, and the size comes from getSize.
                holder.artTarget = Glide.with(context).load(albumArtUri).into(new Target<Drawable>() {
                    private Request request;

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        holder.albumArt.setImageDrawable(resource);
                    }

                    @Override
                    public void getSize(SizeReadyCallback cb) {
                        // Gives a fixed square size immediately, so the load need not wait for
                        // layout.
                        cb.onSizeReady(albumArtSize, albumArtSize);
                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                    }

                    @Override
                    public void removeCallback(SizeReadyCallback cb) {
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        holder.albumArt.setImageDrawable(placeholderArt);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void setRequest(Request request) {
                        // Keeping the request lets Glide reach it through getRequest and cancel it
                        // when the next bind clears artTarget.
                        this.request = request;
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
                    public Request getRequest() {
                        return request;
                    }
                });
            }
        }
        // Set last, so the next bind compares against the song shown now.
        holder.itemView.setTag(R.id.KEY_SONG_ID, song.getId());
    }

    @Override
    public long getItemId(int position) {
        ArrayList<Song> sourceArray = searchActive? filteredSongs : songs;
        // Song ids must be numeric strings, or Long.valueOf throws.
        return Long.valueOf(sourceArray.get(position).getId());
    }

    @Override
    public int getItemCount() {
        ArrayList<Song> sourceArray = searchActive? filteredSongs : songs;
        return sourceArray.size();
    }

    public SongViewHolder createSongViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false);
        return new SongViewHolder(view);
    }

    /**
     * Every row is redrawn, since the old and new current rows both change. A null id would make
     * bindViewHolder throw.
     */
    public void setCurrentSongId(String id){
        this.currentSongId = id;
        notifyDataSetChanged();
    }

    /**
     * Receives row taps, row long presses and more-button taps, and works directly on the
     * adapter's selection fields.
     */
    public class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView albumArt;
        TextView titleText;
        TextView artistText;
        ImageView moreButton;
        /**
         * The load started by the last bind; null when that bind was for the current song or a
         * song without an album id.
         */
        Target<Drawable> artTarget;

        public SongViewHolder(View view) {
            super(view);
            albumArt = view.findViewById(R.id.album_art);
            titleText = view.findViewById(R.id.song_title);
            artistText = view.findViewById(R.id.song_artist);
            moreButton = view.findViewById(R.id.more_button);
            // rounding the album art
            albumArt.setClipToOutline(true);
            albumArt.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The outline uses the view's size at the time it is requested, so the
                    // rounding tracks resizes.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            // One onClick serves both the row and the more button, split by view id.
            moreButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int i = getAdapterPosition();
            // A holder with no adapter position no longer matches an item, so the tap is ignored.
            if(i == RecyclerView.NO_POSITION){
                return;
            }
            // Under selection each tap flips the song's id: two taps on id "9" add it and then
            // remove it.
            if(selectionMode){
                String songId = searchActive? filteredSongs.get(i).getId() : songs.get(i).getId();
                if(selectedIds.containsKey(songId)){
                    selectedIds.remove(songId);
                }
                else{
                    selectedIds.put(songId, "");
                }
                // Removing the last id does not end selection mode; clearSelection does.
                notifyDataSetChanged();
            }
            else if(actionListener != null){
                Song song = searchActive ? filteredSongs.get(i) : songs.get(i);
                if (view.getId() == R.id.more_button) {
                    actionListener.onMoreClicked(song);
                } else {
                    actionListener.onSongClicked(song);
                }
            }

        }

        @Override
        public boolean onLongClick(View view) {
            // Returning false leaves the press unconsumed, so the view may still handle it as an
            // ordinary click.
            if(getAdapterPosition() == RecyclerView.NO_POSITION){
                return false;
            }
            // The listener hears only the long press that starts selection mode. Every long press
            // adds its song and never removes one.
            if(!selectionMode){
                if(selectionListener != null){
                    selectionListener.onSelectionStarted();
                }
            }
            selectionMode = true;
            Song song = searchActive? filteredSongs.get(getAdapterPosition()) : songs.get(getAdapterPosition());
            selectedIds.put(song.getId(), "");
            notifyDataSetChanged();
            // True consumes the press, so no click follows.
            return true;
        }
    }

    public void setSongActionListener(SongActionListener listener){
        this.actionListener = listener;
    }

    public void setSelectionListener(SelectionListener listener){
        this.selectionListener = listener;
    }

    /**
     * The redraw happens before onSelectionCleared is called.
     */
    public void clearSelection(){
        selectionMode = false;
        selectedIds.clear();
        notifyDataSetChanged();
        if(selectionListener != null){
            selectionListener.onSelectionCleared();
        }
    }

    /**
     * Walks the full songs list, not filteredSongs, so selections made in and out of search all
     * come back, ordered as in songs.
     */
    public ArrayList<Song> getSelectedSongs() {
        ArrayList<Song> selectedSongs = new ArrayList<>();
        for(Song s : songs){
            if(selectedIds.containsKey(s.getId())){
                selectedSongs.add(s);
            }
        }
        return selectedSongs;
    }

}
