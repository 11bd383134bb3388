/*
 * Builds a drop-down settings panel that slides in from above by its own height and slides back
 * out, fading a separate backdrop view in and out with it. show picks one of three button layouts
 * by mode and swaps it into the button holder. A shared volume seek bar and the mute button drive
 * four audio streams through setVolume. Button presses are passed to every registered
 * OnMenuButtonPressedListener, and most then close the panel. setMenuActionBarIcon and addBackdrop
 * must be called before show or hide, since the animations touch both of those views.
 */
package com.solretia.mobi2goprinter.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.SwipeDismissBehavior;
import android.support.v7.view.menu.ActionMenuItemView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solretia.mobi2goprinter.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A RelativeLayout whose single child is the inflated menu; it starts INVISIBLE and is moved only
 * by view animations, so its layout position never changes.
 */
@Deprecated
public class CustomMenuOld extends RelativeLayout
{
    private final String TAG = CustomMenuOld.class.getSimpleName();

    /**
     * Registered callbacks, notified in the order they were added; stays null when the view is
     * built in the layout editor, where no UI is set up.
     */
    private List<OnMenuButtonPressedListener> listeners;

    /**
     * Mode codes accepted by show and toggle; they are matched by value only, and any other number
     * leaves the current buttons in place.
     */
    public static int MODE_STORE_SELECT = 345;
    public static int MODE_POLLING = 543;
    public static int MODE_LOGIN = 435;

    /**
     * Becomes true only when the slide-in ends and false again only when the slide-out ends, so
     * during a slide it still reports the state from before the slide.
     */
    private boolean isVisible;
    /**
     * Set when a slide animation starts and cleared when it ends; hide and backdrop taps do
     * nothing while it is set.
     */
    private boolean isAnimating;
    /**
     * Full width and content height; applied to each mode's button layout when it is placed in
     * buttonHolder.
     */
    LinearLayout.LayoutParams params;
    /**
     * Action bar item that is dimmed to 0.4 alpha while the panel is shown and restored to 1 on
     * hide; it must be set before either call.
     */
    ActionMenuItemView menuActionBarIcon;

    /**
     * Dimming view behind the panel, supplied by addBackdrop; tapping it closes the panel.
     */
    private View backdrop;

    private AudioManager audioManager;

    /**
     * Seek bar level saved when muting and restored by the next unmute; it is 0 until the first
     * mute.
     */
    private int previousVolume;

    /**
     * All three constructors run the same setup after their matching super call.
     */
    public CustomMenuOld(Context context)
    {
        super(context);

        // The layout editor has no system services, so the view is left empty there.
        if (!isInEditMode())
        {
            listeners = new ArrayList<>();

            // get the audio manager for controlling the volume
            audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

            initUI(context);
        }
    }

    public CustomMenuOld(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        if (!isInEditMode())
        {
            listeners = new ArrayList<>();

            // get the audio manager for controlling the volume
            audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

            initUI(context);
        }
    }

    public CustomMenuOld(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        if (!isInEditMode())
        {
            listeners = new ArrayList<>();

            // get the audio manager for controlling the volume
            audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

            initUI(context);
        }
    }

