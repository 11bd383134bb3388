/*
 * Supplies the three fixed entries of a status spinner, each with a title, subtitle and icon.
 * getView builds the collapsed spinner view with the title and subtitle on one line.
 * getDropDownView delegates to getCustomView, which lays them out separately and shows a tick on
 * the entry stored by notifySelected.
 */
package com.solretia.mobi2goprinter.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solretia.mobi2goprinter.R;

public class PollStatusSpinnerAdapter extends BaseAdapter {

    /**
     * The three arrays are parallel and read by the same position. getCount uses titles, so the
     * other two arrays need at least as many entries.
     */
    private String[] titles = new String[]{"Active", "Inactive", "Hidden"};
    private String[] subTitles = new String[]{"Accept orders", "Do not accept orders", "Not visible to customers"};
    private int[] icons = new int[]{R.drawable.poll_fragment_spinner_active, R.drawable.poll_fragment_spinner_inactive, R.drawable.ic_visibility_off_white_48dp};
    private int selected = 0;

    public PollStatusSpinnerAdapter(Context context) {
        // empty constructor
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a fresh row on every call; convertView is not used.
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_poll_spinner_main, parent, false);
        TextView title = (TextView) row.findViewById(R.id.textViewTitle);
        // For example, position 1 gives "Inactive (Do not accept orders)".
        title.setText(titles[position] + " (" + subTitles[position] + ")");
        ImageView icon = (ImageView) row.findViewById(R.id.imageViewStatus);
        icon.setImageResource(icons[position]);
        // The third entry's icon is multiplied by grey, and the other entries clear any filter.
        if (position == 2) {
            icon.setColorFilter(parent.getResources().getColor(R.color.solretia_grey), PorterDuff.Mode.MULTIPLY);
        } else {
            icon.clearColorFilter();
        }
        return row;
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_poll_spinner_item, parent, false);
        TextView title = (TextView) row.findViewById(R.id.textViewTitle);
        title.setText(titles[position]);
        TextView subtitle = (TextView) row.findViewById(R.id.textViewSubTitle);
        subtitle.setText(subTitles[position]);
        ImageView icon = (ImageView) row.findViewById(R.id.imageViewStatus);
        icon.setImageResource(icons[position]);
        if (position == 2) {
            icon.setColorFilter(parent.getResources().getColor(R.color.solretia_grey), PorterDuff.Mode.MULTIPLY);
        } else {
            icon.clearColorFilter();
        }
        ImageView tick = (ImageView) row.findViewById(R.id.imageViewSelectedTick);
        // Only the entry matching selected shows a tick. Because selected starts at 0, the first
        // entry is ticked until notifySelected changes it.
        if(position == selected){
            tick.setVisibility(View.VISIBLE);
        }else{
            tick.setVisibility(View.INVISIBLE);
        }

        return row;
    }

    /**
     * Only stores the index; the ticks change when the drop-down rows are next built.
     */
    public void notifySelected(int position){
        selected = position;
    }


}
