/*
 * Feeds a RecyclerView with genre rows, each showing the title and an icon with the title's first
 * character on a coloured square. Callers hand in the full list with setGenres and switch name
 * filtering with setFilter. While the filtering flag is on, getItemCount, bindGenre, getItemId and
 * the click handler all read filteredGenres instead of genres, so the flag and the two lists must
 * change together. applyFilter rebuilds filteredGenres from genres and redraws the whole list, and
 * row taps go to a GenreClickListener when one is set.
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

import androidx.recyclerview.widget.RecyclerView;

import com.velmerix.music.R;
import com.velmerix.music.artwork.ColorPalette;
import com.velmerix.music.model.Genre;
import com.velmerix.music.util.UiUtils;

import java.util.ArrayList;

public class GenreAdapter
        extends RecyclerView.Adapter {

    private ArrayList<Genre> genres = new ArrayList<>();
    /**
     * Rebuilt from genres by applyFilter, and read only while filtering is true.
     */
    private ArrayList<Genre> filteredGenres = new ArrayList<>();
    private boolean filtering = false;
    /**
     * Held lowercased so setFilter can skip a rebuild when the same text arrives again; null when
     * no filter is stored.
     */
    private String filterText;

    private boolean useAlbumColor;
    private ColorPalette colorCache;
    private Drawable placeholderArt;
    private int defaultArtBackground;
    private int cornerRadius;
    private int albumArtSize;
    private GenreClickListener clickListener;
    private GenreLongClickListener longClickListener;

    public interface GenreClickListener {
        void onGenreClick(Genre genre);
        void onMoreClick(Genre genre);
    }

    public interface GenreLongClickListener {
    }

    public GenreAdapter(Context context, boolean useAlbumColor) {
        this.colorCache = new ColorPalette();
        this.useAlbumColor = useAlbumColor;
        this.placeholderArt = context.getDrawable(R.drawable.album_art_unknown_song_item);
        this.albumArtSize = context.getResources().getDimensionPixelSize(R.dimen.song_item_album_art_width);
        this.cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.four_dp);
        // bindGenre reads the fixed background only when album colours are off, so it is loaded
        // only in that case.
        if (!this.useAlbumColor) {
            this.defaultArtBackground = context.getResources().getColor(R.color.defaultAlbumArtBackgroundGlass);
        }
    }

    /**
     * Needs filterText to be non-null; setFilter sets it before calling. A single character is
     * compared only with the first character of the whole title, so filter "j" keeps "Jazz" and
     * "jungle" but not "Acid Jazz".
     */
    private void applyFilter() {
        filteredGenres.clear();
        String lfilt = filterText.toLowerCase();
        if (filterText.length() == 0) {
            filteredGenres.addAll(genres);
        } else if (filterText.length() == 1) {
            for (int i = 0; i < genres.size(); i++) {
                String title = genres.get(i).getTitle().toLowerCase();
                if (title.charAt(0) == lfilt.charAt(0)) {
                    filteredGenres.add(genres.get(i));
                }
            }
        } else {
            // A genre matches when any word of its title starts with any word of the filter
            ArrayList<String> filterTokens = UiUtils.tokenize(lfilt);
            for (int i = 0; i < genres.size(); i++) {
                // Set on the first match so both loops stop, which adds each genre at most once
                // even when several title words match.
                boolean added = false;
                Genre gr = genres.get(i);
                ArrayList<String> genreTokens = UiUtils.tokenize(gr.getTitle().toLowerCase());
                for (String genreTk : genreTokens) {
                    for (String filterTk : filterTokens) {
                        if (genreTk.startsWith(filterTk)) {
                            filteredGenres.add(gr);
                            added = true;
                            break;
                        }
                    }
                    if (added) break;
                }
            }
        }
        // Rows can appear, vanish or move anywhere, so the whole list is refreshed rather than
        // single rows.
        notifyDataSetChanged();
    }

    public void setClickListener(GenreClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Turning filtering off clears and redraws only when a non-empty filter text was stored.
     * Turning it on lowercases text first, so "Rock" after "rock" yields an equal string and skips
     * the rebuild; text must not be null in that case.
     */
    public void setFilter(boolean filtering, String text) {
        this.filtering = filtering;
        if (!this.filtering) {
            if (this.filterText != null && !this.filterText.isEmpty()) {
                this.filterText = null;
                filteredGenres.clear();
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
     * Stores the given list itself. An active filter is reapplied to it.
     */
    public void setGenres(ArrayList<Genre> genres) {
        this.genres = genres;
        if (filtering) applyFilter();
        else this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGenreViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindGenre((GenreViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // The list chosen here defines every position the RecyclerView uses, so bind, id and click
        // lookups pick the same list by the same flag.
        return filtering ? this.filteredGenres.size() : this.genres.size();
    }

    public void bindGenre(GenreViewHolder holder, int position) {
        Genre genre = filtering ? filteredGenres.get(position) : genres.get(position);

        holder.itemView.setTag(R.id.KEY_ID, genre.getId());
        holder.titleView.setText(genre.getTitle());
        // Integer.valueOf needs a numeric id string; a non-numeric id throws
        // NumberFormatException.
        holder.icon.setBackgroundColor(useAlbumColor ? colorCache.colorAt(Integer.valueOf(genre.getId())) : defaultArtBackground);

        String initials = String.valueOf(genre.getTitle().charAt(0));
        // Colour 0 is fully transparent, so the background colour set on the icon above shows
        // behind the letter.
        Drawable drawable = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().bold().endConfig()
            .buildRect(initials, 0);
        holder.icon.setImageDrawable(drawable);
    }


    @Override
    public long getItemId(int position) {
        if (filtering) {
            // Long.valueOf likewise needs the id string to be numeric.
            return Long.valueOf(filteredGenres.get(position).getId());
        } else {
            return Long.valueOf(genres.get(position).getId());
        }
    }

    public GenreViewHolder createGenreViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_genre, parent, false);
        return new GenreViewHolder(itemView);
    }

    public class GenreViewHolder
        extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener{

        ImageView icon;
        TextView titleView;

        public GenreViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.genre_icon);
            titleView = itemView.findViewById(R.id.genre_title);

            icon.setClipToOutline(true);
            // The outline is computed from the view's current size, so the rounded clip follows
            // whatever size layout gives the icon; cornerRadius comes from the enclosing adapter.
            icon.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });

            itemView.setOnClickListener(GenreAdapter.GenreViewHolder.this);
            itemView.setOnLongClickListener(GenreAdapter.GenreViewHolder.this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // NO_POSITION means the row is no longer tied to an adapter item, for example
                // during a pending data change, so there is no genre to report.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                Genre genre = filtering ? filteredGenres.get(getAdapterPosition()) : genres.get(getAdapterPosition());
                if (view.getId() == R.id.more_button) {
                    clickListener.onMoreClick(genre);
                } else {
                    clickListener.onGenreClick(genre);
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true marks the long press as consumed, so Android does not follow it with
            // a click.
            return true;
        }
    }
}
