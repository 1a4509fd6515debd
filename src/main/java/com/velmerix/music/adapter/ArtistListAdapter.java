/*
 * Shows artists in a RecyclerView, each row with its title, track and album counts, a rounded art
 * thumbnail and a more button. The caller supplies the artists with setArtists and a map from
 * artist id to album ids with setAlbumIdsByArtist. A row is only filled once its artist has an
 * entry in that map. setSearchMode switches every lookup (count, bind, item id, click) between the
 * full list and a filtered copy that applyFilter rebuilds. Art comes from the artist's first album
 * id and is loaded through Glide into a target kept on the holder, so that a later bind can cancel
 * it.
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
import com.velmerix.music.model.Playlist;
import com.velmerix.music.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ArtistListAdapter extends RecyclerView.Adapter {
    public static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");

    private ArtistClickListener clickListener;
    private ArtistLongClickListener longClickListener;
    private ArrayList<Playlist> artists = new ArrayList<>();
    /**
     * Rebuilt by applyFilter from artists and only read while filtering is true.
     */
    private ArrayList<Playlist> filteredArtists = new ArrayList<>();
    /**
     * Stored lowercased by setSearchMode. It is reset to null when search mode is left with a
     * non-empty query, and applyFilter needs it non-null.
     */
    private String searchQuery;
    private boolean filtering = false;
    private ColorPalette colorGenerator = new ColorPalette();

    /**
     * Maps an artist id to that artist's album ids in the order supplied. The first id picks the
     * row's art and color key. setAlbumIdsByArtist replaces the whole map.
     */
    private Map<String, ArrayList<String>> albumIdsByArtist = new HashMap<>();

    /**
     * Only set when dynamicColors is false. Every row then uses this one color behind its art.
     */
    private int backgroundColor;
    private Context mContext;
    private Drawable placeholderDrawable;
    private int cornerRadius;
    private int albumArtSize;
    private boolean dynamicColors;

    public ArtistListAdapter(Context context, boolean dynamicColors) {
        this.mContext = context;
        this.dynamicColors = dynamicColors;

        placeholderDrawable = context.getDrawable(R.drawable.artist_icon);
        albumArtSize = context.getResources().getDimensionPixelSize(R.dimen.song_item_album_art_width);
        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.four_dp);

        if (!this.dynamicColors) {
            backgroundColor = context.getResources().getColor(R.color.defaultAlbumArtBackgroundGlass);
        }
    }

    /**
     * Rebuilds filteredArtists from artists using searchQuery, then redraws the whole list because
     * any row may have come or gone. It is reached only after setSearchMode has stored a query, or
     * from setArtists while filtering.
     */
    private void applyFilter() {
        filteredArtists.clear();

        String query = searchQuery.toLowerCase();

        // An empty query keeps every artist.
        if (searchQuery.length() == 0) {
            filteredArtists.addAll(artists);
        } else if (searchQuery.length() == 1) {
            for (Playlist playlist: artists)
                if (playlist.getTitle().toLowerCase().charAt(0) == query.charAt(0))
                    filteredArtists.add(playlist);
        } else {
            // Break the search query into tokens
            ArrayList<String> tokens = UiUtils.tokenize(query);

            for (Playlist playlist: artists) {
                String title = playlist.getTitle().toLowerCase();
                ArrayList<String> words = UiUtils.tokenize(title);

                // An artist matches when any title word starts with any query token
                boolean matched = false;
                // The matched flag ends both loops at the first hit, so each artist is added at
                // most once. For example, a query token "ro" keeps an artist whose title words
                // include "rock".
                for (String w : words) {
                    for (String t : tokens) {
                        if (w.startsWith(t)) {
                            filteredArtists.add(playlist);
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

    public void setClickListener(ArtistClickListener listener) {
        this.clickListener = listener;
    }

    public interface ArtistClickListener {
        void onArtistClick(Playlist artist);
        void onArtistMoreClick(Playlist artist);
    }

    public interface ArtistLongClickListener {
        void onItemLongClick(View view, int position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindViewHolder((ArtistViewHolder) viewHolder, position);
    }

    /**
     * Fills a row from whichever list is shown, so position must index that list. The art, and
     * with dynamic colors the background, both follow the artist's first album id.
     */
    public void bindViewHolder(final ArtistViewHolder holder, int position) {
        ArrayList<Playlist> data = (filtering ? filteredArtists : artists);
        final Playlist p = data.get(position);

        // Any art load still running for this holder's previous bind is cancelled.
        if (holder.artTarget != null) {
            Glide.with(mContext).clear(holder.artTarget);
            holder.artTarget = null;
        }

        // Rows are only filled in once the artist's album ids are known
        if (albumIdsByArtist.containsKey(p.getId())) {
            ArrayList<String> albumIds = albumIdsByArtist.get(p.getId());
            String albumIdForArt = null;

            // If the entry is mapped but null or empty, albumIdForArt stays null. The row then
            // starts no art load, and with dynamic colors its color key becomes the artist id.
            if (albumIds != null && !albumIds.isEmpty()) {
                albumIdForArt = albumIds.get(0);
            }

            holder.titleView.setText(p.getTitle());
            // Joins the track count text and the album count text with a bullet between them.
            holder.countsView.setText(p.getNumTracksText() + " \u2022 " + p.getNumAlbumsText());

            String previousId = (String) holder.itemView.getTag(R.id.KEY_ID);
            // If the holder last showed a different artist, its old artwork is swapped for the
            // placeholder so it is not seen while the new art loads. On a first bind there is no
            // tag, so the layout's own image stays.
            if (previousId != null && !previousId.equals(p.getId()))
                holder.albumArt.setImageDrawable(placeholderDrawable);
            holder.itemView.setTag(R.id.KEY_ID, p.getId());

            if (dynamicColors) {
                String colorKey;
                if (albumIdForArt != null)
                    colorKey = albumIdForArt;
                else
                    colorKey = p.getId();

                // The key is the first album id, or the artist id when there is none. A key that
                // is not a decimal integer string falls back to the position.
                holder.albumArt.setBackgroundColor(colorGenerator.colorAt(colorKey, position));
            } else holder.albumArt.setBackgroundColor(backgroundColor);

            if (albumIdForArt != null) {
                // Long.parseLong throws NumberFormatException if the first album id is not a
                // decimal long.
                Uri uri = ContentUris.withAppendedId(albumArtUri, Long.parseLong(albumIdForArt));

                // The returned target is kept on the holder so that its next bind can cancel this
                // request through Glide.clear.
                holder.artTarget = Glide.with(mContext)
                        .load(uri)
                        .into(new Target<Drawable>() {
                            private Request request;

                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                // The result is drawn into the holder captured at bind time. The
                                // cancel in the next bind keeps a late result from landing on a
                                // reused row.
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
                                // Reports a fixed square of albumArtSize pixels, so Glide sizes
                                // the image without waiting for the view to be measured.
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
        }

        // Title and album tags are set for every bound row, including unfilled ones. The id tag
        // is only set when a row is filled, so the next fill compares against the artist shown.
        holder.itemView.setTag(R.id.KEY_TITLE, p.getTitle());
        holder.itemView.setTag(R.id.KEY_ALBUMS_COUNT, p.getNumTracksText());
    }

    public ArtistViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_artist, parent, false);

        return new ArtistViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // The count comes from the same list that binding and clicks read, so adapter positions
        // line up across them.
        return (filtering ? filteredArtists : artists).size();
    }

    @Override
    public long getItemId(int position) {
        // An artist id such as "17" gives item id 17. An id that is not a decimal long falls back
        // to the position.
        try {
            ArrayList<Playlist> data = (filtering ? filteredArtists : artists);
            return Long.valueOf(data.get(position).getId());
        } catch (NumberFormatException e) {
            return position;
        }
    }

    public void setAlbumIdsByArtist(Map<String, ArrayList<String>> albumIdsByArtist) {
        // Every row is rebound so that rows whose artist now has an entry get filled in.
        this.albumIdsByArtist = albumIdsByArtist;
        notifyDataSetChanged();
    }

    /**
     * Turning search off drops the query and the filtered list, and it redraws only if a non-empty
     * query was active. Turning it on lowercases the query and refilters, unless the query equals
     * the stored one. For example, "Ab" after "ab" returns without a redraw. query must be
     * non-null when searching.
     */
    public void setSearchMode(boolean searching, String query) {
        filtering = searching;
        if (!filtering) {
            if (searchQuery != null && !searchQuery.isEmpty()) {
                searchQuery = null;
                filteredArtists.clear();
                notifyDataSetChanged();
            }
        } else {
            String qLower = query.toLowerCase();
            if (searchQuery != null && searchQuery.equals(query.toLowerCase()))
                return;

            searchQuery = qLower;
            applyFilter();
        }
    }

    public void setArtists(ArrayList<Playlist> playlists) {
        // The given list itself is stored. While filtering, the filtered copy is rebuilt from it
        // at once.
        this.artists = playlists;
        if (filtering) applyFilter();
        else notifyDataSetChanged();
    }

    /**
     * Holds a row's views and its pending art target, and handles taps and long presses on the row
     * and its more button.
     */
    public class ArtistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView titleView, countsView;
        ImageView albumArt;
        ImageView moreButton;
        Target<Drawable> artTarget;

        public ArtistViewHolder(View itemView) {
            super(itemView);

            albumArt = itemView.findViewById(R.id.album_art);
            titleView = itemView.findViewById(R.id.artist_title);
            countsView = itemView.findViewById(R.id.artist_song_num);
            moreButton = itemView.findViewById(R.id.more_button);

            albumArt.setClipToOutline(true);
            albumArt.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // Rounds the art's corners by cornerRadius. Because clip to outline is on, the
                    // image is cut to that rounded shape.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            moreButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                int pos = getAdapterPosition();
                // NO_POSITION means the holder is no longer tied to an adapter item, for example
                // during a removal, so the tap is dropped.
                if (pos == RecyclerView.NO_POSITION) return;
                Playlist artist = (filtering ? filteredArtists : artists).get(pos);

                // The more button shares this handler, so the view's id decides which callback
                // runs.
                if (v.getId() == R.id.more_button)
                    clickListener.onArtistMoreClick(artist);
                else clickListener.onArtistClick(artist);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // The long click is always consumed, whether or not a listener is set.
            if (longClickListener != null)
                longClickListener.onItemLongClick(v, getAdapterPosition());
            return true;
        }
    }
}
