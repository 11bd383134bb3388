/*
 * Supplies three fixed pager tabs: a dev settings page, an installed apps page and a file system
 * page. All three are created once in the constructor and reused. The flag stored with
 * setDebugMode is pushed into the settings fragment each time the pager asks for position 0.
 */
package com.solretia.developertools.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.solretia.developertools.fragment.DevSettingsFragment;
import com.solretia.developertools.fragment.FileSystemFragment;
import com.solretia.developertools.fragment.InstalledAppsFragment;

public class FragmentAdapter extends FragmentStatePagerAdapter
{
    /**
     * Index matches pager position; getItem and getFragment return these same instances instead of
     * creating new ones.
     */
    Fragment[] fragments;
    private boolean debugMode;
    int NUM_OF_TABS = 3;

    public FragmentAdapter(FragmentManager fm)
    {
        super(fm);
        fragments = new Fragment[NUM_OF_TABS];

        Fragment devSettings = new DevSettingsFragment();
        Fragment appsList = new InstalledAppsFragment();
        Fragment fileStructure = new FileSystemFragment();

        fragments[0] = devSettings;
        fragments[1] = appsList;
        fragments[2] = fileStructure;
    }


    @Override
    public Fragment getItem(int position)
    {
        // Pushed on every request, so the checkbox shows the latest setDebugMode value even before
        // the fragment's view exists.
        if (position == 0)
        {
            ((DevSettingsFragment)fragments[0]).setDebugModeState(debugMode);
        }

        return fragments[position];
    }

    @Override
    public int getCount()
    {
        return NUM_OF_TABS;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // Titles are 1-based, so position 0 shows "OBJECT 1".
        return "OBJECT " + (position + 1);
    }

    public Fragment getFragment(int position) { return fragments[position]; }

    public void setDebugMode(boolean state) { this.debugMode = state; }
}
