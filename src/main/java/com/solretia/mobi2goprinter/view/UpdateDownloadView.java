/*
 * Shows an app-update overlay in one of three stages and drives the download through the shared
 * AppUpdater. Callers run initUI to set the context and the inner container, then prepare with the
 * update model, then setToMode to show either the optional prompt or the mandatory one. Each stage
 * is inflated fresh and swapped into the container's single slot by showView. Pressing update
 * switches to the progress stage and registers this view for AppUpdater events. Progress callbacks
 * then fill the bar and text until onUpdateEnd unregisters the view and hides it.
 */
package com.solretia.mobi2goprinter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solretia.citaq_v8.SoundManager;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.model.AppUpdateModel;
import com.solretia.mobi2goprinter.util.AppUpdater;

public class UpdateDownloadView extends FrameLayout implements AppUpdater.Events
{
    /**
     * Mode values for setToMode; any other value leaves the container unchanged.
     */
    public static final int FRIENDLY_MODE = 0x100;
    public static final int FORCE_MODE    = 0x200;

    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    private Context              context;
    private LinearLayout.LayoutParams params;
    private LinearLayout         root;
    private View                 downloadingMode;
    private ProgressBar          progressBar;
    private TextView             progressFeedBack;
    private int                  versionCode;

    /**
     * Maximum of the progress bar. It holds the constant default until prepare replaces it with
     * the model's byte count, and it must use the same unit as the values onUpdateProgress
     * receives.
     */
    private int progressMax = SolreTiaConstants.APK_BYTE_COUNT;

    private View downloadPrompt;
    private View forceDownloadPrompt;

    private AppUpdateModel appUpdateModel;

    /**
     * Neither constructor builds any UI; initUI must run before setToMode or any updater callback,
     * or root and context stay null.
     */
    public UpdateDownloadView (Context context)
    {
        super(context);
    }

    public UpdateDownloadView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void initUI(final Context context)
    {
        this.context = context;

        // Clears earlier children, so calling initUI again leaves one container instead of
        // stacking another.
        removeAllViews();
        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.update_download_view_container, null);
        // Returning true consumes each touch that reaches the container, so taps on its empty area
        // do not fall through to views beneath this overlay.
        root.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
        addView(root);
    }



    /**
     * Needs prepare to have run, since it reads versionCode and the model's changelog.
     */
    private View initFriendlyDownloadPrompt(Context context)
    {
        View downloadPrompt = LayoutInflater.from(context).inflate(R.layout.update_download_view, null);

        TextView version = (TextView) downloadPrompt.findViewById(R.id.textViewVersion);
        version.setText("V" + versionCode);

        TextView changelog = (TextView) downloadPrompt.findViewById(R.id.textViewChangelog);
        changelog.setText(appUpdateModel.getChangelog());

        TextView remindMeLater = (TextView) downloadPrompt.findViewById(R.id.textViewRemindMeLater);
        remindMeLater.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Counts this dismissal; onUpdateEnd resets the count after a finished download.
                SolreTiaHelperUtils.incrementDownloadDismissCount();
                disable();
            }
        });

        Button update = (Button) downloadPrompt.findViewById(R.id.buttonUpdate);
        update.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                doDownLoad();
            }
        });

        return downloadPrompt;
    }

    /**
     * Same content as the optional prompt, but its only control is the update button, so it offers
     * no way to hide the view.
     */
    private View initMustDownloadPrompt(Context context)
    {
        View downloadPrompt = LayoutInflater.from(context).inflate(R.layout.update_force_download_view, null);

        TextView version = (TextView) downloadPrompt.findViewById(R.id.textViewVersion);
        version.setText("V" + versionCode);

        TextView changelog = (TextView) downloadPrompt.findViewById(R.id.textViewChangelog);
        changelog.setText(appUpdateModel.getChangelog());

        Button update = (Button) downloadPrompt.findViewById(R.id.buttonUpdate);
        update.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                doDownLoad();
            }
        });

        return downloadPrompt;
    }



    /**
     * Reads the context field set by initUI. The progress widgets are kept in fields because
     * onUpdateProgress writes to them.
     */
    private View initDownloadingMode()
    {
        View downloading = LayoutInflater.from(context).inflate(R.layout.update_updating_view, null);

        TextView version = (TextView) downloading.findViewById(R.id.textViewVersion);
        version.setText("V" + versionCode);

        progressFeedBack = (TextView) downloading.findViewById(R.id.textViewProgressFeedback);
        progressBar = (ProgressBar) downloading.findViewById(R.id.progressBar5);

        // Set here rather than in prepare because doDownLoad creates a new bar for each download.
        progressBar.setMax(progressMax);

        return downloading;
    }

    public void prepare(AppUpdateModel appUpdateModel)
    {
        this.appUpdateModel = appUpdateModel;
        this.versionCode = appUpdateModel.getVersion();
        this.progressMax = this.appUpdateModel.getBytes();
    }

    public void setToMode(int mode)
    {
        // Each call inflates a new prompt and replaces whatever stage was shown before.
        switch (mode)
        {
            case FORCE_MODE:
            {
                forceDownloadPrompt = initMustDownloadPrompt(context);
                showView(forceDownloadPrompt);
            }

            break;

            case FRIENDLY_MODE:
            {
                downloadPrompt = initFriendlyDownloadPrompt(context);
                showView(downloadPrompt);
            }

            break;
        }

    }



    /**
     * The container holds one stage at a time, at full width and its own height.
     */
    private void showView(View view)
    {
        root.removeAllViews();
        root.addView(view, params);
    }

    private void doDownLoad()
    {
        // The progress stage must exist before the listener is added, because progress callbacks
        // write to its bar and text.
        downloadingMode = initDownloadingMode();
        showView(downloadingMode);

        AppUpdater.getInstance(context).addListener(this);
        AppUpdater.getInstance(context).initiateUpdate(appUpdateModel.getUrl(), appUpdateModel.getMd5());
    }

    private void disable()
    {
        // Stops any sound playing through SoundManager and hides the view; GONE also frees its
        // layout space, and its children stay attached.
        SoundManager.stopSound();
        this.setVisibility(View.GONE);
    }

    /**
     * UPDATER EVENTS
     */

    @Override
    public void onCheckForUpdate()
    {

    }

    @Override
    public void onNoUpdateFound()
    {
        disable();
    }

    @Override
    public void onUpdateFound(AppUpdateModel appUpdateModel)
    {

    }

    @Override
    public void onUpdateBegin()
    {

    }

    @Override
    public void onUpdateProgress(Integer progress)
    {
        SolreTiaLog.getInstance().writeToConsole(TAG, "UPDATING " + progress + " PROGRESS MAX " + progressMax);
        progressBar.setProgress(progress);
        // Divides by 1e6 to give decimal megabytes with one digit after the point, formatted in
        // the default locale. For example, progress 2500000 with a maximum of 10000000 shows
        // "Downloading 2.5MB of 10.0MB".
        progressFeedBack.setText("Downloading " + String.format("%.1f", (progress / ((float) 1e6)))
                + "MB of " + String.format("%.1f", (progressMax / ((float) 1e6))) + "MB");
    }

    @Override
    public void onUpdateEnd()
    {
        // Unregisters from the shared updater, then clears the dismiss count and hides the view.
        AppUpdater.getInstance(context).removeListener(this);
        SolreTiaHelperUtils.resetDownloadDismissCount();
        disable();
    }
}
