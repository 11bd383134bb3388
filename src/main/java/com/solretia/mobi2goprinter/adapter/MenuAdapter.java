/*
 * Shows a list of settings entries, each with a title and icon, and reports which row was tapped.
 * The layout manager creates rows from one layout and binds each row to the SettingsItem at its
 * position. A row's click listener passes that position to every registered listener through
 * notifyListeners, so listeners must map the index back to the same list they gave the
 * constructor.
 */
package com.solretia.mobi2goprinter.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solretia.mobi2goprinter.R;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {

    /**
     * Kept by reference rather than copied, and the adapter itself has no method that signals
     * changes to it.
     */
    private final List<SettingsItem> dataset;
    private Context context;
    private List<OnListItemSelected> listItemListeners = new ArrayList<>();

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView text;
        public ImageView icon;
        public View listEntry;

        public ViewHolder(View v) {
            super(v);
            text = (TextView) v.findViewById(R.id.textViewTitle);
            icon = (ImageView) v.findViewById(R.id.imageViewIcon);
            listEntry = v;
        }
    }

    public MenuAdapter(List<SettingsItem> dataset, Context context) {
        this.dataset = dataset;
        this.context = context;

    }

    @Override
    public MenuAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                              int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu_adapter_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.text.setText(dataset.get(position).getTitle());
        holder.icon.setImageResource(dataset.get(position).getIconId());
        holder.listEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the position captured when this row was bound, not one read again at click
                // time.
                onListItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }

    private void onListItemClick(int position){
        notifyListeners(position);
    }

    /**
     * A listener that is already registered is ignored, so each one is called at most once per
     * click.
     */
    public void addListener(OnListItemSelected listener){
        if(!listItemListeners.contains(listener)){
            listItemListeners.add(listener);
        }
    }

    public void removeListener(OnListItemSelected listener){
        if(listItemListeners.contains(listener)){
            listItemListeners.remove(listener);
        }
    }

    /**
     * Listeners are called in the order they were added.
     */
    public void notifyListeners(int position){
        for(OnListItemSelected listener : listItemListeners){
            listener.onListItemSelected(position);
        }
    }

    public interface OnListItemSelected{
        void onListItemSelected(int position);
    }
}
