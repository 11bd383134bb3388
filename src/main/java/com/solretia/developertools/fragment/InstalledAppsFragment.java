package com.solretia.developertools.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solretia.developertools.R;
import com.solretia.developertools.utils.AppDetail;
import com.solretia.developertools.utils.AppManager;

/**
 * Lists every launchable app. Tapping an entry launches it, which AppDetail's view does itself.
 */
public class InstalledAppsFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_installed_apps, container, false);
        LinearLayout appList = (LinearLayout)rootView.findViewById(R.id.linearLayoutApps);

        // AppManager keeps its first context for the whole process, so it gets the application
        // context; AppDetail launches through its own context, which must be the Activity.
        for (AppDetail app : AppManager.GetInstance(getActivity().getApplicationContext()).getInstalledApps())
        {
            appList.addView(app.getView(getActivity()));
        }

        return rootView;
    }
}
