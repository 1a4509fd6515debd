/*
 * Feeds a RecyclerView of folders, each row showing a title and a rounded icon colored either by a
 * fixed color or from the title. setFolders supplies the full list, and setSearchState switches
 * between it and a filtered list that applyFilter rebuilds. getItemCount, bindFolder, getItemId
 * and the click handler all read whichever list the searching flag selects, so positions match the
 * visible rows. Taps on a row or its more button go to the FolderActionListener with the folder at
 * that position.
 */
package com.velmerix.music.adapter;

import android.content.Context;
import android.graphics.Outline;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velmerix.music.R;
import com.velmerix.music.artwork.ColorPalette;
import com.velmerix.music.model.FileItem;
import com.velmerix.music.util.UiUtils;

import java.util.ArrayList;

public class FolderAdapter extends RecyclerView.Adapter
{
    public interface FolderActionListener
    {
        void onFolderClicked(FileItem folder);
        void onFolderMoreClicked(FileItem folder);
    }

    public interface FolderLongClickListener
    {

    }

    private ArrayList<FileItem> folders = new ArrayList<FileItem>();
    private FolderActionListener actionListener;
    private FolderLongClickListener longClickListener;

    private ArrayList<FileItem> filteredFolders = new ArrayList<FileItem>();
    private String query;
    private boolean searching = false;

    /**
     * defaultBackgroundColor is loaded only when dynamic color is off, because bindFolder reads it
     * only in that case.
     */
    private boolean useDynamicColor;
    private int defaultBackgroundColor;

    private ColorPalette colorPicker = new ColorPalette();

    private int cornerRadius;

    public FolderAdapter(Context context, boolean useDynamicColor)
    {
        this.useDynamicColor = useDynamicColor;
        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.four_dp);

        if(this.useDynamicColor == false)
            defaultBackgroundColor = context.getResources().getColor(R.color.defaultAlbumArtBackgroundGlass);
    }

    /**
     * Rebuilds filteredFolders from folders and notifies the view; query must already be non-null.
     * An empty query keeps every folder, a single character tests only the title's first
     * character, and longer queries use word-prefix matching.
     */
    private void applyFilter()
    {
        filteredFolders.clear();
        String queryToLower = query.toLowerCase();

        if(query.length() == 0)
        {
            filteredFolders.addAll(folders);
        }
        else if(query.length() == 1)
        {
            for(FileItem folder: folders)
            {
                if(folder.getTitle().toLowerCase().charAt(0) == queryToLower.charAt(0))
                    filteredFolders.add(folder);
            }
        }
        else
        {
            // A folder matches when any word of its title starts with any word of the query
            ArrayList<String> tokens = UiUtils.tokenize(queryToLower);
            for(FileItem folder: folders)
            {
                ArrayList<String> fields = UiUtils.tokenize(folder.getTitle().toLowerCase());
                boolean isMatch = false;
                for(String field: fields)
                {
                    for(String token: tokens)
                    {
                        // For example, if the title yields the words "rock" and "classics" and the
                        // query yields "cl", then "classics" starts with "cl", so the folder is
                        // added once; isMatch then ends the outer loop so a later word can't add
                        // it again.
                        if(field.startsWith(token))
                        {
                            filteredFolders.add(folder);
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

    public void setActionListener(FolderActionListener listener)
    {
        actionListener = listener;
    }

    public void bindFolder(FolderViewHolder vh, int i)
    {
        FileItem folder = searching ? filteredFolders.get(i) : folders.get(i);

        vh.titleView.setText(folder.getTitle());

        // Dynamic color passes the title's hash code to ColorPalette.colorAt, so folders with
        // equal titles give it the same input.
        vh.folderIcon.setBackgroundColor(useDynamicColor ? colorPicker.colorAt(folder.getTitle().hashCode()) : defaultBackgroundColor);
    }

    /**
     * While searching, the list is refiltered only when the lower-cased text differs from the
     * stored query, so repeated calls with the same text do no work.
     */
    public void setSearchState(boolean searching, String query)
    {
        this.searching = searching;
        if(this.searching == false)
        {
            // Resetting to null makes re-entering search with the old text filter again.
            if(this.query != null && this.query.isEmpty() == false)
            {
                this.query = null;
                filteredFolders.clear();
                notifyDataSetChanged();
            }
        }
        else
        {
            // The parameter is lower-cased before both the comparison and the store, so "Rock" and
            // "rock" count as the same query.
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
        bindFolder((FolderViewHolder) x, i);
    }

    @Override
    public int getItemCount()
    {
        return searching ? filteredFolders.size() : folders.size();
    }

    @Override
    public long getItemId(int i)
    {
        FileItem folder = searching ? filteredFolders.get(i) : folders.get(i);
        // The row id comes from the path's hash, so a folder keeps the same id whether it is shown
        // from the full list or the filtered one.
        return folder.getPath().hashCode();
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup vg, int i)
    {
        View view = LayoutInflater.from(vg.getContext()).inflate(R.layout.item_folder, vg, false);
        return new FolderViewHolder(view);
    }

    public void setFolders(ArrayList<FileItem> folders)
    {
        // The list is kept, not copied. While searching, the filtered rows are rebuilt from it.
        this.folders = folders;
        if(searching)
            applyFilter();
        else
            notifyDataSetChanged();
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        ImageView folderIcon;
        TextView titleView;
        ImageView moreButton;

        public FolderViewHolder(View view)
        {
            super(view);

            folderIcon = view.findViewById(R.id.folder_icon);
            titleView = view.findViewById(R.id.folder_title);
            moreButton = view.findViewById(R.id.more_button);

            // Clipping to an outline rounded by cornerRadius gives the icon's colored background
            // rounded corners; the outline is computed from the view's current size.
            folderIcon.setClipToOutline(true);
            folderIcon.setOutlineProvider(new ViewOutlineProvider()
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
            // Without a listener the tap is ignored. NO_POSITION means the holder has no current
            // adapter position, for example during a pending update, so the lookup is skipped.
            if(actionListener != null)
            {
                int pos = getAdapterPosition();
                if(pos == RecyclerView.NO_POSITION)
                    return;
                FileItem folder = (searching ? filteredFolders : folders).get(pos);
                // The row and its more button share this handler; the clicked view's id picks the
                // callback.
                if(view.getId() == R.id.more_button)
                    actionListener.onFolderMoreClicked(folder);
                else
                    actionListener.onFolderClicked(folder);
            }
        }

        @Override
        public boolean onLongClick(View view)
        {
            // Returning true consumes the long press, so it does not also produce a click.
            return true;
        }
    }
}