    /**
     * Inflates the menu layout without a parent, wires the volume seek bar, keeps handles to the
     * message and button holders, then adds the layout as this view's only child. The panel starts
     * hidden, and buttons appear only once show picks a mode.
     */
    private void initUI(Context context)
    {
        params = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        View view = inflate(context, R.layout.custom_settings_menu_old, null);

        setVisibility(INVISIBLE);
        isVisible = false;
        isAnimating = false;

        // set up the seekbar
        volumeSeekBar = (SeekBar) view.findViewById(R.id.seekBarVolume);
        // Range and start value come from the system stream, although setVolume writes the same
        // level to three other streams too; if the system stream's maximum is 7, the bar runs from
        // 0 to 7.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));

        muteButtonDrawable = (ImageView) findViewById(R.id.imageViewSound);

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // This runs for user drags and also for setProgress calls made inside setVolume;
                // the mute handlers set their own icon after setVolume returns, so their choice is
                // the icon that stays.
                setVolume(progress);
                // The mute button comes with the first mode's buttons; there is none before.
                if (muteButtonDrawable != null && muteButtonDrawable.getDrawable() != getResources().getDrawable(R.mipmap.ic_volume_up_white_48dp))
                {
                    muteButtonDrawable.setImageResource(R.mipmap.ic_volume_up_white_48dp);
                }
            }
        });

        // Stack for the prompts and messages added by doLogoutDialog and addMessage.
        messageHolder = (LinearLayout) view.findViewById(R.id.linearLayoutMessageHolder);

        // Holds one mode's button layout at a time; each mode setter clears it before adding.
        buttonHolder = (LinearLayout) view.findViewById(R.id.linearLayoutButtonHolder);

        // From here on the inflated tree is this view's child, so findViewById on this view can
        // reach it.
        addView(view);
    }

    /**
     * Adds a listener once; one already present by equals is skipped, so it is not called twice
     * per press.
     */
    public void addListener(OnMenuButtonPressedListener listener)
    {
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    /**
     * Slides the panel up by its own height over 400 ms, then hides it and fades out the backdrop.
     * Returns at once while a slide is running, so a second call in mid-animation does nothing.
     */
    public void hide()
    {
        if (isAnimating)
        {
            return;
        }

        menuActionBarIcon.setAlpha(1f);

        // Moves from a y offset of 0 to minus the height, for example from 0 to -600 px for a 600
        // px panel, which takes it fully above its top edge.
        TranslateAnimation animUp = new TranslateAnimation(0, 0, 0, -getHeight());
        animUp.setDuration(400);

        animUp.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                isAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // A view animation only moves the drawing, so setting INVISIBLE here is what keeps
                // the panel from showing again at its layout position.
                setVisibility(INVISIBLE);
                fadeOutBackdrop();
                isAnimating = false;
                isVisible = false;
            }
        });

        this.startAnimation(animUp);
    }

    /**
     * Slides the panel down into place over 400 ms and installs the buttons for the given mode.
     * The panel becomes visible and the backdrop starts fading in when the slide begins, not when
     * this is called. Unlike hide, it does not look at isAnimating.
     */
    public void show(int mode)
    {
        menuActionBarIcon.setAlpha(0.4f);

        // Starts one full height above its final place, for example going from -600 to 0 for a 600
        // px panel.
        TranslateAnimation animDown = new TranslateAnimation(0, 0, -getHeight(), 0);
        animDown.setDuration(400);

        animDown.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                isAnimating = true;
                setVisibility(VISIBLE);
                fadeInBackdrop();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                isVisible = true;
                isAnimating = false;
            }
        });

        this.startAnimation(animDown);

        // Buttons are swapped in the same call, before the next frame is drawn, so they are in
        // place as the panel slides in.
        if (mode == MODE_POLLING)
        {
            setToPollingMode();
        }
        else if (mode == MODE_LOGIN)
        {
            setToLoginMode();
        }
        else if (mode == MODE_STORE_SELECT)
        {
            setToStoreSelectMode();
        }
    }

    /**
     * Decides between hide and show from isVisible, which changes only when a slide ends; mode is
     * used only when showing.
     */
    public void toggle(int mode)
    {
        if (isVisible)
        {
            hide();
        }
        else
        {
            show(mode);
        }
    }

    /**
     * Stores the backdrop used by both fades and makes taps on it close the panel unless a slide
     * is running; must be called before show or hide.
     */
    public void addBackdrop(View backdrop)
    {
        this.backdrop = backdrop;

        backdrop.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!isAnimating)
                {
                    hide();
                }
            }
        });
    }

    public void setMenuActionBarIcon(ActionMenuItemView menuActionBarIcon)
    {
        this.menuActionBarIcon = menuActionBarIcon;
    }

    public boolean isVisible()
    {
        return isVisible;
    }

    /**
     * Loads the fade-in animation and sets its duration from the animation_frame_rate integer
     * resource. The backdrop becomes visible and takes focus as soon as the fade begins, so it can
     * catch taps at once.
     */
    private void fadeInBackdrop()
    {
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        fadeIn.setDuration(getResources().getInteger(R.integer.animation_frame_rate));

        fadeIn.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                backdrop.setVisibility(VISIBLE);
                backdrop.requestFocus();

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
            }
        });

        backdrop.startAnimation(fadeIn);
    }

    /**
     * Mirrors fadeInBackdrop, except the backdrop goes INVISIBLE only after the fade ends, so it
     * stays visible while it fades.
     */
    private void fadeOutBackdrop()
    {
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        fadeOut.setDuration(getResources().getInteger(R.integer.animation_frame_rate));

        fadeOut.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                backdrop.setVisibility(INVISIBLE);
            }
        });

        backdrop.startAnimation(fadeOut);
    }

    /////////////////////////////////////////////////////////////////////////////////
    ////    SETTINGS VIEW
    /////////////////////////////////////////////////////////////////////////////////
    private LinearLayout messageHolder;
    private LinearLayout buttonHolder;

    /**
     * Handles into the most recently inflated mode layout; each show replaces them, and a mode
     * without a given button leaves the old handle in place.
     */
    private LinearLayout logOutButton;
    private SeekBar volumeSeekBar;
    private LinearLayout storeButton;
    private LinearLayout refreshButton;
    private LinearLayout wifiButton;
    private LinearLayout muteButton;
    private TextView muteButtonText;
    private ImageView muteButtonDrawable;

    /**
     * Writes one level to the music, notification, system and ring streams with FLAG_VIBRATE, then
     * moves the seek bar to match. The level is not clamped here, and the seek bar's range comes
     * only from the system stream.
     */
    private void setVolume(final int volumeLevel)
    {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, AudioManager.FLAG_VIBRATE);
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volumeLevel, AudioManager.FLAG_VIBRATE);
        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, volumeLevel, AudioManager.FLAG_VIBRATE);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, volumeLevel, AudioManager.FLAG_VIBRATE);

        // Keeps the bar in step when the mute button calls this; when the call comes from the bar
        // itself, the value is already the same.
        volumeSeekBar.setProgress(volumeLevel);
    }

    /**
     * Adds a confirm or reject prompt to messageHolder. Confirm notifies every listener's
     * onLogoutClick, closes the panel and removes the prompt, while reject only removes it. Each
     * call adds one more prompt, and each prompt removes only itself.
     */
    public void doLogoutDialog()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final LinearLayout dialog = (LinearLayout) inflater.inflate(R.layout.custom_settings_menu_dialog, null);

        TextView confirmButton = (TextView) dialog.findViewById(R.id.textViewConfirm);
        confirmButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                for (final OnMenuButtonPressedListener listener : listeners)
                {
                    listener.onLogoutClick();
                }

                hide();

                messageHolder.removeView(dialog);
            }
        });


        TextView rejectButton = (TextView) dialog.findViewById(R.id.textViewReject);
        rejectButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                messageHolder.removeView(dialog);
            }
        });

        messageHolder.addView(dialog);
    }

    /**
     * Adds a text message to messageHolder that the user dismisses by swiping from start to end,
     * which removes the whole inflated message.
     */
    public void addMessage(final String messageToDisplay)
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final LinearLayout dialog = (LinearLayout) inflater.inflate(R.layout.custom_settings_menu_message, null);

        final LinearLayout messageView = (LinearLayout) dialog.findViewById(R.id.linearlayoutMessage);
        TextView message = (TextView) dialog.findViewById(R.id.textViewMessage);
        message.setText(messageToDisplay);

        // The cast needs the layout to place linearlayoutMessage directly inside a
        // CoordinatorLayout; otherwise it throws ClassCastException.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) messageView.getLayoutParams();

        final SwipeDismissBehavior<LinearLayout> behavior = new SwipeDismissBehavior<LinearLayout>();
        behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END);
        behavior.setListener(new SwipeDismissBehavior.OnDismissListener()
        {
            @Override
            public void onDismiss(View view)
            {
                messageHolder.removeView(dialog);
            }

            @Override
            public void onDragStateChanged(int state)
            {
            }
        });

        params.setBehavior(behavior);

        messageView.setLayoutParams(params);

        // Touch events are handed straight to the behaviour, with the first view under this menu
        // that has id coordinatorLayout as its parent; the return value tells the view whether the
        // touch was used.
        messageView.setOnTouchListener(new OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return behavior.onTouchEvent((CoordinatorLayout) findViewById(R.id.coordinatorLayout), messageView, event);
            }
        });

        messageHolder.addView(dialog);
    }

    //////////////////////////////////////////
    ////    Layouts of button configs
    //////////////////////////////////////////

    private void setToPollingMode()
    {

        // The polling layout has logout, mute, store location and Wi-Fi buttons, and it is
        // inflated fresh on every show in this mode.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout pollingButtons = (LinearLayout) inflater.inflate(R.layout.custom_settings_menu_buttons_polling, null);

        // Logout asks for confirmation first, so listeners hear of it only when the prompt's
        // confirm is pressed.
        logOutButton = (LinearLayout) pollingButtons.findViewById(R.id.linearLayoutLogout);
        logOutButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                doLogoutDialog();
            }
        });

        muteButton = (LinearLayout) pollingButtons.findViewById(R.id.linearLayoutSound);
        muteButtonDrawable = (ImageView) muteButton.findViewById(R.id.imageViewSound);
        muteButtonText = (TextView) muteButton.findViewById(R.id.textViewSound);
        muteButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A system stream level of 0 counts as muted. For example, with the bar at 5 a
                // press saves 5 and sets every stream to 0, and the next press restores 5.
                if (audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) < 1)
                {
                    setVolume(previousVolume);
                    muteButtonDrawable.setImageResource(R.mipmap.ic_volume_up_white_48dp);
                    muteButtonText.setText("MUTE VOLUME");
                }
                else
                {
                    previousVolume = volumeSeekBar.getProgress();
                    setVolume(0);
                    muteButtonDrawable.setImageResource(R.mipmap.ic_volume_off_white_48dp);
                    muteButtonText.setText("UNMUTE VOLUME");

                }
            }
        });

        storeButton = (LinearLayout) pollingButtons.findViewById(R.id.linearLayoutStoreLocation);
        storeButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Store location is passed on to every listener, then the panel closes.
                for (final OnMenuButtonPressedListener listener : listeners)
                {
                    listener.onStoreClick();
                }

                hide();
            }
        });

        wifiButton = (LinearLayout) pollingButtons.findViewById(R.id.linearLayoutWifi);
        // Opens the system Wi-Fi picker and closes the panel behind it; getContext must be an
        // Activity for the cast to succeed.
        wifiButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((Activity) getContext()).startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
                hide();
            }
        });

        // Clearing first keeps only this mode's buttons in the holder.
        buttonHolder.removeAllViews();
        buttonHolder.addView(pollingButtons, params);
    }

    /**
     * The login layout has only mute and Wi-Fi buttons; the logout, store and refresh handles keep
     * pointing at any earlier layout.
     */
    private void setToLoginMode()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout loginButtons = (LinearLayout) inflater.inflate(R.layout.custom_settings_menu_buttons_login, null);

        muteButton = (LinearLayout) loginButtons.findViewById(R.id.linearLayoutSound);
        muteButtonDrawable = (ImageView) muteButton.findViewById(R.id.imageViewSound);
        muteButtonText = (TextView) muteButton.findViewById(R.id.textViewSound);
        muteButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same mute toggle as in polling mode, bound to this layout's own views.
                if (audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) < 1)
                {
                    setVolume(previousVolume);
                    muteButtonDrawable.setImageResource(R.mipmap.ic_volume_up_white_48dp);
                    muteButtonText.setText("MUTE VOLUME");
                }
                else
                {
                    previousVolume = volumeSeekBar.getProgress();
                    setVolume(0);
                    muteButtonDrawable.setImageResource(R.mipmap.ic_volume_off_white_48dp);
                    muteButtonText.setText("UNMUTE VOLUME");
                }
            }
        });

        wifiButton = (LinearLayout) loginButtons.findViewById(R.id.linearLayoutWifi);
        wifiButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((Activity) getContext()).startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
                hide();
            }
        });

        buttonHolder.removeAllViews();
        buttonHolder.addView(loginButtons, params);
    }

    /**
     * The store selection layout has logout, mute, refresh and Wi-Fi buttons, with refresh in
     * place of store location.
     */
    private void setToStoreSelectMode()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout storeSelectButtons = (LinearLayout) inflater.inflate(R.layout.custom_settings_menu_buttons_store_select, null);

        logOutButton = (LinearLayout) storeSelectButtons.findViewById(R.id.linearLayoutLogout);
        logOutButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) {
                doLogoutDialog();
            }
        });

        muteButton = (LinearLayout) storeSelectButtons.findViewById(R.id.linearLayoutSound);
        muteButtonDrawable = (ImageView) muteButton.findViewById(R.id.imageViewSound);
        muteButtonText = (TextView) muteButton.findViewById(R.id.textViewSound);
        muteButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) < 1)
                {
                    setVolume(previousVolume);
                    muteButtonDrawable.setImageResource(R.mipmap.ic_volume_up_white_48dp);
                    muteButtonText.setText("MUTE VOLUME");
                }
                else
                {
                    previousVolume = volumeSeekBar.getProgress();
                    setVolume(0);
                    muteButtonDrawable.setImageResource(R.mipmap.ic_volume_off_white_48dp);
                    muteButtonText.setText("UNMUTE VOLUME");

                }
            }
        });

        refreshButton = (LinearLayout) storeSelectButtons.findViewById(R.id.linearLayoutRefresh);
        refreshButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Refresh is passed on to every listener, then the panel closes.
                for (final OnMenuButtonPressedListener listener : listeners)
                {
                    listener.onRefreshClick();
                }

                hide();
            }
        });

        wifiButton = (LinearLayout) storeSelectButtons.findViewById(R.id.linearLayoutWifi);
        wifiButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((Activity) getContext()).startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
                hide();
            }
        });

        buttonHolder.removeAllViews();
        buttonHolder.addView(storeSelectButtons, params);
    }

    /////////////////////////////////////////////////////////////////////////////////
    ////    LISTENERS
    /////////////////////////////////////////////////////////////////////////////////
    public interface OnMenuButtonPressedListener
    {
        /**
         * Called only after the logout prompt is confirmed.
         */
        public void onLogoutClick();

        /**
         * Called when the store location button is pressed in polling mode.
         */
        public void onStoreClick();

        /**
         * Called when refresh is pressed in store selection mode.
         */
        public void onRefreshClick();
    }
}
