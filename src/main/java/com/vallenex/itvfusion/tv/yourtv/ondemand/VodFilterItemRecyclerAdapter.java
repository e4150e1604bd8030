/*
 * Shows a list of VOD filter items as plain text cells and reports which item the user clicks. The
 * adapter keeps its own copy of the items, and setItems replaces that copy and redraws every row.
 * Each row's view is reused as the holder's text view, and binding sets both the text and a click
 * handler that passes the bound item to the listener given to the constructor.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.ArrayList;
import java.util.List;

public class VodFilterItemRecyclerAdapter extends RecyclerView.Adapter<VodFilterItemRecyclerAdapter.ViewHolder> {

    private List<VodFilterItem> items = new ArrayList<>();
    private OnFilterClickListener callbacks;

    public VodFilterItemRecyclerAdapter(List<VodFilterItem> data, OnFilterClickListener listener) {
        setItems(data);
        this.callbacks = listener;
    }

    /**
     * The caller's list is copied into the adapter's own list, so changing the caller's list later
     * has no effect until setItems is called again; a null list makes addAll throw a
     * NullPointerException.
     */
    public void setItems(List<VodFilterItem> data){
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View tv = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_vod_filter, parent, false);
        return new ViewHolder(tv);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(items.get(position), callbacks);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        private TextView filterText;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The inflated layout's root must itself be a TextView, or this cast throws a
            // ClassCastException.
            filterText = (TextView) itemView;
        }

        public void bind(VodFilterItem item, OnFilterClickListener callbacks) {
            filterText.setText(item.getName());
            // The click handler is replaced on every bind, so a recycled holder always reports the
            // item it shows now; with a null listener, clicks do nothing.
            filterText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callbacks != null){
                        callbacks.onFilterClicked(item);
                    }
                }
            });
        }
    }
}
