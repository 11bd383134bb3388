/*
 * Supplies a pager with store fragments, titled by each fragment's location name. Because
 * getItemPosition returns POSITION_NONE, every notifyDataSetChanged makes the pager fetch all
 * pages again. getItemId adds baseId to the position, and replaceDataSet moves baseId forward so
 * the refilled fragments get new ids. updateFinancialAndStatusViews refreshes each fragment's
 * financial view and status in list order.
 */
package com.solretia.mobi2goprinter.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.solretia.mobi2goprinter.fragment.StoreViewFragment;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;

import java.util.ArrayList;
import java.util.List;

public class StoreViewAdapter extends FragmentPagerAdapter {

    private final String TAG = StoreViewAdapter.class.getSimpleName();
    private long baseId = 0;
    /**
     * replaceDataSet clears and refills this list in place, so it also changes the list the caller
     * passed to the constructor.
     */
    private List<StoreViewFragment> dataSet = new ArrayList<>(); // the list of fragments to display

    public StoreViewAdapter(FragmentManager fm, List<StoreViewFragment> dataSet) {
        super(fm);
        this.dataSet = dataSet;
    }

    @Override
    public Fragment getItem(int i) {
        return dataSet.get(i);
    }

    @Override
    public int getCount() {
        SolreTiaLog.getInstance().writeToConsole(TAG, "updateFinancialViews dataSet.size " + dataSet.size());
        return dataSet.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return dataSet.get(position).getLocationName();

    }

    public void updateFinancialAndStatusViews() {
        SolreTiaLog.getInstance().writeToConsole(TAG, "updateFinancialAndStatusViews dataSet.size " + dataSet.size());
        for (StoreViewFragment storeFragmentView : dataSet) {

            if (storeFragmentView.getFinancialView() == null) {
                SolreTiaLog.getInstance().writeToConsole(TAG, storeFragmentView.getLocationName() + " getFinancialView() == null ");
                // This returns rather than continuing, so the first fragment whose financial view
                // is null stops the pass and later fragments are not refreshed.
                return;
            }

            SolreTiaLog.getInstance().writeToConsole(TAG, storeFragmentView.getLocationName() + " updating financial and status view ");
            storeFragmentView.getFinancialView().updateView();
            storeFragmentView.updateStatus();
        }
    }


    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }


    @Override
    public long getItemId(int position) {
        return baseId + position;
    }


    /**
     * Example: baseId 0, 3 fragments after the refill and n = 1 give baseId 4, so the new ids are
     * 4, 5 and 6.
     */
    public void notifyChangeInPosition(int n) {
        // shift the ID returned by getItemId outside the range of all previous fragments
        baseId += getCount() + n;
    }

    public void replaceDataSet(List<StoreViewFragment> newDataSet) {
        this.dataSet.clear();
        this.dataSet.addAll(newDataSet);
        // The ids are shifted before the notify so the pager sees the new ids when it fetches the
        // pages again.
        notifyChangeInPosition(1);
        notifyDataSetChanged();
    }


}
