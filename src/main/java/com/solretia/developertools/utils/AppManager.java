/*
 * Lists apps on the device that have a launcher activity, through one shared instance per process.
 * The constructor fills the list only with packages named in acceptablePackages. getInstalledApps
 * refills the same list with every launcher activity, and getDisplayableApps and
 * getAppDetailsFromPackageName read whatever was loaded last.
 */
package com.solretia.developertools.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppManager
{
    private static final String TAG = "AppManager";

    public List<String> acceptablePackages;
    private List<AppDetail> apps;
    private Context context;
    /**
     * Once set, later GetInstance calls return the first instance and ignore their context
     * argument.
     */
    private static boolean isInstantiated = false;
    private static AppManager instance;
    private PackageManager manager;

    public static AppManager GetInstance(Context context)
    {
        if (!isInstantiated)
        {
            instance = new AppManager(context);
            isInstantiated = true;
        }
        return instance;
    }

    private AppManager(Context context)
    {
        this.context = context;
        manager = context.getPackageManager();
        apps = new ArrayList<AppDetail>();
        initializeAcceptablePackages();
    }

    private void initializeAcceptablePackages()
    {
        acceptablePackages = new ArrayList<String>();

        ///===Solretia Printer App
        acceptablePackages.add("com.solretia.mobi2goprinter");
        apps.clear();

        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        // Matches launcher entry points (MAIN plus LAUNCHER); an app with several launcher
        // activities yields one entry for each.
        List<ResolveInfo> availableActivities = manager.queryIntentActivities(i, 0);
        for (ResolveInfo ri : availableActivities)
        {
            // Exact, case-sensitive match against the allow list.
            if (acceptablePackages.contains(ri.activityInfo.packageName))
            {
                AppDetail app = new AppDetail(
                        ri.loadLabel(manager),
                        ri.activityInfo.packageName,
                        ri.activityInfo.loadIcon(manager),
                        manager.getLaunchIntentForPackage(ri.activityInfo.packageName));

                Log.d(TAG, app.toString());
                apps.add(app);
            }
        }
    }

    public List<AppDetail> getInstalledApps()
    {
        // Clearing drops the allow-list result, so afterwards getDisplayableApps also returns
        // every launcher app.
        apps.clear();

        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> availableActivities = manager.queryIntentActivities(i, 0);
        for (ResolveInfo ri : availableActivities)
        {

            AppDetail app = new AppDetail(
                    ri.loadLabel(manager),
                    ri.activityInfo.packageName,
                    ri.activityInfo.loadIcon(manager),
                    manager.getLaunchIntentForPackage(ri.activityInfo.packageName));

            Log.d(TAG, app.toString());
            apps.add(app);
        }
        return apps;
    }

    public List<AppDetail> getDisplayableApps()
    {
        // Returns the live list rather than a copy, so a later getInstalledApps call changes what
        // the caller holds.
        return apps;
    }

    public PackageManager getPackageManager()
    {
        return manager;
    }

    public AppDetail getAppDetailsFromPackageName(String packageName)
    {
        AppDetail detail = null;

        for (int i = 0; i < apps.size(); i++)
        {
            // Case-insensitive compare; the first match in list order is returned, or null if
            // nothing matches.
            if (apps.get(i).getName().toString().equalsIgnoreCase(packageName))
            {
                detail = apps.get(i);
                break;
            }
        }

        return detail;
    }
}
