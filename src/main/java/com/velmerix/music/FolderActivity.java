/*
 * Shows the audio files of one folder from the device media store in a list, and lets the user
 * play, queue, share, edit, delete or add them to playlists, singly or through multi-select.
 * onCreate sets up the bars and views, then scheduleLoad starts LoadSongsTask through
 * loadRunnable. The task queries MediaStore off the main thread, filters by folderPath and stores
 * the cursor, with a MediaObserver on it, and the song list. A media change closes that cursor,
 * sets reloadNeeded and schedules a delayed reload, so the next playSong sends the whole folder to
 * the player service again.
 */
package com.velmerix.music;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmerix.music.adapter.FolderSongAdapter;
import com.velmerix.music.artwork.BackgroundLoader;
import com.velmerix.music.artwork.BlurLoader;
import com.velmerix.music.database.entity.Playlist;
import com.velmerix.music.dialog.DeletePlaylistDialog;
import com.velmerix.music.dialog.OptionsBottomSheet;
import com.velmerix.music.media.AlbumArtLoader;
import com.velmerix.music.model.Song;
import com.velmerix.music.widget.SearchBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * The shared state is songs, cursor and the flags reloadNeeded and loadScheduled; all are read and
 * written on the main thread, since only LoadSongsTask.doInBackground runs elsewhere and it
 * returns its result instead of touching fields.
 */
public class FolderActivity extends GlassActivity {
  private RecyclerView.LayoutManager layoutManager;
  private RecyclerView songsList;
  private Toolbar toolbar;
  private SearchBar searchBar;
  private RelativeLayout contentWrapper;
  private ImageView blurredBackground;
  private LinearLayout multiSelectBar;

  private OptionsBottomSheet actionSheet;
  private String folderPath;
  private Cursor cursor = null;

  private boolean glassEnabled = true;
  private boolean lightStatusBar = false;
  private int color = 0xFFFFFFFF;
  private ArrayList<Song> songs = new ArrayList<>();
  /**
   * Starts true so the first tap sends the whole folder as a new queue; it is cleared once
   * playListAt succeeds and set again by MediaObserver.
   */
  private boolean reloadNeeded = true;

  private FolderSongAdapter adapter;
  private LiveData<List<Playlist>> songsLiveData;
  private Handler mHandler = new Handler();
  private boolean serviceConnected = false;
  private boolean navBarColored = false;
  private BlurLoader blurrer;
  private BackgroundLoader artworkLoader;
  private com.velmerix.music.database.entity.Song nowPlaying;
  /**
   * False means the next scheduleLoad posts at once; after the first submit it stays true, so
   * later reloads wait one second and a burst of media changes collapses into one load.
   */
  private boolean loadScheduled = false;
  private int statusBarTop = 0;
  private WindowInsets lastInsets = null;

