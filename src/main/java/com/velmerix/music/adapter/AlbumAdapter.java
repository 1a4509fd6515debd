/*
 * Shows a grid of album cards in a RecyclerView and loads each cover through Glide at a fixed size
 * worked out from the screen width. setAlbums supplies the full list, and setFilter narrows it
 * into filteredAlbums by a lowercased query. The isFiltering flag decides which of the two lists
 * every position lookup, count, id and click uses. bindAlbum puts the placeholder back on a
 * recycled row that last showed another album, cancels that row's earlier load and starts a new
 * one. Clicks look up the row's current position in the active list and go to the
 * AlbumActionListener.
 */
package com.velmerix.music.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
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
import com.velmerix.music.model.Track;
import com.velmerix.music.util.UiUtils;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter {

    /**
     * Context passed to every Glide.with call, so image loads follow its lifecycle.
     */
    private Context mContext;
    private ArrayList<Track> albums = new ArrayList<>();
    private ArrayList<Track> filteredAlbums = new ArrayList<>();
    private AlbumActionListener actionListener;
    private Drawable placeholderArt;
    private int cornerRadius;
    private boolean isFiltering = false;
    private ColorPalette colorCache = new ColorPalette();
    private OnItemLongClickListener longClickListener;
    private int albumArtSize;
    /**
     * Lowercased filter text, or null while no filter is set; setFilter compares a new query
     * against it to skip repeating the same filter.
     */
    private String query;

    /**
     * Assigned only when useAlbumColors is false, which is the only case in which bindAlbum reads
     * it.
     */
    private int defaultBackgroundColor;
    private boolean useAlbumColors;

    public AlbumAdapter(Context context, Activity activity, int spacing, boolean useAlbumColors) {
        this.mContext = context;
        this.useAlbumColors = useAlbumColors;
        // Versions above LOLLIPOP_MR1 get album_art_unknown_album_item; older ones get the _v21
        // variant.
        placeholderArt = context.getDrawable(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ? R.drawable.album_art_unknown_album_item :
                R.drawable.album_art_unknown_album_item_v21);
        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.four_dp);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Takes half of the screen width left after two spacings plus half a spacing, then two
        // thirds of that. With widthPixels 1080 and spacing 16: (1080 - 32 - 8) / 2 = 520, then
        // 520 * 2 / 3 truncates to 346 pixels.
        this.albumArtSize = (metrics.widthPixels - (spacing * 2) - (spacing / 2)) / 2;
        this.albumArtSize = (int) (albumArtSize * 2f / 3f);

        if (!useAlbumColors) {
            defaultBackgroundColor = context.getResources().getColor(R.color.defaultAlbumArtBackgroundGlass);
        }
    }

    public void setActionListener(AlbumActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Rebuilds filteredAlbums from albums using query, which must be non-null here, then refreshes
     * the whole list.
     */
    private void filterAlbums() {
        this.filteredAlbums.clear();

        String constraint = query.toLowerCase();
        if (query.length() == 0) {
            filteredAlbums.addAll(albums);
        } else if (query.length() == 1) {
            for (Track album : albums) {
                char first = album.getTitle().toLowerCase().charAt(0);
                char queryChar = constraint.charAt(0);
                if (first == queryChar) {
                    filteredAlbums.add(album);
                }
            }
        } else {
            // Longer queries keep an album when any token of its lowercased title starts with any
            // query token.
            ArrayList<String> queryTokens = UiUtils.tokenize(constraint);

            for (Track album : albums) {
                for (String token : UiUtils.tokenize(album.getTitle().toLowerCase())) {
                    boolean add = false;
                    for (String queryToken : queryTokens) {
                        if (token.startsWith(queryToken)) {
                            add = true;
                            filteredAlbums.add(album);
                            break;
                        }
                    }
                    // The inner break only leaves the query-token loop; this one also leaves the
                    // title-token loop, so an album is added at most once even when several tokens
                    // match.
                    if (add) {
                        break;
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    public void bindAlbum(AlbumViewHolder holder, int position) {
        Track album = isFiltering ? filteredAlbums.get(position) : albums.get(position);
        holder.titleView.setText(album.getTitle());
        holder.artistView.setText(album.getArtist());

        // The tag holds the id of the album this row last displayed. When it differs, the old
        // cover is replaced with the placeholder so it does not show under the new title while the
        // new load runs.
        String albumId = (String) holder.itemView.getTag(R.id.KEY_SONG_ID);
        if (albumId != null && !albumId.equals(album.getId())) {
            holder.albumArtView.setImageDrawable(placeholderArt);
        }

        // Cancels the load started by an earlier bind of this holder, so its result cannot land on
        // the row after it is recycled.
        Glide.with(mContext).clear(holder.artTarget);
        holder.artTarget = null;

        if (useAlbumColors) {
            // An album id that is not a decimal integer string falls back to the position.
            holder.albumArtView.setBackgroundColor(colorCache.colorAt(album.getId(), position));
        } else {
            holder.albumArtView.setBackgroundColor(defaultBackgroundColor);
        }

        // Loads into a bare Target rather than the ImageView, so Glide decodes at albumArtSize and
        // the callbacks below set the drawable.
        holder.artTarget = Glide
                .with(mContext)
                .load("file:" + album.getAlbumArtPath())
                .into(new Target<Drawable>() {
                    private Request request;

                    @Override
                    public void getSize(SizeReadyCallback cb) {
                        // Reports an albumArtSize square at once, so the load never waits for the
                        // view to be measured.
                        cb.onSizeReady(albumArtSize, albumArtSize);
                    }

                    @Override
                    public void removeCallback(SizeReadyCallback cb) {

                    }

                    @Override
                    public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                        holder.albumArtView.setImageDrawable(drawable);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // A missing or unreadable cover file shows the placeholder.
                        holder.albumArtView.setImageDrawable(placeholderArt);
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

                    // Keeping the request here lets Glide find it through getRequest when clear is
                    // called on this target.
                    @Override
                    public void setRequest(Request request) {
                        this.request = request;
                    }

                    @Override
                    public Request getRequest() {
                        return request;
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {

                    }
                });

        // Recorded after the load starts, so the next bind of this holder can tell whether the
        // album changed.
        holder.itemView.setTag(R.id.KEY_SONG_ID, album.getId());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateAlbumHolder(parent, viewType);
    }

    /**
     * Turning filtering off drops the stored query and the filtered rows, refreshing only when a
     * non-empty query was set. Turning it on stores the lowercased query and refilters, unless it
     * equals the stored one.
     */
    public void setFilter(boolean isFiltering, String query) {
        this.isFiltering = isFiltering;
        if (!this.isFiltering) {
            if (this.query != null && !this.query.isEmpty()) {
                this.query = null;
                filteredAlbums.clear();
                notifyDataSetChanged();
            }
        } else {
            String q = query.toLowerCase();
            if (this.query != null && this.query.equals(query.toLowerCase())) {
                return;
            }
            this.query = q;
            filterAlbums();
        }
    }

    public AlbumViewHolder inflateAlbumHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_card_album, parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAlbum((AlbumViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // Counts whichever list isFiltering selects, matching the lookup in bindAlbum.
        return isFiltering ? filteredAlbums.size() : albums.size();
    }

    @Override
    public long getItemId(int position) {
        // Stable ids come from parsing the album id as a long; any exception, such as one from a
        // non-numeric id, falls back to the position.
        try {
            return isFiltering ? Long.valueOf(filteredAlbums.get(position).getId()) :
                    Long.valueOf(albums.get(position).getId());
        } catch (Exception exc) {
            return position;
        }
    }

    private long lastUpdateTime = 0;

    /**
     * The list is kept by reference. While filtering, filteredAlbums is recomputed from it.
     */
    public void setAlbums(ArrayList<Track> albums) {
        this.albums = albums;
        if (isFiltering) filterAlbums();
        else notifyDataSetChanged();
    }

    public interface AlbumActionListener {
        void onAlbumClick(Track album);

        void onAlbumMoreClick(Track album);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    /**
     * Holds the card views and the Glide target currently loading into them.
     */
    public class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView titleView;
        TextView artistView;
        ImageView albumArtView;
        ImageView moreButton;
        /**
         * Set by bindAlbum so the next bind can clear this load.
         */
        Target<Drawable> artTarget;

        public AlbumViewHolder(View view) {
            super(view);
            albumArtView = view.findViewById(R.id.album_art);
            titleView = view.findViewById(R.id.album_title);
            artistView = view.findViewById(R.id.album_artist);
            moreButton = view.findViewById(R.id.more_button);

            albumArtView.setClipToOutline(true);
            // Rounds the cover corners by cornerRadius pixels; clipToOutline above makes the
            // rounded outline clip the image.
            albumArtView.setOutlineProvider(new ViewOutlineProvider() {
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
        public void onClick(View view) {
            if (actionListener != null) {
                // NO_POSITION occurs while the row is being removed or before a pending layout,
                // when no list entry can be looked up.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                Track album = isFiltering ? filteredAlbums.get(getAdapterPosition()) : albums.get(getAdapterPosition());
                // The more button and the card share this listener, so the view id decides which
                // callback runs.
                if (view.getId() == R.id.more_button) {
                    actionListener.onAlbumMoreClick(album);
                } else {
                    actionListener.onAlbumClick(album);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(v, getAdapterPosition());
            }
            // The long press is consumed even when no listener is set, and getAdapterPosition is
            // forwarded without a check.
            return true;
        }
    }

}
