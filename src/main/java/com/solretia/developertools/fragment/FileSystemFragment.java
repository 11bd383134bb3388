/*
 * Lists one folder of the device at a time, starting at the external storage root. Each call to
 * showFolder shows the path and reads and sorts the folder's entries. It then builds one display
 * row per entry in the same order and installs a fresh adapter and click listener. The listener
 * maps a tapped row back to its File through the entries list, and a tapped folder runs showFolder
 * again.
 */
package com.solretia.developertools.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solretia.developertools.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses external storage, where the app writes its log and the downloaded update. Files show
 * their size; tapping a folder lists that folder.
 */
public class FileSystemFragment extends Fragment
{
    private TextView currentPath;
    private ListView entryList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_file_system, container, false);
        currentPath = (TextView)rootView.findViewById(R.id.textViewPath);
        entryList = (ListView)rootView.findViewById(R.id.listViewFiles);
        // Each later listing comes from a tap on a folder row.
        showFolder(Environment.getExternalStorageDirectory());
        return rootView;
    }

    private void showFolder(File folder)
    {
        currentPath.setText(folder.getAbsolutePath());

        // listFiles returns null when the folder cannot be read, which shows as an empty list.
        File[] found = folder.listFiles();
        // Final so the click listener can read it; rows are built from this list in order, so row
        // position n is entries.get(n).
        final List<File> entries = new ArrayList<File>();
        if (found != null)
        {
            // File.compareTo orders by path name, so folders and files are mixed by name, and on
            // Android the order is case-sensitive: "Music" comes before "alarms".
            Arrays.sort(found);
            entries.addAll(Arrays.asList(found));
        }

        List<String> rows = new ArrayList<String>();
        for (File entry : entries)
        {
            if (entry.isDirectory())
            {
                // The trailing slash marks a folder, and folders show no size.
                rows.add(entry.getName() + "/");
            }
            else
            {
                // entry.length() is a byte count, which Formatter shortens to a rounded size with
                // a unit.
                rows.add(entry.getName() + "  " + Formatter.formatShortFileSize(getActivity(), entry.length()));
            }
        }

        // Each call replaces the adapter and listener, so the listener always indexes the folder
        // now shown.
        entryList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
        entryList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                File entry = entries.get(position);
                // Taps on files do nothing.
                if (entry.isDirectory())
                {
                    showFolder(entry);
                }
            }
        });
    }
}
