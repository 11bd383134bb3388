package com.solretia.mobi2goprinter.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.view.CardViewProductManagement;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter holding a filterable set of products, showing their stock state and reporting
 * clicked products to registered listeners.
 */
public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ViewHolder> implements
        Filterable {
    /**
     * Built by the last performFiltering and read by getFilterResultsLength. It stays null until a
     * filter has run.
     */
    private List<CardViewProductManagement.Product> filterResults;
    private List<OnListItemSelected> listItemListeners = new ArrayList<>();
    private List<CardViewProductManagement.Product> dataset;
    /**
     * The list passed to the constructor, which resetFilter and resetFilterSilent restore.
     * updateDataSet leaves it unchanged.
     */
    private List<CardViewProductManagement.Product> datasetCopy;

    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast holds because performFiltering always stores an ArrayList in
                // results.values.
                List<CardViewProductManagement.Product> values = (ArrayList<CardViewProductManagement.Product>) results.values;
                // From the end, so each index stays valid after the removals notified before it.
                for (int i = dataset.size() - 1; i >= 0; i--) {
                    if (!values.contains(dataset.get(i))) {
                        notifyItemRemoved(i);
                    }
                }
                dataset = values;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                filterResults = new ArrayList<>();

                // Both sides are lowercased, so the match is a case-insensitive substring test.
                // For example, "chi" matches "Chicken Wrap", and an empty constraint keeps every
                // item.
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < dataset.size(); i++) {
                    CardViewProductManagement.Product dataItem = dataset.get(i);
                    if (dataItem.getName().toLowerCase().contains(constraint.toString())) {
                        filterResults.add(dataItem);
                    }

                }
                results.count = filterResults.size();
                results.values = filterResults;
                SolreTiaLog.getInstance().writeToConsole("VALUES", results.values.toString());
                return results;
            }
        };
    }

    /**
     * Reports each constructor-list index whose item is absent from the filtered list as inserted,
     * then restores that list.
     */
    public void resetFilter (){
        for (int i = 0; i < datasetCopy.size(); i++) {
            if (!dataset.contains(datasetCopy.get(i))) {
                notifyItemInserted(i);
            }
        }
        this.dataset = datasetCopy;
    }

    /**
     * Restores the constructor list without notifying, so the caller must refresh the view itself.
     */
    public void resetFilterSilent(){
        this.dataset = datasetCopy;
    }

    /**
     * Gives the size of the last filter result, or 0 if no filter has run.
     */
    public int getFilterResultsLength(){
        if (filterResults != null){
            return filterResults.size();
        }
        return 0;
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public ProductsAdapter(List<CardViewProductManagement.Product> dataset) {
        // dataset and datasetCopy start as the same list instance.
        this.dataset = dataset;
        this.datasetCopy = dataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.location_adapter_item,
                        parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Stock state decides the text colour and background of the row.
        if (dataset.get(position).isInStock()) {
            holder.selectedTick.setVisibility(View.VISIBLE);
            holder.text.setTextColor(holder.listEntry.getContext().getResources().getColor(R.color.solretia_grey));
            holder.listEntry.setBackgroundResource(R.drawable.product_item_background_instock);
        } else {
            holder.selectedTick.setVisibility(View.INVISIBLE);
            holder.text.setTextColor(holder.listEntry.getContext().getResources().getColor(R.color.solretia_off_white));
            holder.listEntry.setBackgroundResource(R.drawable.product_item_background_out_of_stock);
        }

        // set text
        holder.text.setText(dataset.get(position).getName());

        // The click looks up the item at the row's current position in whatever dataset is current
        // when the click happens; there is none while the list is being updated.
        holder.listEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    onListItemClick(holder.getAdapterPosition());
            }
        });


    }

    /**
     * Changes only dataset, so a later reset still restores the constructor list.
     */
    public void updateDataSet (List<CardViewProductManagement.Product> newDataset){
            dataset = newDataset;
    notifyDataSetChanged();
    }

    private void setViewSelected(ViewHolder holder) {
        holder.text.setTextColor(Color.WHITE);
        holder.icon.clearColorFilter();
        holder.selectedTick.clearColorFilter();
        holder.checkbox.setVisibility(View.INVISIBLE);
        holder.selectedTick.setVisibility(View.VISIBLE);
    }

    private void setViewDeselected(ViewHolder holder) {
        holder.text.setTextColor(Color.parseColor("#FF777777"));
        holder.icon.setColorFilter(holder.icon.getContext().getResources().getColor(R.color.solretia_green));
        holder.selectedTick.setColorFilter(holder.icon.getContext().getResources().getColor(R.color.solretia_green));
        holder.selectedTick.setVisibility(View.INVISIBLE);
        holder.checkbox.setVisibility(View.VISIBLE);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return dataset.size();
    }

    private void onListItemClick(int position) {
        notifyListeners(dataset.get(position));
    }

    /**
     * Adding a listener that is already registered has no effect.
     */
    public void addListener(OnListItemSelected listener) {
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
    public void notifyListeners (CardViewProductManagement.Product product) {
        for (OnListItemSelected listener :
                listItemListeners) {
            listener.onListItemSelected(product);
        }
    }

    public interface OnListItemSelected {
        void onListItemSelected(CardViewProductManagement.Product product);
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

        /**
         * Views are looked up once per inflated row so that binding does not repeat findViewById.
         */
        public ViewHolder(View v) {
            super(v);
            text = (TextView) v.findViewById(R.id.textViewListItemText);
            checkbox = v.findViewById(R.id.frameLayoutCheckBoxbg);
            icon = (ImageView) v.findViewById(R.id.imageViewListItemIcon);
            selectedTick = (ImageView) v.findViewById(R.id.imageViewSelectedTick);
            listEntry = v;
        }
    }
}
