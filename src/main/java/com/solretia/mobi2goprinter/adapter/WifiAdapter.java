package com.solretia.mobi2goprinter.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solretia.mobi2goprinter.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter listing scanned Wi-Fi networks by SSID; clicks are reported to listeners by position.
 */
public class WifiAdapter extends RecyclerView.Adapter<WifiAdapter.ViewHolder> {
    private List<OnListItemSelected> listItemListeners = new ArrayList<>();
    private List<ScanResult> dataset;


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // each data item is just a string in this case
        public TextView text;
        public View listEntry;

        public ViewHolder(View v) {
            super(v);
            text = (TextView) v.findViewById(R.id.textViewTitle);
            listEntry = v;
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public WifiAdapter(List<ScanResult> dataset, Context context) {
        // The adapter holds the caller's list itself, not a copy.
        this.dataset = dataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public WifiAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_wifi_item,
                        parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(WifiAdapter.ViewHolder holder, final int position) {

        // Each row shows only the network's SSID.
        holder.text.setText(dataset.get(position).SSID);

        // Listeners receive the position captured at bind time and resolve it with getItem.
        holder.listEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onListItemClick(position);
            }
        });
    }

    /**
     * Returns the scan result at a position reported to listeners.
     */
    public ScanResult getItem(int position) {
        return dataset.get(position);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return dataset.size();
    }

    /**
     * Adopts the given list and redraws every row.
     */
    public void replaceDataset(List<ScanResult> dataset) {
        this.dataset = dataset;
        this.notifyDataSetChanged();

        for (int i = 0; i < dataset.size(); i++) {
            notifyItemChanged(i);
        }
    }

    private void onListItemClick(int position) {
        notifyListeners(position);
    }

    /**
     * Adding a listener that is already registered has no effect.
     */
    public void addListener(WifiAdapter.OnListItemSelected listener) {
        if (!listItemListeners.contains(listener))
            listItemListeners.add(listener);
    }

    public void removeListener(WifiAdapter.OnListItemSelected listener) {
        if (listItemListeners.contains(listener))
            listItemListeners.remove(listener);
    }

    /**
     * Listeners are called synchronously, in the order they were added.
     */
    public void notifyListeners(int position) {
        for (WifiAdapter.OnListItemSelected listener :
                listItemListeners) {
            listener.onListItemSelected(position);
        }
    }

    public interface OnListItemSelected {
        void onListItemSelected(int position);
    }
}
