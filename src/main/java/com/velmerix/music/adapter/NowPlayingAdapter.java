/*
 * Backs a RecyclerView of the now-playing song list. It binds title, artist, album art and row
 * colors, and handles taps, long-press selection, drag reordering and swipe removal. Each position
 * is looked up in one of three sources, checked in the same order everywhere: filteredSongs while
 * a filter is on, else songIds looked up in songMap when useSongIds is set, else songs. setSongs,
 * setSongIds and setFilter replace or narrow the data. removeSong and onSongDeleted keep the lists
 * in step and send row-removal notices, and listeners receive clicks, removals, moves, selection
 * changes and empty-state changes.
 */
package com.velmerix.music.adapter;

import android.content.ContentUris;
import android.content.Context;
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

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.Request;
import com.velmerix.music.R;
import com.velmerix.music.artwork.ColorPalette;
import com.velmerix.music.database.entity.Song;
import com.velmerix.music.service.PlayerService;
import com.velmerix.music.util.UiUtils;
import com.velmerix.music.widget.touch.DragStartListener;
import com.velmerix.music.widget.touch.ItemTouchAdapter;
import com.velmerix.music.widget.touch.ItemTouchViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NowPlayingAdapter extends
		RecyclerView.Adapter implements ItemTouchAdapter {

	/**
	 * bindSong appends the numeric album id to this base with ContentUris to build the Glide load
	 * source.
	 */
	public static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

	/**
	 * Must never be null, because bindSong calls equals on it for every row.
	 */
	private String playingSongId = "";


	private DragStartListener dragStarter;
	private Drawable playingForeground;
	private int playingColor;
	private int selectedColor;
	/**
	 * Drag state: pressedPosition and movedSongId are set when the drag handle is pressed, and
	 * dropPosition by each onItemMove. onItemClear reports a move only when both positions are
	 * set, then resets them to NO_POSITION (-1).
	 */
	private int pressedPosition = -1;
	private int dropPosition = -1;
	private String movedSongId;

	private List<Song> songs = new ArrayList<>();
	/**
	 * Rows shown while filtering is true; only filterSongs rebuilds it from songs.
	 */
	private ArrayList<Song> filteredSongs = new ArrayList<>();
	private boolean filtering = false;
	private Context mContext;
	/**
	 * Keyed by full song id; it turns entries of songIds into Song objects when useSongIds is set.
	 */
	private Map<String, Song> songMap = new HashMap<>();
	private List<String> songIds = new ArrayList<>();
	private long playlistId = 0;
	private int albumArtSize;
	private int cornerRadius;
	private Drawable defaultArt;
	private boolean showAlbumArt;
	private boolean useSongIds = false;
	/**
	 * The lower-cased current filter text, or null after the filter is turned off. filterSongs
	 * reads it without a null check, so it must be set first.
	 */
	private String query;
	private int scrollOffset = 0;

	private boolean selectionMode = false;
	/**
	 * Works as a set of selected full song ids: values are always empty strings and only keys are
	 * read.
	 */
	private Map<String, String> selectedSongs = new HashMap<>();
	private ColorPalette colorPicker = new ColorPalette();

	/**
	 * Only assigned when album art is hidden, which is the only case in which bindSong reads it.
	 */
	private int fallbackColor;

	private SongClickListener clickListener;
	private SongActionListener actionListener;

	private SelectionListener selectionListener;
	private EmptyStateListener emptyStateListener;

	public interface SongClickListener {
		void onSongClicked(View v, Song song);
		void onMoreClicked(Song song);
	}

	public interface SongActionListener {
		void onSongRemoved(Song song);
		void onSongMoved(String songId, int position);
	}

	public interface EmptyStateListener {
		void onEmptyChanged(boolean isEmpty);
	}

	public interface SelectionListener {
		void onSelectionStarted();
		void onSelectionCleared();
	}

	/**
	 * Redraws every row because both the old and the new playing rows change background and art.
	 */
	public void setPlayingSongId(String id) {
		playingSongId = id;
		notifyDataSetChanged();
	}

	public void setActionListener(SongActionListener mActionListener) {
		actionListener = mActionListener;
	}

	public void setClickListener(SongClickListener listener) {
		clickListener = listener;
	}

	public void setSelectionListener(SelectionListener listener) {
		selectionListener = listener;
	}

	/**
	 * artTarget holds the row's pending Glide load so bindSong can cancel it when the holder is
	 * reused.
	 */
	public class SongViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnLongClickListener, ItemTouchViewHolder {
		ImageView albumArtView;
		TextView titleView;
		TextView artistView;
		ImageView moreButton;
		ImageView dragHandle;
		Target<Drawable> artTarget;

		public SongViewHolder(View itemView) {
			super(itemView);
			albumArtView = itemView.findViewById(R.id.album_art);
			titleView = itemView.findViewById(R.id.song_title);
			artistView = itemView.findViewById(R.id.song_artist);
			moreButton = itemView.findViewById(R.id.more_button);
			dragHandle = itemView.findViewById(R.id.drag_handle);

			// Clips the art to a rounded rectangle of cornerRadius pixels, sized from the view's
			// current width and height.
			albumArtView.setClipToOutline(true);
			albumArtView.setOutlineProvider(new ViewOutlineProvider() {
				@Override
				public void getOutline(View v, Outline outline) {
					outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), cornerRadius);
				}
			});

			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
			moreButton.setOnClickListener(this);
			// Only ACTION_DOWN starts a drag. The song id is captured here, before any swap moves
			// rows, so onItemClear can report which song moved.
			dragHandle.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
						// Drags never start while selection mode or a filter is on. Returning false
						// lets the touch go on to other handlers.
						if(selectionMode || filtering) return false;
						if(dragStarter != null) {
							pressedPosition = SongViewHolder.this.getAdapterPosition();
							// Drags are refused while filtering, so the song is looked up without
							// filteredSongs. The stored id drops its first ten characters.
							movedSongId = (useSongIds ? songMap.get(songIds.get(pressedPosition)) :
									songs.get(pressedPosition)).getSongId().substring(10);
							dragStarter.onStartDrag(SongViewHolder.this);
						}
					}
					return false;
				}
			});
		}

		@Override
		public void onClick(View v) {
			int position = getAdapterPosition();
			// The holder has no adapter position while its row is being removed or rebound, so the
			// tap is ignored.
			if(position == RecyclerView.NO_POSITION) return;

			// In selection mode a tap only toggles membership. The more button needs no handling
			// here because bindSong hides it in this mode.
			if(selectionMode) {
				Song song = filtering ? filteredSongs.get(position) :
						useSongIds ? songMap.get(songIds.get(position)) : songs.get(position);
				String songId = song.getSongId();
				if(selectedSongs.containsKey(songId)) {
					selectedSongs.remove(songId);
				} else {
					selectedSongs.put(songId, "");
				}
				// A full refresh is used because the toggled row's background color changes.
				notifyDataSetChanged();
				return;
			}

			if(clickListener != null) {
				Song song = filtering ? filteredSongs.get(position) :
						useSongIds ? songMap.get(songIds.get(position)) : songs.get(position);
				// One listener serves both the row and the more button, so the clicked view's id
				// tells them apart.
				if(v.getId() == R.id.more_button) {
					clickListener.onMoreClicked(song);
				} else {
					clickListener.onSongClicked(v, song);
				}
			}
		}

		@Override
		public boolean onLongClick(View v) {
			// Returning true consumes the long press even without a position, so no plain click
			// follows it.
			if(getAdapterPosition() == RecyclerView.NO_POSITION) return true;
			// onSelectionStarted fires only for the first long press; later ones while selecting
			// just add the song.
			if(!selectionMode && selectionListener != null) {
				selectionListener.onSelectionStarted();
			}
			selectionMode = true;
			Song song = filtering ? filteredSongs.get(getAdapterPosition()) :
					useSongIds ? songMap.get(songIds.get(getAdapterPosition())) : songs.get(getAdapterPosition());
			selectedSongs.put(song.getSongId(), "");
			notifyDataSetChanged();
			return true;
		}

		@Override
		public void onItemSelected() {
		}

		@Override
		public void onItemClear() {
			// Sends one move per drag, carrying the final drop position rather than each swap.
			// Both positions are reset afterwards so the next gesture starts clean.
			if(actionListener != null) {
				if(pressedPosition != RecyclerView.NO_POSITION && dropPosition != RecyclerView.NO_POSITION) {
					actionListener.onSongMoved(movedSongId, dropPosition);
				}
			}
			pressedPosition = RecyclerView.NO_POSITION;
			dropPosition = RecyclerView.NO_POSITION;
		}
	}

	public NowPlayingAdapter(Context context, DragStartListener listener, boolean showAlbumArt,
							 int playingColor, int selectedColor) {
		mContext = context;
		this.showAlbumArt = showAlbumArt;
		defaultArt = context.getDrawable(R.drawable.album_art_unknown_song_item);
		albumArtSize = context.getResources().getDimensionPixelSize(R.dimen.song_item_album_art_width);
		cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.four_dp);
		this.playingColor = playingColor;
		this.selectedColor = selectedColor;
		dragStarter = listener;

		playingForeground = context.getDrawable(R.drawable.playing_item_album_art_foreground);
		// The fallback color is loaded only when art is hidden, matching the single place it is
		// read.
		if(!this.showAlbumArt)
			fallbackColor= context.getResources().getColor(R.color.defaultAlbumArtBackgroundGlass);
	}

	@Override
	public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindSong((SongViewHolder) holder, position);
	}

	public SongViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).
				inflate(R.layout.item_song_now_playing, parent, false);
		return new SongViewHolder(v);
	}

	/**
	 * Any Glide load left on a reused holder is cancelled first, so a late result for the previous
	 * song cannot overwrite this row's art.
	 */
	public void bindSong(final SongViewHolder holder, int position) {
		Song song = filtering ? filteredSongs.get(position) :
				useSongIds ? songMap.get(songIds.get(position)) : songs.get(position);

		if(holder.artTarget != null) {
			Glide.with(mContext).clear(holder.artTarget);
			holder.artTarget = null;
		}

		holder.titleView.setText(song.getTitle());
		holder.artistView.setText(song.getArtist());

		// The KEY_SONG_ID tag records the song the holder last showed. Art resets to the default
		// only when the song changes, so rebinding the same song keeps its loaded image.
		final String prevId = (String) holder.itemView.getTag(R.id.KEY_SONG_ID);
		if(prevId != null && !prevId.equals(song.getSongId())) {
			holder.albumArtView.setImageDrawable(defaultArt);
		}

		final String songId = song.getSongId();
		// The playing row shows playingForeground instead of album art and starts no art load. In
		// selection mode the selected color wins over the playing color.
		if(playingSongId.equals(songId)) {
			if(selectionMode) {
				if(selectedSongs.containsKey(songId)) {
					holder.itemView.setBackgroundColor(selectedColor);
				} else {
					holder.itemView.setBackgroundColor(playingColor);
				}
				// The handle and more button are hidden while selecting, matching the touch
				// handler that refuses drags in that mode.
				holder.dragHandle.setVisibility(View.INVISIBLE);
				holder.moreButton.setVisibility(View.INVISIBLE);
			} else {
				holder.itemView.setBackgroundColor(playingColor);
				holder.dragHandle.setVisibility(View.VISIBLE);
				holder.moreButton.setVisibility(View.VISIBLE);
			}
			holder.albumArtView.setImageDrawable(playingForeground);

		} else {
			if(selectionMode) {
				if(selectedSongs.containsKey(songId)) {
					holder.itemView.setBackgroundColor(selectedColor);
				} else {
					holder.itemView.setBackgroundColor(0);
				}
				holder.dragHandle.setVisibility(View.INVISIBLE);
				holder.moreButton.setVisibility(View.INVISIBLE);
			} else {
				holder.itemView.setBackgroundColor(0);
				holder.dragHandle.setVisibility(View.VISIBLE);
				holder.moreButton.setVisibility(View.VISIBLE);
			}

			if(showAlbumArt) {
				// The color is picked from the id after its first ten characters, which must parse
				// as an int or Integer.valueOf throws.
				int bkg = colorPicker.colorAt(Integer.valueOf(song.getSongId().substring(10)));
				holder.albumArtView.setBackgroundColor(bkg);
			} else {
				holder.albumArtView.setBackgroundColor(fallbackColor);
			}

			String albumId = song.getAlbumId();
			if (albumId != null) {
				Uri artUri = ContentUris.withAppendedId(ALBUM_ART_URI, Long.parseLong(albumId));
				holder.artTarget = Glide.with(mContext).load(artUri)
						.into(new Target<Drawable>() {
                            @Override
                            public void onLoadFailed(Drawable placeholder) {
                                holder.albumArtView.setImageDrawable(defaultArt);
                            }

                            @Override
                            public void onLoadStarted(Drawable errorDrawable) {

                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {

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
                            public void getSize(SizeReadyCallback cb) {
                                cb.onSizeReady(albumArtSize, albumArtSize);
                            }

                            @Override
                            public void removeCallback(SizeReadyCallback cb) {
                            }

                            private Request request;

                            @Override
                            public Request getRequest() {
                                return request;
                            }

                            @Override
                            public void setRequest(Request request) {
                                this.request = request;
                            }

                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transi) {
                                holder.albumArtView.setImageDrawable(resource);
                            }
                        });

			} // end if albumid != null
		}
		holder.itemView.setTag(R.id.KEY_SONG_ID, song.getSongId());
	}

	/**
	 * The list is kept by reference, so removals through removeSong and onSongDeleted also change
	 * the caller's list.
	 */
	public void setSongs(List<Song> songs, long playlistId) {
		this.songs = songs;
		// songMap is rebuilt from the new list, so ids in songIds must be keys of it. No change
		// notification is sent here, except by the refilter while filtering.
		songMap = PlayerService.indexById(songs);
		this.playlistId = playlistId;
		// Refiltering keeps filteredSongs from holding songs of the replaced list.
		if(filtering) filterSongs();
		if(emptyStateListener != null) {
			emptyStateListener.onEmptyChanged(this.songs.isEmpty());
		}
	}

	/**
	 * Keeps the list by reference and sends no change notice. Any id that is not a key of songMap
	 * resolves to a null Song.
	 */
	public void setSongIds(boolean filtered, List<String> songIds) {
		this.useSongIds = filtered;
		this.songIds = songIds;
	}

	/**
	 * Get the size of dataset
	 *
	 * @return int
	 */
	@Override
	public int getItemCount() {
		// Uses the same source order as row lookup: filter first, then ids, then songs.
		if(filtering) return filteredSongs.size();
		if(useSongIds)
			return songIds.size();
		else
			return songs.size();
	}

	@Override
	public long getItemId(int position) {
		String fullId;
		if(filtering) {
			fullId = filteredSongs.get(position).getSongId();
		} else if(useSongIds) {
			fullId = songIds.get(position);
		} else {
			fullId = songs.get(position).getSongId();
		}
		// Long.valueOf throws NumberFormatException unless the whole id is numeric.
		return Long.valueOf(fullId);
	}

	private void filterSongs() {
		filteredSongs.clear();
		final String lowercaseQuery = query.toLowerCase();
		// Three rules apply. An empty query keeps every song; a one-character query keeps titles
		// whose first character matches; a longer query keeps a song when any title token starts
		// with any query token. For example, the title token "lover" matches the query token "lo".
		if(query.length() == 0) {
			filteredSongs.addAll(songs);
		} else if(query.length() == 1) {
			for(Song s: songs) {
				// charAt(0) is read, so titles must be non-empty when the query has one character.
				if(s.getTitle().toLowerCase().charAt(0) == lowercaseQuery.charAt(0)) {
					filteredSongs.add(s);
				}
			}
		} else {
			final ArrayList<String> tokens = UiUtils.tokenize(lowercaseQuery);
			innerloop: for(Song s: songs) {
				ArrayList<String> st = UiUtils.tokenize(s.getTitle().toLowerCase());
				for(String t: st) {
					for(String q: tokens) {
						if(t.startsWith(q)) {
							filteredSongs.add(s);
							// Jumping to the next song adds each song at most once, even when
							// several tokens match.
							continue innerloop;
						}
					}
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Turning the filter off clears the query and filtered rows, but notifies only when a
	 * non-empty query was set. query must not be null when the filter is turned on.
	 */
	public void setFilter(boolean filtering, String query) {
		this.filtering = filtering;
		if(!this.filtering) {
			if(this.query != null && !this.query.isEmpty()) {
				this.query = null;
				filteredSongs.clear();
				notifyDataSetChanged();
			}
			return;
		}
		String lowercaseQuery = query.toLowerCase();
		// nothing to do when the query did not change
		if(this.query != null && this.query.equals(query.toLowerCase())) {
			return;
		}
		// Stored lower-cased so the next call's comparison and filterSongs both see the same form.
		this.query = lowercaseQuery;
		filterSongs();
	}

	@Override
	public boolean onItemMove(int fromPosition, int toPosition) {
		dropPosition = toPosition;
		if(useSongIds) {
			Collections.swap(songIds, fromPosition, toPosition);
		} else {
			Collections.swap(songs, fromPosition, toPosition);
		}
		notifyItemMoved(fromPosition, toPosition);
		return false;
	}

	@Override
	public void onItemDismiss(int position) {
		// The listener hears of the removal before the adapter drops the song, so the song is
		// still in the lists when it is called.
		Song song = filtering ? filteredSongs.get(position) :
				(useSongIds ? songMap.get(songIds.get(position)) : songs.get(position));
		if(actionListener != null) {
			actionListener.onSongRemoved(song);
		}
		removeSong(song);
	}

	/**
	 * Matches the model song's id against the part of each song id after its first ten characters,
	 * whereas removeSong compares full ids. When useSongIds is set, only the songIds removal is
	 * notified.
	 */
	public void onSongDeleted(com.velmerix.music.model.Song deletedSong) {
		String id = deletedSong.getId();
		int li = -1;
		for(int i = 0; i < songs.size(); i++) {
			Song si = songs.get(i);
			if(si.getSongId().substring(10).equals(id)) {
				li = i;
				songs.remove(i);
				break;
			}
		}
		// Removes every songMap key whose id part matches, not only the first.
		songMap.keySet().removeIf(key -> key.substring(10).equals(id));
		// also need to do this in the sublist if is active
		if(useSongIds) {
			for(int i = 0; i < songIds.size(); i++) {
				if(songIds.get(i).substring(10).equals(id)) {
					songIds.remove(i);
					notifyItemRemoved(i);
					return;
				}
			}
			return;
		}
		if(li != -1) notifyItemRemoved(li);
	}

	/**
	 * Removes by full id from songs, songMap and selectedSongs, and from filteredSongs and songIds
	 * when those are in use. At most one notifyItemRemoved is sent, for the list that currently
	 * backs rows.
	 */
	public void removeSong(Song deletedSong) {
		String songId = deletedSong.getSongId();
		int index = -1;
		for(int i = 0; i < songs.size(); i++) {
			Song si = songs.get(i);
			if(si.getSongId().equals(songId)) {
				index = i;
				songs.remove(i);
				break;
			}
		}
		songMap.remove(deletedSong.getSongId());
		selectedSongs.remove(deletedSong.getSongId());
		// While filtering, the rows shown are filteredSongs, so only its removal is notified.
		if(filtering) {
			for(int i = 0; i < filteredSongs.size(); i++) {
				if(filteredSongs.get(i).getSongId().equals(songId)) {
					filteredSongs.remove(i);
					notifyItemRemoved(i);
					break;
				}
			}
		}
		// also need to do this in the sublist if is active
		if(useSongIds) {
			for(int i = 0; i < songIds.size(); i++) {
				if(songIds.get(i).equals(songId)) {
					songIds.remove(i);
					if(!filtering) notifyItemRemoved(i);
					return;
				}
			}
			return;
		}
		if(index != -1 && !filtering) notifyItemRemoved(index);
	}

	public boolean isSelectionMode() {
		return selectionMode;
	}

	/**
	 * Ends selection mode and redraws all rows so the selected backgrounds, handles and more
	 * buttons return to normal.
	 */
	public void clearSelection() {
		selectionMode = false;
		selectedSongs.clear();
		notifyDataSetChanged();
		if(selectionListener != null) {
			selectionListener.onSelectionCleared();
		}
	}

	/**
	 * Returns songs in list order rather than the order they were selected, and only those still
	 * in songs.
	 */
	public ArrayList<Song> getSelectedSongs() {
		ArrayList<Song> selected = new ArrayList<>();
		for(Song song: songs) {
			if(selectedSongs.containsKey(song.getSongId())) {
				selected.add(song);
			}
		}
		return selected;
	}

	public long getPlaylistId() {
		return playlistId;
	}

	/**
	 * With useSongIds set, builds a new list in songIds order, with null for ids missing from
	 * songMap. Otherwise it returns the backing list itself, so changes to the result affect the
	 * adapter.
	 */
	public ArrayList<Song> getSongs() {
		ArrayList<Song> allSongs = new ArrayList<>();
		if(useSongIds) {
			for (String songId: songIds) {
				Song song = songMap.get(songId);
				allSongs.add(song);
			}
			return allSongs;
		} else {
			return (ArrayList<Song>) songs;
		}
	}
}
