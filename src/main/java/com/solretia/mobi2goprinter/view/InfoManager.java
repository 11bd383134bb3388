/*
 * Keeps one shared helper that styles Snackbar messages with a white background and green text,
 * and remembers the last one built so hide can dismiss it. The Resources come from the context
 * passed to the first getInstance call, and later contexts are ignored. In debug mode, pressing
 * the action on a normal message replaces it with an indefinite dev mode notice.
 */
package com.solretia.mobi2goprinter.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;

public class InfoManager
{
    /**
     * Created on the first getInstance call and returned from then on; the flag, not a null check,
     * decides when to create it.
     */
    private static InfoManager instance;
    private static boolean isInstantiated = false;

    private FrameLayout root;

    /**
     * The last Snackbar made by any method here; hide dismisses only this one.
     */
    private Snackbar snackbar;

    private Resources resources;

    public static InfoManager getInstance(Context context) {
        if (!isInstantiated) {
            instance = new InfoManager(context);
            isInstantiated = true;
        }
        return instance;
    }

    private InfoManager(Context context)
    {
        this.resources = context.getResources();
    }

    public void show()
    {

    }

    public void hide()
    {
        if (snackbar != null)
        {
            snackbar.dismiss();
        }
    }

    public void attach()
    {

    }

    public void setLayout()
    {

    }

    /**
     * Shows a long-duration message 150 px high with 22 sp text. The cast below expects the
     * Snackbar to have found a CoordinatorLayout parent from rootView.
     */
    public void doSnackBarMessage(String message, final View rootView)
    {
        snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG)
                .setAction("GOT IT!", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The action always dismisses the message; only in debug mode does it also
                        // raise the dev mode notice.
                        if (SolreTiaConstants.DEBUG_MODE)
                        {
                            doDevModeSnackBarMessage(rootView);
                        }
                    }
                });

        View view = snackbar.getView();
        view.setBackgroundColor(Color.WHITE);

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
        // Height is in pixels, as LayoutParams sizes are.
        params.height = 150;
        view.setLayoutParams(params);

        TextView tv = (TextView) view.findViewById(R.id.snackbar_text);
        tv.setTextSize(22);
        tv.setTextColor(resources.getColor(R.color.solretia_green));

        snackbar.show();
    }

    /**
     * Styles like doSnackBarMessage but keeps the default height, uses 18 sp text and does not
     * show it. The caller shows the returned Snackbar, which also becomes the one hide dismisses.
     */
    public Snackbar Build(String message, final View rootView)
    {
        snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);

        View view = snackbar.getView();
        view.setBackgroundColor(Color.WHITE);

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
        view.setLayoutParams(params);

        TextView tv = (TextView) view.findViewById(R.id.snackbar_text);
        tv.setTextSize(18);
        tv.setTextColor(resources.getColor(R.color.solretia_green));

        return snackbar;
    }

    public void doDevModeSnackBarMessage(final View rootView)
    {
        // Indefinite, so it stays until hide is called or another Snackbar takes its place.
        snackbar = Snackbar.make(rootView, "YOU ARE OPERATING IN DEV MODE", Snackbar.LENGTH_INDEFINITE);
        
        View view = snackbar.getView();
        view.setBackgroundColor(Color.WHITE);

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
        view.setLayoutParams(params);

        TextView tv = (TextView) view.findViewById(R.id.snackbar_text);
        tv.setTextSize(18);
        tv.setTextColor(resources.getColor(R.color.solretia_green));

        snackbar.show();
    }

    /**
     * Attaches a callback that does nothing to the view with id bottom_sheet;
     * BottomSheetBehavior.from throws if that view has no BottomSheetBehavior in its
     * CoordinatorLayout params.
     */
    public void doUpdateDownloadingBottomSheet(CoordinatorLayout rootView)
    {
        final View bottomSheet = rootView.findViewById(R.id.bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
        {

            @Override
            public void onStateChanged(View bottomSheet, int newState)
            {
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset)
            {
            }
        });
    }
}