  /**
   * The executor can refuse the task when its queue is full; in that case the runnable removes any
   * pending copy of itself and retries one second later instead of losing the load.
   */
  private Runnable loadRunnable = new Runnable() {
    @Override
    public void run() {
      try {
        new LoadSongsTask(FolderActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        loadScheduled = true;
      } catch (RejectedExecutionException e) {
        mHandler.removeCallbacks(loadRunnable);
        mHandler.postDelayed(this, 1000);
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    glassEnabled = isGlassTheme();
    lightStatusBar = isSimpleLightTheme();

    Window window = getWindow();
    // On O and later both bar icon flags can be set, so the navigation bar is marked as colorable
    // here; on older versions navBarColored stays false and the block below leaves the navigation
    // bar alone.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
      navBarColored = true;

      if (lightStatusBar) {
        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        window.getDecorView().setSystemUiVisibility(flags);
      } else {
        window.getDecorView().setSystemUiVisibility(flags);
      }
      window.setStatusBarColor(Color.TRANSPARENT);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (lightStatusBar) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
      } else {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
      }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
      if (!lightStatusBar) {
        window.setStatusBarColor(Color.TRANSPARENT);
      } else {
        window.setStatusBarColor(getResources().getColor(R.color.statusbarColorLightLollipop));
      }
    }

    // Light themes get a white navigation bar, non-glass dark themes the theme color, and glass
    // dark themes keep the system default.
    if (navBarColored) {
      if (lightStatusBar) {
        window.setNavigationBarColor(Color.WHITE);
      } else if (!glassEnabled) {
        window.setNavigationBarColor(getAppBackgroundColor());
      }
    }

    setContentView(R.layout.activity_folder);

    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    Intent intent = getIntent();
    getSupportActionBar().setTitle(intent.getStringExtra("folderTitle"));
    folderPath = intent.getStringExtra("folderPath");
    // Falls back to 0xFF222222 when the caller passed no color; the field's initial white is
    // always replaced here.
    color = getIntent().getIntExtra("color", 0xFF222222);
    setupViews();

    // The load is posted to the handler, so it runs after onCreate returns and the adapter built
    // in setupViews exists by then.
    scheduleLoad();
    observeSongs();
  }

  // Pads the content for the system bars; navigation bar position 2 pads the left, 1 the right, 0 the bottom
  private void applyWindowPadding(int inset) {
    // Lets the content draw under the system bars, which is why the padding computed below has to
    // keep it clear of them.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

    int sideInset = getScreenInset();
    int orient = getNavBarPosition();
    int left = orient == 2 ? sideInset : 0;
    int right = orient == 1 ? sideInset : 0;
    int bottom = orient != 0 ? 0 : sideInset;
    // With the navigation bar at the bottom, an inset of 48 and floating controls 64 high, bottom
    // padding is 48 + 64 = 112; with the bar on a side, bottom is just 64.
    bottom += this.getFloatingControlsHeight();

    contentWrapper.setPadding(left, inset, right, bottom);
  }

  @Override
  protected void onStop() {
    // Dismissing here keeps the bottom sheet from outliving the visible activity; the field is
    // cleared so a later one starts fresh.
    if (actionSheet != null) {
      actionSheet.dismiss();
      actionSheet = null;
    }
    super.onStop();
  }

  private void setupViews() {
    // Reads the theme's contrasting color, black when the attribute is missing; mutate keeps the
    // tint from reaching other users of the same navigation icon drawable.
    TypedArray typeArr = obtainStyledAttributes(new int[]{R.attr.antiAppBackground});
    int toolbarColor = typeArr.getColor(0, Color.BLACK);
    typeArr.recycle();
    toolbar.getNavigationIcon().mutate().setColorFilter(toolbarColor, PorterDuff.Mode.SRC_ATOP);

    blurredBackground = findViewById(R.id.blurred_background);
    blurredBackground.setBackgroundColor(color);

    songsList = findViewById(R.id.songs_list);
    contentWrapper = findViewById(R.id.content_wrapper);
    contentWrapper.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @Override
      public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        // A top inset of zero is ignored, keeping the previous padding; nonzero insets are saved
        // in lastInsets so onDisplayRotated can apply them again.
        statusBarTop = insets.getSystemWindowInsetTop();
        if (statusBarTop == 0) return insets;

        lastInsets = insets;
        v.onApplyWindowInsets(insets);
        // Glass mode pads all sides for the navigation bar; otherwise only the status bar height
        // on top and the floating controls at the bottom are reserved.
        if (glassEnabled) applyWindowPadding(statusBarTop);
        else contentWrapper.setPadding(0, statusBarTop, 0, getFloatingControlsHeight());
        return insets;
      }
    });

    layoutManager = new LinearLayoutManager(this);
    songsList.setHasFixedSize(true);
    songsList.setLayoutManager(layoutManager);
    adapter = new FolderSongAdapter(this, !glassEnabled, this.getCurrentSongHighlightColor(), this.getMultiSelectedHighlightColor());
    songsList.setAdapter(adapter);
    adapter.setActionListener(new FolderSongAdapter.SongActionListener() {
      @Override
      public void onSongClicked(Song song) {
        playSong(song);
      }

      @Override
      public void onSongMoreClicked(Song song) {
        actionSheet = new OptionsBottomSheet();

        Bundle args = new Bundle();
        args.putBoolean("glass_enabled", glassEnabled);
        if (glassEnabled) {
          IPlayerService service = getPlayerService();
          args.putInt("color", color);
        }
        // Purpose 0 with "item" tells the sheet it acts on one song; showSelectionOptions sends
        // purpose 1 with "items" for a list.
        args.putInt("purpose", 0);
        args.putParcelable("item", song);
        actionSheet.setArguments(args);
        actionSheet.setListener(new OptionsBottomSheet.OptionSelectedListener() {
          @Override
          public void onOptionSelected(int option, Object item) {
            Song song = (Song) item;
            switch (option) {
              case R.id.option_play_next:
                IPlayerService service = getPlayerService();
                if (service != null) {
                  // Errors from the service are swallowed, so a failed play-next or enqueue leaves
                  // the queue unchanged without telling the user.
                  try {
                    service.enqueueNext(
                      new com.velmerix.music.database.entity.Song(song.getId(), song.getTitle(), song.getAlbumId(), song.getAlbum(), song.getArtist(), song.getId()));
                  } catch (Exception e) {
                  }
                }
                break;
              case R.id.option_add_to_queue:
                service = getPlayerService();
                if (service != null) {
                  try {
                    service.addSong(
                      new com.velmerix.music.database.entity.Song(song.getId(), song.getTitle(), song.getAlbumId(), song.getAlbum(), song.getArtist(), song.getId()));
                  } catch (Exception e) {
                  }
                }
                break;
              case R.id.option_add_to_playlist:
                showAddToPlaylist(0, song, color);
                break;
              case R.id.option_play:
                playSong(song);
                break;
              case R.id.option_edit_metadata:
                showEditMetadataDialog(song, color);
                break;
              case R.id.option_delete:
                // Reset so the reload triggered when the deleted file leaves the media store runs
                // at once instead of after the one-second delay.
                loadScheduled = false;
                DeletePlaylistDialog dialog = new DeletePlaylistDialog();
                Bundle dialogArgs = new Bundle();
                dialogArgs.putBoolean("glass_enabled", glassEnabled);
                if (glassEnabled) {
                  dialogArgs.putInt("color", color);
                }
                dialogArgs.putInt("purpose", 0);
                dialogArgs.putParcelable("item", song);
                dialog.setArguments(dialogArgs);
                dialog.show(getSupportFragmentManager(), "delete_dialog");
                break;
              case R.id.option_share:
                shareSong(song.getId());
                break;
            }
          }
        });
        actionSheet.show(getSupportFragmentManager(), "modal_bottom_sheet");
      }
    });
    adapter.setSelectionListener(new FolderSongAdapter.SongSelectionListener() {
      @Override
      public void onSelectionStarted() {
        setMultiSelectVisible(true);
      }

      @Override
      public void onSelectionCleared() {
        setMultiSelectVisible(false);
      }
    });

    // The controls are attached to the wrapper's parent, not the wrapper, so the wrapper's bottom
    // padding leaves room for them.
    attachFloatingControls((ViewGroup) contentWrapper.getParent(), glassEnabled);

    resetFloatingControls();

    searchBar = findViewById(R.id.search_bar);
    searchBar.setListener(new SearchBar.SearchBarListener() {
      @Override
      public void onSearchTermChanged(String term) {
        // Each change refilters the adapter; closing the search passes false and null to show the
        // full list again.
        adapter.setSearchState(true, term);
      }

      @Override
      public void onSearchOpening() {
        toolbar.setVisibility(View.INVISIBLE);
      }

      @Override
      public void onSearchClosing() {
      }

      @Override
      public void onSearchClosed() {
        // The toolbar comes back transparent and fades in over 100 ms, after the search bar
        // finished closing.
        toolbar.setAlpha(0);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.animate().alpha(1).setDuration(100).start();
        adapter.setSearchState(false, null);
      }
    });

    multiSelectBar = findViewById(R.id.multi_select_bar);
    multiSelectBar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        adapter.clearSelection();
      }
    });
    findViewById(R.id.multi_select_more_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showSelectionOptions();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.playlist_activity_appbar_menu, menu);
    menu.getItem(0).getIcon().setColorFilter(getTextColorPrimary(), PorterDuff.Mode.SRC_ATOP);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_search) {
      searchBar.show();
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    super.onServiceConnected(name, service);
    // Runs only on the first connection and only in glass mode. The current track's artwork goes
    // through BackgroundLoader, then BlurLoader with 200, then fades in as a TransitionDrawable.
    if (!serviceConnected && glassEnabled) {
      serviceConnected = true;
      blurrer = new BlurLoader(FolderActivity.this);
      blurrer.setListener(new BlurLoader.BlurListener() {
        @Override
        public void onBlurred(TransitionDrawable blurred, int duration) {
          // Fade in the blurred artwork
          blurredBackground.setImageDrawable(blurred);
          blurred.startTransition(duration);
        }
      });

      // Load background
      artworkLoader = new BackgroundLoader();
      artworkLoader.setListener(new BackgroundLoader.LoadListener() {
        @Override
        public void onLoaded(Bitmap background) {
          blurrer.load(FolderActivity.this, background, 200);
        }
      });

      com.velmerix.music.database.entity.Song song = null;
      // If the service has no track or the call fails, the exception is dropped and the background
      // keeps the plain folder color set in setupViews.
      try {
        song = getPlayerService().getCurrentTrack();
        // Takes the song id without its first ten characters as the path given to the artwork
        // loader.
        String songPath = song.getSongId().substring(10);
        artworkLoader.load(FolderActivity.this, null, songPath, songPath);
      } catch (Exception e) {
      }
    }
    updateNowPlaying();
  }

  @Override
  public void onMusicLoaded() {
    updateNowPlaying();
  }

  @Override
  public void onDisplayRotated() {
    // Replays the last saved insets so padding follows the navigation bar's new side after
    // rotation.
    if (lastInsets == null) return;
    contentWrapper.onApplyWindowInsets(lastInsets);
    int top = lastInsets.getSystemWindowInsetTop();
    if (glassEnabled) applyWindowPadding(top);
    else contentWrapper.setPadding(0, top, 0, getFloatingControlsHeight());
  }

  @Override
  protected void onDestroy() {
    mHandler.removeCallbacks(loadRunnable);
    if (cursor != null) {
      cursor.close();
      cursor = null;
    }
    super.onDestroy();
  }

  @Override
  public void onFloatingControlsClicked() {
    finish();
    Intent intent = new Intent(this, PlayerActivity.class);
    // Clearing the task makes PlayerActivity the only activity left in the new task.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
    finish();
    startActivity(intent);
  }

  /**
   * Any pending load is removed first, so at most one loadRunnable is queued at a time.
   */
  public void scheduleLoad() {
    mHandler.removeCallbacks(loadRunnable);
    if (!loadScheduled) {
      mHandler.post(loadRunnable);
    } else {
      mHandler.postDelayed(loadRunnable, 1000);
    }
  }

  private class MediaObserver extends ContentObserver {
    MediaObserver(Handler handler) {
      super(handler);
    }

    /**
     * Closing the cursor here is matched by onPreExecute, which closes whatever cursor is current
     * before each load.
     */
    @Override
    public void onChange(boolean selfChange) {
      if (cursor != null) {
        cursor.close();
        cursor = null;
      }
      reloadNeeded = true;
      scheduleLoad();
    }
  }

  /**
   * Old observers are removed first, so repeated calls never leave two observers delivering the
   * same list.
   */
  public void observeSongs() {
    if (songsLiveData != null) {
      songsLiveData.removeObservers(this);
    }
    songsLiveData = getDatabase().getPlaylists();
    songsLiveData.observe(this, new Observer<List<Playlist>>() {
      public void onPlaylistsLoaded(List<Playlist> playlists) {
        // Sorting ignores letter case, so "abc" sorts before "Bcd"; the list given by LiveData is
        // sorted in place before setPlaylists.
        Collections.sort(playlists, new Comparator<Playlist>() {
          @Override
          public int compare(Playlist lhs, Playlist rhs) {
            return lhs.getTitle().toLowerCase().compareTo(rhs.getTitle().toLowerCase());
          }
        });
        setPlaylists(playlists);
      }

      @Override
      public void onChanged(List<Playlist> playlists) {
        onPlaylistsLoaded(playlists);
      }
    });
  }

  public void playSong(Song item) {
    IPlayerService service = null;
    // In this branch the whole folder becomes the queue. For songs [a, b, c] and a tap on b, the
    // queue is [a, b, c] with index 1; if the tapped song isn't in songs, nothing is sent and
    // reloadNeeded stays true.
    if (reloadNeeded) {
      service = getPlayerService();
      if (service == null) return;

      try {
        ArrayList<com.velmerix.music.database.entity.Song> queue = new ArrayList<>();
        String songId = null;
        int songIndex = 0;

        int i = 0;
        for (Song song : songs) {
          final com.velmerix.music.database.entity.Song entity = new com.velmerix.music.database.entity.Song(
              song.getId(), song.getTitle(), song.getAlbumId(), song.getAlbum(), song.getArtist(), null);
          queue.add(entity);

          // Set song index in the queue
          if (entity.getSongId().equals(item.getId())) {
            songIndex = i;
            songId = entity.getSongId();
          }
          i++;
        }

        if (songId != null) {
          service.playListAt(queue, songIndex);
          reloadNeeded = false;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      service = getPlayerService();
      if (service == null) return;

      try {
        String pickedId = null;
        for (Song song : songs) {
          if (song.getId().equals(item.getId())) {
            pickedId = song.getId();
            break;
          }
        }

        if (pickedId == null) return;
        service.selectSong(pickedId);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The context is held through a WeakReference; once it is gone, loadSongs returns null and
   * onSongsLoaded leaves the current list untouched.
   */
  private class LoadSongsTask extends AsyncTask<Void, Void, Pair<Cursor, ArrayList<Song>>> {
    WeakReference<Context> contextRef;

    LoadSongsTask(Context context) {
      this.contextRef = new WeakReference<Context>(context);
    }

    @Override
    protected void onPreExecute() {
      // Runs on the main thread before the query, so the old cursor is closed before a new one
      // replaces it.
      if (cursor != null) {
        cursor.close();
        cursor = null;
      }
    }

    @Override
    protected Pair<Cursor, ArrayList<Song>> doInBackground(Void... args) {
      return loadSongs(args);
    }

    @Override
    protected void onPostExecute(Pair<Cursor, ArrayList<Song>> items) {
      onSongsLoaded(items);
    }

    protected void onSongsLoaded(Pair<Cursor, ArrayList<Song>> items) {
      if (items == null) return;

      // A load that finishes after the screen is destroyed only closes its cursor.
      if (isDestroyed()) {
        if (items.first != null) items.first.close();
        return;
      }

      // A cursor that an overlapping load left here is closed before it is replaced.
      if (cursor != null) cursor.close();
      cursor = items.first;
      // The new cursor's observer is what calls MediaObserver.onChange, which closes the cursor
      // and schedules the next reload.
      if (cursor != null) cursor.registerContentObserver(new MediaObserver(mHandler));

      // The list is replaced, not merged, so the adapter and playSong always see the same songs.
      songs = items.second;
      adapter.setSongs(songs);
    }

    protected Pair<Cursor, ArrayList<Song>> loadSongs(Void... args) {
      Uri allCursorUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      String[] cursor_Projection = {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ALBUM_ID,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.DATA
      };
      Context context = contextRef.get();
      if (context == null) return null;

      // Queries every external audio file; filtering to the folder happens in songsInFolder, and
      // the cursor stays open because it is kept for change notifications.
      Cursor cursor = context.getContentResolver().query(allCursorUri, cursor_Projection, null, null, null);
      if (cursor != null) {
        ArrayList<Song> entities = AlbumArtLoader.getSongsInFolder(cursor, folderPath,
          context.getString(R.string.unknown_album), context.getString(R.string.unknown_artist));
        return new Pair<>(cursor, entities);
      }
      return null;
    }
  }

  public void showSelectionOptions() {
    ArrayList<Song> selectedSongs = adapter.getSelectedSongs();
    // An empty selection opens no sheet and shows a short hint.
    if (selectedSongs.isEmpty()) {
      Toast.makeText(this, R.string.select_one_or_more_songs, Toast.LENGTH_SHORT).show();
      return;
    }

    actionSheet = new OptionsBottomSheet();

    Bundle args = new Bundle();
    args.putBoolean("glass_enabled", glassEnabled);
    if (glassEnabled) {
      args.putInt("color", color);
    }
    args.putInt("purpose", 1);
    args.putParcelableArrayList("items", selectedSongs);
    actionSheet.setArguments(args);
    actionSheet.setListener(new OptionsBottomSheet.OptionSelectedListener() {
      @Override
      public void onOptionSelected(int option, Object songs) {
        // The selection is cleared before the action runs, which also hides the multi-select bar
        // through onSelectionCleared.
        adapter.clearSelection();
        ArrayList<Song> selectedSongs = (ArrayList<Song>) songs;
        switch (option) {
          case R.id.option_play_next:
            IPlayerService service = getPlayerService();
            if (service != null) {
              try {
                ArrayList<com.velmerix.music.database.entity.Song> list = new ArrayList<>();
                for (Song song : selectedSongs) {
                  list.add(new com.velmerix.music.database.entity.Song(song.getId(), song.getTitle(), song.getAlbumId(), song.getAlbum(), song.getArtist(), song.getId()));
                }
                service.insertSongsAfterCurrent(list);
              } catch (Exception e) {
              }
            }
            break;
          case R.id.option_add_to_queue:
            service = getPlayerService();
            if (service != null) {
              try {
                ArrayList<com.velmerix.music.database.entity.Song> list = new ArrayList<>();
                for (Song song : selectedSongs) {
                  list.add(new com.velmerix.music.database.entity.Song(song.getId(), song.getTitle(), song.getAlbumId(), song.getAlbum(), song.getArtist(), song.getId()));
                }
                service.appendSongs(list);
                Toast.makeText(FolderActivity.this, R.string.songs_added_to_queue, Toast.LENGTH_SHORT).show();
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
            break;
          case R.id.option_add_to_playlist:
            showAddItemsToPlaylist(1, selectedSongs, color);
            break;
          case R.id.option_delete:
            loadScheduled = false;
            DeletePlaylistDialog dialog = new DeletePlaylistDialog();
            Bundle dialogArgs = new Bundle();
            dialogArgs.putBoolean("glass_enabled", glassEnabled);
            if (glassEnabled) {
              dialogArgs.putInt("color", color);
            }
            dialogArgs.putInt("purpose", 1);
            dialogArgs.putParcelableArrayList("items", selectedSongs);
            dialog.setArguments(dialogArgs);
            dialog.show(getSupportFragmentManager(), "delete_dialog");
            break;
        }
      }
    });
    actionSheet.show(getSupportFragmentManager(), "modal_bottom_sheet");
  }

  public void setMultiSelectVisible(boolean visible) {
    Animator animator;
    if (visible) {
      // Whichever of the search bar or toolbar is showing is hidden, so only the bar animates in
      // its place.
      if (searchBar.isVisible()) searchBar.setVisibility(View.INVISIBLE);
      else toolbar.setVisibility(View.INVISIBLE);
    }

    if (visible) {
      // The reveal is centered on the bar's right edge at half its height; the radius hypot(width,
      // height / 2) reaches the far left corners, for example hypot(1080, 56) is about 1081.5 for
      // a bar 1080 wide and 112 high.
      int cx = multiSelectBar.getWidth();
      int cy = multiSelectBar.getHeight() / 2;
      float finalRadius = (float) Math.hypot(cx, cy);
      animator = ViewAnimationUtils.createCircularReveal(multiSelectBar, cx, cy, 0f, finalRadius);
      multiSelectBar.setVisibility(View.VISIBLE);
    } else {
      int cx = multiSelectBar.getWidth();
      int cy = multiSelectBar.getHeight() / 2;
      float initialRadius = (float) Math.hypot(cx, cy);
      animator = ViewAnimationUtils.createCircularReveal(multiSelectBar, cx, cy, initialRadius, 0f);
      animator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animator) {
          multiSelectBar.setVisibility(View.INVISIBLE);
          if (searchBar.isVisible()) searchBar.setVisibility(View.VISIBLE);
          else toolbar.setVisibility(View.VISIBLE);
        }
      });
      animator.setDuration(150);
    }
    animator.start();
  }

  private void updateNowPlaying() {
    IPlayerService service = getPlayerService();
    if (service == null) return;

    com.velmerix.music.database.entity.Song song;
    try {
      song = service.getCurrentTrack();
      if (song == null) return;

      // Highlights the playing row with the id minus its first ten characters; the same lookup in
      // onServiceConnected passes that value to the artwork loader.
      adapter.setPlayingId(song.getSongId().substring(10));

      // Skip the floating controls update when the current track hasn't changed
      if (nowPlaying != null && nowPlaying.getSongId().equals(song.getSongId())) {
        return;
      }

      nowPlaying = song;
      updateFloatingControls(song);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onBackPressed() {
    // Back first leaves multi-select, then closes the search bar, and finishes only when neither
    // is active.
    if (adapter.isSelectionMode()) {
      adapter.clearSelection();
    } else if (searchBar.isVisible()) {
      searchBar.hide();
    } else finish();
  }
}
