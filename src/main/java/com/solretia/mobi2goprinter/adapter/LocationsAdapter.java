package com.solretia.mobi2goprinter.adapter;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaLocation;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows locations by name, can be narrowed by a case-insensitive name filter, and reports each
 * clicked location to registered listeners.
 */
public class LocationsAdapter extends RecyclerView.Adapter<LocationsAdapter.ViewHolder> implements Filterable {


    /**
     * The list currently shown. Filtering replaces it with a new list, and the reset methods point
     * it back at datasetCopy.
     */
    private List<SolreTiaLocation> dataset;
    // keeps copy of the original dataset for resetting filters
    private List<SolreTiaLocation> datasetCopy;
    /**
     * Result of the last performFiltering call. It is null until a filter has run, which
     * getFilterResultsLength reports as 0.
     */
    private List<SolreTiaLocation> filterResults;
    private List<OnListItemSelected> listItemListeners = new ArrayList<>();


    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // The cast holds because performFiltering always stores an ArrayList in
                // results.values.
                List<SolreTiaLocation> values = (ArrayList<SolreTiaLocation>) results.values; // has the filtered values
                // find location which have been removed from dataset and notify item has been removed
                // caters for the animations for the filter
                for(int i = dataset.size() - 1; i >= 0; i--){
                    // The indices refer to the list shown before this publish, so dataset must not
                    // be reassigned until the loop is done; going from the end keeps each index
                    // valid after the removals notified before it.
                    if(!values.contains(dataset.get(i)))
                        notifyItemRemoved(i);
                }
                // Only removals are notified here because the results are always a subset of the
                // shown list. Items coming back are notified by resetFilter.
                dataset = values; // assigns the filtered values to the dataset

            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults(); // holds results
                filterResults = new ArrayList<>(); // value & count to be returned
                // Matching is a lowercase substring test, so an empty constraint keeps every
                // location. The constraint must not be null.
                String constraintString = constraint.toString().toLowerCase();

                // Filters the shown list, not datasetCopy, so successive filters only narrow.
                // Widening again needs resetFilter.
                for (int i = 0; i < dataset.size(); i++) {
                    SolreTiaLocation filterable = dataset.get(i); // gets the location from the dataset
                    if (filterable.getName().toLowerCase().contains(constraintString)) {
                        filterResults.add(filterable);  // adds the location if its name contains the sequence
                    }
                }

                results.count = filterResults.size(); // returns the number of items in the results
                results.values = filterResults; // returns the filtered list

                // logs the filtered list in the console
                SolreTiaLog.getInstance().writeToConsole("VALUES", results.values.toString());

                return results;
            }
        };
    }


    // resets the dataset to original list after filtering has taken place
    public void resetFilter(){
        // Each original item missing from the shown list is notified as inserted at its index in
        // the original list, before the swap back.
        for(int i = 0; i < datasetCopy.size(); i++){
            if(!dataset.contains(datasetCopy.get(i)))
                notifyItemInserted(i);
        }
        dataset = datasetCopy;
    }

    /**
     * Restores the original list without any notify call, so the caller must refresh the view.
     */
    public void resetFilterSilent(){
        dataset = datasetCopy;
    }


    // gets the length of the filtered list
    public int getFilterResultsLength(){
        if (filterResults != null) {
            return filterResults.size();
        } else return 0;
    }


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView text;
        public View checkbox;
        public ImageView icon;
        public ImageView selectedTick;
        public View listEntry;

        public ViewHolder(View v) {
            super(v);
            text = (TextView) v.findViewById(R.id.textViewListItemText);
            checkbox = v.findViewById(R.id.frameLayoutCheckBoxbg);
            icon = (ImageView) v.findViewById(R.id.imageViewListItemIcon);
            selectedTick = (ImageView) v.findViewById(R.id.imageViewSelectedTick);
            listEntry = v;
        }
    }

    /**
     * datasetCopy refers to the same list as dataset. Filtering only ever assigns new lists, so
     * the list passed in stays intact for resets.
     */
    public LocationsAdapter(List<SolreTiaLocation> dataset) {
        this.dataset = dataset;
        datasetCopy = dataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public LocationsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.location_adapter_item, parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        // set view to selected if the location is in the polling location list
        if(SolreTiaConstants.POLLING_LOCATION_LIST.contains(dataset.get(position))){
            // Starts the row as selected for locations already in the polling list, so the click
            // toggle below flips from that state.
            holder.selectedTick.setVisibility(View.VISIBLE);
            holder.listEntry.setSelected(true);
        } else {
            holder.listEntry.setSelected(false);
            setViewDeselected(holder);
        }

        holder.text.setText(dataset.get(position).getName());
        holder.listEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // No position while the list is being updated.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;

                // The toggle follows the view's own selected flag. Listeners get the location on
                // both select and deselect and must track the state themselves.
                if(v.isSelected()){
                    v.setSelected(false);
                    setViewDeselected(holder);

                }else{
                    v.setSelected(true);
                    setViewSelected(holder);
                }

                // Uses the row's current position, which a filter may have changed since binding.
                onListItemClick(holder.getAdapterPosition());
            }
        });
    }


    /**
     * Selected look: white text and icon, and the tick replaces the checkbox background.
     */
    private void setViewSelected(ViewHolder holder){
        holder.text.setTextColor(Color.WHITE);
        holder.icon.setColorFilter(Color.WHITE);
        holder.selectedTick.clearColorFilter();
        holder.checkbox.setVisibility(View.INVISIBLE);
        holder.selectedTick.setVisibility(View.VISIBLE);
    }

    /**
     * Deselected look: grey text, the icon tint removed, and a green-tinted tick hidden behind the
     * visible checkbox.
     */
    private void setViewDeselected(ViewHolder holder){
        holder.text.setTextColor(ContextCompat.getColor(holder.icon.getContext(), R.color.solretia_grey));
        holder.icon.clearColorFilter();
        holder.selectedTick.setColorFilter(holder.icon.getContext().getResources().getColor(R.color.solretia_green));
        holder.selectedTick.setVisibility(View.INVISIBLE);
        holder.checkbox.setVisibility(View.VISIBLE);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return dataset.size();
    }


    private void onListItemClick(int position){
        notifyListeners(dataset.get(position));
    }


    public void addListener(OnListItemSelected listener){
        // Duplicate registrations are ignored, so each listener is called once per click.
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
     * Listeners are called in registration order with the location at the clicked position.
     */
    public void notifyListeners(SolreTiaLocation solreTiaLocation){
        for(OnListItemSelected listener : listItemListeners){
            listener.onListItemSelected(solreTiaLocation);
        }
    }

    public interface OnListItemSelected{
        void onListItemSelected(SolreTiaLocation solreTiaLocation);
    }


}
