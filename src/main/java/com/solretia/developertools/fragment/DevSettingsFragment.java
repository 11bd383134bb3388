/*
 * Shows developer options: a debug mode checkbox, clickable rows for device settings and the
 * update, printer, order and startup tests, and a button that clears startup flags. Each
 * interaction is forwarded to the hosting activity through OnFragmentInteractionListener. The host
 * is captured in onAttach and dropped in onDetach, so every handler checks for null first. The
 * debug state can arrive before or after the view exists: setDebugModeState stores it in a field
 * that initUI reads. If the checkbox already exists, it is updated without echoing the change back
 * to the listener.
 */
package com.solretia.developertools.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.solretia.developertools.R;

public class DevSettingsFragment extends Fragment
{
    /**
     * Null until initUI runs, which is why setDebugModeState checks it before use.
     */
    CheckBox debugMode;
    /**
     * Last value given to setDebugModeState, false until then; initUI applies it when the view is
     * built.
     */
    private boolean debugState;
    private OnFragmentInteractionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_dev_settings, container, false);
        // initUI needs the inflated root so findViewById can locate each control and wire its
        // handler.
        initUI(rootView);
        return rootView;
    }

    // Container Activity must implement this interface
    public interface OnFragmentInteractionListener {
        /**
         * The host must implement these callbacks; onDebugModeCheck carries the new checkbox
         * value, and the others are plain click notifications.
         */
        void onDeviceSettingsClick();
        void onUpdateTestClick();
        void onPrinterTestClick();
        void onOrderTestClick();
        void onDebugModeCheck(boolean state);
        void onStartUpClick();
        void onClearStartupFlagClick();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here makes a host without the interface fail as soon as the fragment attaches,
        // instead of silently ignoring clicks later.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so events after detach are dropped instead of reaching an activity that is going
        // away.
        mListener = null;
    }

    public void initUI(View rootView)
    {
        debugMode = (CheckBox)rootView.findViewById(R.id.checkBoxDevMode);
        // The adapter stores the state before the pager builds this view.
        debugMode.setChecked(debugState);
        // The listener is set after setChecked, so restoring the stored state does not fire
        // onDebugModeCheck.
        debugMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Null whenever the fragment is detached, so the tap is ignored then.
                if(mListener != null)
                {
                    mListener.onDebugModeCheck(isChecked);
                }
            }
        });

        LinearLayout linearLayoutDeviceSettings = (LinearLayout)rootView.findViewById(R.id.linearLayoutDeviceSettings);
        linearLayoutDeviceSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(mListener != null)
                {
                    mListener.onDeviceSettingsClick();
                }
            }
        });


        LinearLayout linearLayoutUpdate = (LinearLayout)rootView.findViewById(R.id.LinearLayoutUpdateTest);
        linearLayoutUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(mListener != null)
                {
                    mListener.onUpdateTestClick();
                }
            }
        });

        LinearLayout linearLayoutPrint = (LinearLayout)rootView.findViewById(R.id.LinearLayoutPrinterTest);
        String Manufacturer = android.os.Build.MANUFACTURER;
        // Only devices whose manufacturer string contains the tested substring, in any letter
        // case, get a working printer row.
        if (Manufacturer.toLowerCase().contains("citaq")) { //Running on Citaq Device
            linearLayoutPrint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if(mListener != null)
                    {
                        mListener.onPrinterTestClick();
                    }
                }
            });
        }
        else { //Running on non-Citaq Device
            // GONE hides the row and also removes it from the layout, so it takes no space.
            linearLayoutPrint.setVisibility(View.GONE);
        }

        LinearLayout linearLayoutOrder = (LinearLayout)rootView.findViewById(R.id.LinearLayoutOrderTest);
        linearLayoutOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(mListener != null)
                {
                    mListener.onOrderTestClick();
                }
            }
        });

        LinearLayout linearLayoutStartUp = (LinearLayout)rootView.findViewById(R.id.LinearLayoutStartUpTest);
        linearLayoutStartUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(mListener != null)
                {
                   mListener.onStartUpClick();
                }
            }
        });

        Button buttonClearFlags = (Button)rootView.findViewById(R.id.buttonClearFlags);
        buttonClearFlags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(mListener != null)
                {
                    mListener.onClearStartupFlagClick();
                }
            }
        });
    }

    public void setDebugModeState(boolean state)
    {
        debugState = state;

        // Before onCreateView has run, the state is only stored; initUI applies it when the
        // checkbox is created.
        if (debugMode != null)
        {
            // Detach the listener so setting the state does not notify the listener
            debugMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {

                }
            });

            // This programmatic change runs while the no-op listener is installed, so it is not
            // reported; the real listener is then restored for user taps.
            debugMode.setChecked(state);

            debugMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if(mListener != null)
                    {
                        mListener.onDebugModeCheck(isChecked);
                    }
                }
            });
        }
    }
}
