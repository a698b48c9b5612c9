/*
 * Shows a Playlist in a RecyclerView using the platform's single-line row layout, and passes the
 * row's adapter position to the two listeners. The adapter holds the playlist by reference and
 * reads it again on every bind. setPlaylist swaps the playlist and redraws every row. A change of
 * current track inside the same playlist appears only after the owner notifies the adapter.
 */
package seven.syria.music.sh;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track showing its title; the current track is marked and shown in bold. A tap plays
 * the row's track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface OnItemClickListener
    {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static final class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView text;

        ViewHolder(View view)
        {
            super(view);
            text = (TextView)view.findViewById(android.R.id.text1);
        }
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        // A null playlist shows as an empty list.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_1, parent, false));
        // The listeners are attached once per holder and read the position at tap time, because a
        // recycled holder may have been bound to a different row since.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // While a row is being removed or laid out, the position can be
                // RecyclerView.NO_POSITION (-1), and the listener receives it unchanged.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info)
            {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // The current row is prefixed with a play triangle and a space.
        holder.text.setText((current ? "\u25B6 " : "") + item.title);
        // The typeface is set in both branches, so a recycled row that was bold is reset to
        // normal.
        holder.text.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }
}
