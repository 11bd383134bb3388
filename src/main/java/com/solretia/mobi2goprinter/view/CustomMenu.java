/*
 * A drop-down settings panel that slides in from above the screen, shows a mode-dependent list of
 * settings rows, a volume slider and swipe-to-dismiss messages. setToMode rebuilds the shared row
 * list in place and resizes the list, and row taps arrive in onListItemSelected, which identifies
 * a row by its current icon id. The two volume rows are handled here, the log-out row opens a
 * dialog whose DialogFactory callback forwards to listeners, and all other rows are forwarded
 * straight to the registered listeners. The slider, the mute row and four audio streams are kept
 * in step through setVolume and the slider listener. addBackdrop must be called before show, hide
 * or toggle, because those dereference the backdrop field.
 */
package com.solretia.mobi2goprinter.view;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.SwipeDismissBehavior;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solretia.citaq_v8.SoundManager;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.adapter.MenuAdapter;
import com.solretia.mobi2goprinter.adapter.SettingsItem;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.util.DialogFactory;
import com.solretia.mobi2goprinter.util.SolreTiaNotificationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down settings menu. Shows a list of settings items whose contents
 * depend on the current mode, plus a volume slider and dismissable messages.
 */

public class CustomMenu extends RelativeLayout implements MenuAdapter.OnListItemSelected, DialogFactory.DialogFactoryEvents {

    /**
     * Receives the drawable id of the chosen row as callerId, so a listener tells actions apart by
     * icon, e.g. R.drawable.ic_wifi_white_48dp for the Wi-Fi row.
     */
    public interface OnMenuButtonPressedListener {
        void onMenuItemPressed(int callerId);
    }

    /**
     * Codes accepted by setToMode; any other value matches no case and leaves the current list
     * unchanged.
     */
    public static final int MODE_LOGIN = 435,
            MODE_POLLING = 543,
            MODE_STORE_SELECT = 345,
            MODE_POLLING_FROM_ORDER_LIST = 544;

    /**
     * Upper bound of the slider and the level used by the unmute fallback and the sound test;
     * being static and not final, a change applies to every instance, but setMax reads it only
     * once, in initUI.
     */
    public static  int MAX_VOLUME = 10;

    final String TAG = CustomMenu.class.getSimpleName();

    /**
     * Pixel offset the panel is moved upward when hidden; it is fixed and does not follow the
     * panel's measured height.
     */
    private int VIEW_HEIGHT = 1000;

    private List<OnMenuButtonPressedListener> listeners;

    /**
     * isAnimating is true from an animation's start to its end, and isVisible changes only when a
     * show or hide animation ends.
     */
    private boolean isVisible, isAnimating;

    private View backdrop;

    private LinearLayout messageHolder;

    private RecyclerView recyclerViewButtonHolder;

    private List<SettingsItem> settingsItems;

    private MenuAdapter settingsAdapter;

    private SeekBar volumeSeekBar;

    /**
     * Each row object is created once and reused, so the mute row's swapped icon and title carry
     * over when setToMode rebuilds the list.
     */
    private SettingsItem muteVolume, wifiSettings, forceNewConnection, deviceSettings, changeStoreLocation, refreshStoreList, logOut, dashboard, orderList, serialNo;

    private LinearLayout.LayoutParams params;

    private AudioManager audioManager;

    /**
     * Slider level saved before muting or a sound test; unmuting restores it, or MAX_VOLUME when
     * it is 0.
     */
    private int previousVolume;

    private boolean logoutDialogShowing;

    /**
     * When isInEditMode is true, nothing is initialised and listeners stays null; otherwise the
     * AudioManager is fetched before initUI, which reads a stream volume from it.
     */
    public CustomMenu(Context context) {
        super(context);
        if (!isInEditMode()) {
            listeners = new ArrayList<>();
            audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            initUI(context);
        }
    }

