/*
 * A settings view that inflates a time picker and a spinner listing every time zone ID known to
 * the runtime, with Pacific/Auckland preselected. selectedTimeZone reports the chosen ID as a
 * string.
 */
package com.solretia.mobi2goprinter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.solretia.mobi2goprinter.R;

import java.util.TimeZone;

public class TimeSettingsView extends RelativeLayout
{
    private TimePicker timePicker;
    private Spinner timeZoneSpinner;

    public TimeSettingsView(Context context)
    {
        super(context);

        initUI(context);
    }

    public TimeSettingsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initUI(context);
    }

    public void initUI(Context context)
    {
        View view = inflate(context, R.layout.dialog_time_settings, null);

        // get the time picker and timezone spinner
        timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        timeZoneSpinner = (Spinner) view.findViewById(R.id.spinnerTimeZone);

        // IDs in TimeZone's order; spinner positions match the indexes of this array.
        String[] idArray = TimeZone.getAvailableIDs();
        ArrayAdapter<String> idAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, idArray);
        idAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeZoneSpinner.setAdapter(idAdapter);


        // Looks for Pacific/Auckland. If the runtime lacks it, getTimeZone returns GMT, so GMT is
        // selected instead if it is listed.
        for (int i = 0; i < idAdapter.getCount(); i++)
        {
            if (idAdapter.getItem(i).equals(TimeZone.getTimeZone("Pacific/Auckland").getID()))
            {
                timeZoneSpinner.setSelection(i);
            }
        }

        addView(view);
    }

    /**
     * Returns the ID at the current selection, which is position 0 unless the loop or the user
     * changed it.
     */
    public String selectedTimeZone()
    {
        return timeZoneSpinner.getSelectedItem().toString();
    }
}
