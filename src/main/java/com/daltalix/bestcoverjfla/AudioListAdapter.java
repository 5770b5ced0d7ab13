package com.daltalix.bestcoverjfla;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item: its title, its description and, on the current track, a mark
 * showing whether it plays or is paused. Taps and context menus are handed to the screen by
 * position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    interface ItemClickListener {
        void onItemClick(int index);
    }

    interface ContextMenuListener {
        /** Fills the context menu of the row at index. */
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    AudioListAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Every row is redrawn because the new list may differ in size as well as in items.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The item at index, or null when there is none. */
    AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached here: RecyclerView adds the row itself, and the parent only supplies the
        // layout params.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
        // The position is read when the event happens, as rows are reused for other items.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = holder.getAdapterPosition();
                // NO_POSITION means the row is being removed or not yet laid out after a change,
                // so there is no item to report.
                if (position != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
        // A long press shows the row's context menu. The menu belongs to the window, so the
        // choice reaches the activity's onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                final int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    contextMenuListener.onCreateContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position is below getItemCount, so the playlist is set and holds an item here.
        final AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty description line would only make the row taller.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // 0 means no mark, since no resource has id 0.
        int mark = 0;
        if (playlist.isCurrentTrack(position)) {
            switch (playlist.playbackState) {
                case Playing:
                // A preparing track already shows the play mark, so the chosen row is marked
                // before sound starts.
                case Preparing:
                    mark = android.R.drawable.ic_media_play;
                    break;
                case Paused:
                    mark = android.R.drawable.ic_media_pause;
                    break;
                default:
                    break;
            }
        }
        if (mark != 0) {
            holder.state.setImageResource(mark);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // Hidden explicitly so a reused row does not keep the mark of the track it showed
            // before.
            holder.state.setVisibility(View.GONE);
        }
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            state = itemView.findViewById(R.id.row_state);
        }
    }
}
