/*
 * Each test seeds the shadow package manager or external storage first; showTab then builds the
 * activity, selects a tab by position and drains the main looper before the tab's views are read.
 * The apps test expects a labelled row whose click starts an activity of the seeded package. The
 * files test expects the storage listing, its path label, and a tap that moves into a folder.
 */
package com.solretia.developertools.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solretia.developertools.R;
import com.solretia.mobi2goprinter.activity.DevToolsActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The developer tools' "Installed Apps" and "File System" tabs, reached by tapping the tabs. */
@RunWith(RobolectricTestRunner.class)
public class DevToolsTabsTest {

    private static final String KITCHEN = "com.example.kitchen";

    @Test
    public void installedAppsTabListsLaunchableAppsAndTapLaunchesIt() {
        ComponentName main = new ComponentName(KITCHEN, KITCHEN + ".Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // addActivityIfNotPresent returns the registered ActivityInfo; its nonLocalizedLabel is
        // the text the row search below matches.
        packages.addActivityIfNotPresent(main).nonLocalizedLabel = "Kitchen Display";
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);

        // Positions are zero-based: 1 is the second tab, and 2 below is the third.
        DevToolsActivity activity = showTab(1);
        ViewGroup apps = (ViewGroup) activity.findViewById(R.id.linearLayoutApps);
        int row = -1;
        // There is no break, so the last matching row wins; each child needs a textView or the
        // lookup throws.
        for (int i = 0; i < apps.getChildCount(); i++) {
            if ("Kitchen Display".equals(((TextView) apps.getChildAt(i).findViewById(R.id.textView)).getText().toString())) row = i;
        }
        assertTrue("Kitchen Display is listed", row >= 0);

        apps.getChildAt(row).performClick();
        // Only the started intent's package is compared; a click that starts nothing gives null
        // here and throws.
        assertEquals(KITCHEN, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void fileSystemTabListsStorageAndTappingAFolderListsIt() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File logs = new File(storage, "logs");
        // mkdirs and createNewFile return false when the entry already exists, so these asserts
        // need storage without them.
        assertTrue(logs.mkdirs());
        assertTrue(new File(storage, "update.apk").createNewFile());
        assertTrue(new File(logs, "today.log").createNewFile());

        DevToolsActivity activity = showTab(2);
        ListView files = (ListView) activity.findViewById(R.id.listViewFiles);
        assertEquals(storage.getAbsolutePath(), ((TextView) activity.findViewById(R.id.textViewPath)).getText().toString());
        // Exactly two entries, so storage must hold only the folder and the file made above.
        assertEquals(2, files.getAdapter().getCount());
        assertEquals("logs/", files.getAdapter().getItem(0));
        // Only the name and the two spaces after it are fixed; what follows is not checked.
        assertTrue(((String) files.getAdapter().getItem(1)).startsWith("update.apk  "));

        // Tapping entry 0, the folder, must switch both the path label and the list to the
        // folder's contents.
        shadowOf(files).performItemClick(0);
        assertEquals(logs.getAbsolutePath(), ((TextView) activity.findViewById(R.id.textViewPath)).getText().toString());
        assertEquals(1, files.getAdapter().getCount());
        assertTrue(((String) files.getAdapter().getItem(0)).startsWith("today.log  "));
    }

    private static DevToolsActivity showTab(int position) {
        DevToolsActivity activity = Robolectric.buildActivity(DevToolsActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(position).select();
        // Idling runs the work posted by setup and by the tab selection before the caller reads
        // any views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