    public CustomMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            listeners = new ArrayList<>();
            audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
            initUI(context);
        }
    }

    public CustomMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            listeners = new ArrayList<>();
            audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
            initUI(context);
        }
    }

    /** Initialize the UI */
    private void initUI(Context context) {

        logoutDialogShowing = false;

        //Get a resources instance which will be used for cleanliness
        final Resources res = context.getResources();

        //Init the setting objects
        muteVolume = new SettingsItem(R.drawable.ic_volume_up_white_48dp, res.getString(R.string.options_menu_mute_volume));
        wifiSettings = new SettingsItem(R.drawable.ic_wifi_white_48dp, res.getString(R.string.options_menu_wifi_settings));
        deviceSettings = new SettingsItem(R.drawable.ic_settings_white_48dp, res.getString(R.string.options_menu_device_settings));
        changeStoreLocation = new SettingsItem(R.drawable.ic_store_white_48dp, res.getString(R.string.options_menu_change_store_location));
        forceNewConnection = new SettingsItem(R.drawable.ic_force_connection, res.getString(R.string.options_menu_force_new_connection));
        refreshStoreList = new SettingsItem(R.drawable.ic_autorenew_white_48dp, res.getString(R.string.options_menu_refresh_store_list));
        logOut = new SettingsItem(R.drawable.ic_exit_to_app_white_48dp, res.getString(R.string.options_menu_log_out));
        dashboard = new SettingsItem(R.drawable.ic_dashboard_48dp, res.getString(R.string.options_menu_dashboard));
        orderList = new SettingsItem(R.drawable.ic_developer_mode_white_48dp, res.getString(R.string.options_menu_order_list));
        serialNo = new SettingsItem(R.drawable.ic_serial_no, res.getString(R.string.options_menu_get_serial_number));

        // The same params object is passed to addView for the root here and later gets a computed
        // height in the mode methods before being applied to the recycler view.
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Inflated without a parent; the root is attached at the end of this method through
        // addView.
        View root = View.inflate(context, R.layout.custom_settings_menu, null);

        isVisible = false;
        isAnimating = false;

        recyclerViewButtonHolder = (RecyclerView)root.findViewById(R.id.recyclerViewButtonHolder);
        recyclerViewButtonHolder.setHasFixedSize(true);

        recyclerViewButtonHolder.setLayoutManager(new LinearLayoutManager(context));

        // Assigns the field and returns the same list; the mode methods later clear and refill
        // this list in place and then notify the adapter.
        settingsItems = initSettingsItems();

        settingsAdapter = new MenuAdapter(settingsItems, context);
        settingsAdapter.addListener(this);
        recyclerViewButtonHolder.setAdapter(settingsAdapter);

        volumeSeekBar = (SeekBar)root.findViewById(R.id.seekBarVolume);

        volumeSeekBar.setMax(MAX_VOLUME);
        // The listener is attached only after this call, so setting the initial progress from the
        // system stream does not write any volume back.
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // Every change, including one made by setVolume's own setProgress, writes the
                // level to all four streams; the nested setProgress passes an unchanged value, so
                // the callback does not fire again.
                setVolume(progressValue);
                // Keeps the mute row in step with the slider: above 0 the first row showing the
                // off icon becomes "mute", and at 0 the first row showing the up icon becomes
                // "unmute". Example: dragging from 5 to 0 turns the volume-up row into volume-off.
                if(progressValue > 0){
                    for(int i=0; i< settingsItems.size(); i++){
                        if(settingsItems.get(i).getIconId() == R.drawable.ic_volume_off_white_48dp){
                            settingsItems.get(i).setIconId(R.drawable.ic_volume_up_white_48dp);
                            settingsItems.get(i).setTitle(res.getString(R.string.options_menu_mute_volume));
                            settingsAdapter.notifyItemChanged(i);
                            return;
                        }
                    }
                }
                else {
                    for(int i=0; i< settingsItems.size(); i++){
                        if(settingsItems.get(i).getIconId() == R.drawable.ic_volume_up_white_48dp){
                            settingsItems.get(i).setIconId(R.drawable.ic_volume_off_white_48dp);
                            settingsItems.get(i).setTitle(res.getString(R.string.options_menu_unmute_volume));
                            settingsAdapter.notifyItemChanged(i);
                            return;
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Plays the order-received sound once the user lets go, so it is heard at the
                // level just chosen.
                SoundManager.playSound(SoundManager.ORDER_RECEIVED, 0);
            }
        });

        messageHolder = (LinearLayout)root.findViewById(R.id.linearLayoutMessageHolder);

        ImageView devMode = (ImageView)root.findViewById(R.id.imageViewVolumeLow);
        devMode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // Starts the panel off-screen at y = -VIEW_HEIGHT without animation; isVisible was set to
        // false above to match.
        hideImmediate();

        addView(root, params);
    }

    /**
     * Because the mute row swaps its icon, the same row maps to either the volume-off or the
     * volume-up case, depending on its current state.
     */
    @Override
    public void onListItemSelected(int position) {

        //Get the item selected
        int selectedItem = settingsItems.get(position).getIconId();

        switch(selectedItem){
            case R.drawable.ic_exit_to_app_white_48dp: {
                if(!logoutDialogShowing) {
                    doLogoutDialog();
                }
                break;
            }
            case R.drawable.ic_volume_off_white_48dp:{

                // Example: muted from level 6 restores 6; muting while the slider was already at 0
                // saves 0, so unmuting jumps to MAX_VOLUME (10).
                if(previousVolume > 0)
                    setVolume(previousVolume);
                else
                    setVolume(MAX_VOLUME);

                settingsItems.get(position).setIconId(R.drawable.ic_volume_up_white_48dp);
                settingsItems.get(position).setTitle(getContext().getResources().getString(R.string.options_menu_mute_volume));
                settingsAdapter.notifyItemChanged(position);

                break;
            }
            case R.drawable.ic_volume_up_white_48dp:{

                // Saved before zeroing so that the volume-off case can restore it later.
                previousVolume = volumeSeekBar.getProgress();

                setVolume(0);

                settingsItems.get(position).setIconId(R.drawable.ic_volume_off_white_48dp);
                settingsItems.get(position).setTitle(getContext().getResources().getString(R.string.options_menu_unmute_volume));
                settingsAdapter.notifyItemChanged(position);
                break;
            }
            // Every other row is forwarded by its icon id to each listener in the order they were
            // added.
            default:{
                //Loop through the listeners and pass the item to them
                for (OnMenuButtonPressedListener listener : listeners) {
                    listener.onMenuItemPressed(selectedItem);
                }
                break;
            }
        }
    }

    /**
     * Of the DialogFactoryEvents callbacks, only onLogOutPress acts; the others are empty here.
     */
    @Override
    public void onNumberPickerConfirm(int selectedNumber, int callerId) {}
    @Override
    public void onTimeSettingsConfirm() {}
    @Override
    public void onLogOutPress() {
        // Sends the same id a log-out row tap would send if it bypassed the dialog.
        for (OnMenuButtonPressedListener listener : listeners) {
            listener.onMenuItemPressed(R.drawable.ic_exit_to_app_white_48dp);
        }
    }
    @Override
    public void newOrderReceived() {}
    @Override
    public void onOrderPrepared(String id) {}
    @Override
    public void onOfflineMessageSaved(String messageTitle) {}

    /** This is used for adding a listener from a parent Activity */
    public void addListener(OnMenuButtonPressedListener listener) {
        // contains() relies on equals, so adding the same listener twice registers it once.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /** Hide the menu */
    public void hide() {
        // Calls made while any animation runs are ignored; the backdrop hides at once, while the
        // panel slides up over 400 ms.
        if (isAnimating) return;

        fadeOutBackdrop();

        TranslateAnimation animUp = new TranslateAnimation(0, 0, 0, -VIEW_HEIGHT);
        animUp.setDuration(400);
        animUp.setFillAfter(true);
        animUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // fillAfter only keeps the drawn frame, so the real translation is also set;
                // without it the panel would sit at its old position for touch and layout.
                setTranslationY(-VIEW_HEIGHT);
                isAnimating = false;
                isVisible = false;
            }
        });
        startAnimation(animUp);
    }

    /**
     * Row count times row height; for example, with a 60 px row, the four login rows give 240 px.
     */
    public int getMenuHeight(){
        return settingsAdapter.getItemCount() * getResources().getDimensionPixelSize(R.dimen.settings_item_row_height);
    }

    /**
     * Moves the panel directly, with no animation, and leaves isVisible and isAnimating as they
     * are.
     */
    public void hideImmediate(){
        setY(-VIEW_HEIGHT);
    }

    /** Show the menu */
    public void show() {
        // Resets translation so that the animation from -VIEW_HEIGHT to 0 ends at the panel's true
        // resting place; unlike hide, there is no isAnimating check here.
        setTranslationY(0);

        TranslateAnimation animDown = new TranslateAnimation(0, 0, -VIEW_HEIGHT, 0);
        animDown.setDuration(400);
        animDown.setFillAfter(true);
        animDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isVisible = true;
                isAnimating = false;
            }
        });
        fadeInBackdrop();
        startAnimation(animDown);
    }

    /** Toggle visibility */
    public void toggle() {
        // During an animation, isVisible still holds the value from before it, so toggle picks its
        // direction from that value.
        if (isVisible) hide();
        else show();
    }

    /**
     * Adds a backdrop to the menu, (think of a 'is focused' background)
     *
     * @param backdrop - the view to be the backdrop
     */
    public void addBackdrop(View backdrop) {
        // Tapping the backdrop hides the menu when it is not animating, and the backdrop starts
        // out invisible.
        this.backdrop = backdrop;

        backdrop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isAnimating) hide();
            }
        });

        fadeOutBackdrop();
    }

    /**
     * Check if the menu is visible
     * @return - true if it is visible
     */
    public boolean isVisible(){
        return isVisible;
    }

    /** Fade in the backdrop (i.e. make it visible) */
    private void fadeInBackdrop() {
        // Also takes focus, so the backdrop is visible and focused while the menu is shown.
        backdrop.setVisibility(View.VISIBLE);
        backdrop.requestFocus();
    }

    /** Fade out (i.e. hide) the backdrop */
    private void fadeOutBackdrop() {
        backdrop.setVisibility(View.INVISIBLE);
    }

    /**
     * Stores the current level in previousVolume, the same field the unmute action reads, then
     * plays the order-received notification at full volume.
     */
    public void doSoundTest(){

        previousVolume = volumeSeekBar.getProgress();

        setVolume(MAX_VOLUME);

        SolreTiaNotificationManager.getInstance().doOrderReceivedNotification();
    }

    /**
     * The slider level (0 to MAX_VOLUME) is passed unscaled to each stream, whose own maximum can
     * differ. The slider is then synced, which through its listener also updates the mute row.
     */
    public void setVolume(int volumeLevel){
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, AudioManager.FLAG_VIBRATE);
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volumeLevel, AudioManager.FLAG_VIBRATE);
        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, volumeLevel, AudioManager.FLAG_VIBRATE);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, volumeLevel, AudioManager.FLAG_VIBRATE);

        volumeSeekBar.setProgress(volumeLevel);
    }

    public void doLogoutDialog(){
        // Registers this view so that onLogOutPress is called back from the dialog.
        DialogFactory.getInstance().addListener(this);
        DialogFactory.getInstance().showLogOutDialog(getContext());
    }

    /**
     * Each message is inflated separately and appended to messageHolder, so messages stack in the
     * order they are added; a start-to-end swipe removes that one message.
     */
    public void addMessage(String messageToDisplay){

        LinearLayout dialog = (LinearLayout)((LayoutInflater)getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_settings_menu_message, null);

        final LinearLayout messageView = (LinearLayout)dialog.findViewById(R.id.linearlayoutMessage);
        TextView message = (TextView)dialog.findViewById(R.id.textViewMessage);
        message.setText(messageToDisplay);

        // The cast requires messageView's layout params to be CoordinatorLayout.LayoutParams, as
        // given by its parent in the message layout.
        final CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) messageView.getLayoutParams();
        final SwipeDismissBehavior<LinearLayout> behavior = new SwipeDismissBehavior<>();
        behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END);
        behavior.setListener(new SwipeDismissBehavior.OnDismissListener() {
            @Override
            public void onDismiss(View view) {
                // Removes the whole inflated message layout, not only the swiped inner view.
                messageHolder.removeView(dialog);
            }

            @Override
            public void onDragStateChanged(int i) {

            }
        });
        params.setBehavior(behavior);

        messageView.setLayoutParams(params);
        messageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches are fed to the behavior by hand, using a coordinatorLayout looked up by
                // id from this menu.
                return behavior.onTouchEvent((CoordinatorLayout)findViewById(R.id.coordinatorLayout), messageView, event);
            }
        });

        messageHolder.addView(dialog);
    }

    public void setToMode(int mode){
        switch (mode){
            case MODE_LOGIN:{
                setToLoginMode();
                break;
            }
            case MODE_POLLING:{
                setToPollingMode(false);
                break;
            }
            case MODE_STORE_SELECT:{
                setToStoreSelectMode();
                break;
            }
            case MODE_POLLING_FROM_ORDER_LIST:{
                setToPollingMode(true);
                break;
            }
        }
    }

    //This method controls what items are in the list for the polling mode
    private void setToPollingMode(boolean switchingFromOrderList){

        // Rebuilt in a fixed order with mute first; the optional rows depend on the flags checked
        // below.
        settingsItems.clear();

        settingsItems.add(muteVolume);

        if(switchingFromOrderList){
            settingsItems.add(dashboard);
        }
        else {
            settingsItems.add(orderList);
        }

        settingsItems.add(wifiSettings);

        // The force-new-connection row is left out only when CONNECTION_MODE equals 874.
        if(SolreTiaConstants.CONNECTION_MODE != 874){
            settingsItems.add(forceNewConnection);
        }

        settingsItems.add(deviceSettings);

        if (SolreTiaConstants.HAS_MORE_THAN_ONE_LOCATION) {
            settingsItems.add(changeStoreLocation);
        }

        settingsItems.add(serialNo);

        settingsItems.add(logOut);

        settingsAdapter.notifyDataSetChanged();
        // Example: with every optional row present there are 8 rows, so the height is 8 × row
        // height + 16; with none of them there are 6.
        params.height = settingsAdapter.getItemCount()
                * getResources().getDimensionPixelSize(R.dimen.settings_item_row_height) + 16;
        recyclerViewButtonHolder.setLayoutParams(params);
    }

    //This method controls what items are in the list for the log in mode
    private void setToLoginMode(){

        settingsItems.clear();

        settingsItems.add(muteVolume);

        settingsItems.add(wifiSettings);

        settingsItems.add(deviceSettings);

        settingsItems.add(serialNo);

        settingsAdapter.notifyDataSetChanged();
        // The four login rows give a height of 4 × row height + 16.
        params.height = settingsAdapter.getItemCount()
                * getResources().getDimensionPixelSize(R.dimen.settings_item_row_height) + 16;
        recyclerViewButtonHolder.setLayoutParams(params);
    }

    //This method controls what items are in the list for the store select mode
    private void setToStoreSelectMode(){

        settingsItems.clear();

        settingsItems.add(muteVolume);

        settingsItems.add(wifiSettings);

        settingsItems.add(deviceSettings);

        settingsItems.add(refreshStoreList);

        settingsItems.add(serialNo);

        settingsItems.add(logOut);

        settingsAdapter.notifyDataSetChanged();
        // Six rows, and here no 16 pixels are added, so the height is exactly 6 × row height.
        params.height = settingsAdapter.getItemCount()
                * getResources().getDimensionPixelSize(R.dimen.settings_item_row_height);
        recyclerViewButtonHolder.setLayoutParams(params);
    }

    /** Initialize the settings items that are displayed in the settings list */
    private List<SettingsItem> initSettingsItems(){

        // Assigns the field as well as returning it; it reads the row objects, so it must run
        // after they are created in initUI. It holds the same four rows as login mode.
        settingsItems = new ArrayList<>();

        settingsItems.add(muteVolume);
        settingsItems.add(wifiSettings);
        settingsItems.add(deviceSettings);
        settingsItems.add(serialNo);

        return settingsItems;
    }
}
