package com.solretia.mobi2goprinter.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solretia.mobi2goprinter.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings rows report clicks by their icon resource id, not by position. Two items sharing an
 * icon look identical to listeners.
 */
public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {
    private List<OnListItemSelected> listItemListeners = new ArrayList<OnListItemSelected>();
    private List<SettingsItem> dataset;
    private Context context;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView text;
        public TextView subText;
        public ImageView icon;
        public View listEntry;
        public ViewHolder(View v) {
            super(v);
            text = (TextView) v.findViewById(R.id.textViewTitle);
            subText = (TextView) v.findViewById(R.id.textViewDescription);
            icon = (ImageView) v.findViewById(R.id.imageViewIcon);
            listEntry = v;
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public SettingsAdapter(List<SettingsItem> dataset, Context context) {
        this.dataset = dataset;
        this.context = context;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_settings_item,
                        parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The title is parsed as HTML, so markup in it is rendered. The subtitle is shown as plain
        // text.
        holder.text.setText(Html.fromHtml(
                dataset.get(position).getTitle()
        ));
        holder.subText.setText(
                dataset.get(position).getSubTitle()
        );

        holder.icon.setImageResource(
                dataset.get(position).getIconId()
        );

        holder.listEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is read at click time using the position captured when the row was
                // bound.
                onListItemClick(dataset.get(position).getIconId());
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return dataset.size();
    }

    /**
     * Does not notify, so the caller must trigger a redraw for the new items to appear.
     */
    public void replaceDataset(List<SettingsItem> dataset){
        this.dataset = dataset;
    }

    private void onListItemClick(int iconId) {
        this.notifyListeners(iconId);
    }

    public void addListener(OnListItemSelected listener) {
        // Adding a listener that is already registered has no effect.
        if (!listItemListeners.contains(listener))
            listItemListeners.add(listener);
    }

    public void removeListener(OnListItemSelected listener) {
        if (listItemListeners.contains(listener))
            listItemListeners.remove(listener);
    }

    /**
     * Listeners are called synchronously, in the order they were added.
     */
    public void notifyListeners (int iconId) {
        for (OnListItemSelected listener :
                listItemListeners) {
            listener.onListItemSelected(iconId);
        }
    }

    public interface OnListItemSelected {
        void onListItemSelected(int iconId);
    }

}
