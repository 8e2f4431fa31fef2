/*
 * Shows share channels as buttons in a RecyclerView and reports clicks by position. setShareData
 * replaces the list, and a click goes to the listener with the holder's current adapter position,
 * which the caller maps back to its own list.
 */
package com.syrotro.gcloud.msdk.pelronix.webview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The share menu's channels, one labelled button each.
 */
public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.Holder> {
    public static class ItemData {
        public String channel;

        public ItemData(String channel) {
            this.channel = channel;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(TextView view) {
            super(view);
        }
    }

    private final Context context;
    /**
     * Starts empty, so the menu shows no buttons until setShareData runs.
     */
    private List<ItemData> items = new ArrayList<>();
    private OnItemClickListener listener;

    public ShareAdapter(Context context) {
        this.context = context;
    }

    public void setShareData(List<ItemData> items) {
        // Keeps the caller's list itself, not a copy. It does not notify the view, so the data
        // must be set before the list is shown, or the adapter notified afterwards.
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        // Padding is in pixels and the colours are ARGB: white text on an opaque blue.
        view.setPadding(32, 24, 32, 24);
        view.setTextColor(0xFFFFFFFF);
        view.setBackgroundColor(0xFF1E6FD9);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        ((TextView) holder.itemView).setText(items.get(position).channel);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // getAdapterPosition is read at click time rather than using the bound
                    // position, so it stays right after items move. It can be NO_POSITION (-1)
                    // while the layout is being updated.
                    listener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
