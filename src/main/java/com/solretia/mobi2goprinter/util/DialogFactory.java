/*
 * Builds and shows the app's dialogs for picking numbers, confirming logout, announcing and
 * detailing orders, editing an offline message, time, Wi-Fi, location and sound settings, general
 * messages and a hidden developer keypad. Callers reach one shared instance through getInstance
 * and register DialogFactoryEvents listeners, which receive user actions from the dialogs in
 * registration order. The new-order dialogs share a static count of open alerts that decides when
 * the alert sound starts looping and when it stops. showDevKeypad stores the keypad view, dialog
 * and entered code that onKeypadButtonClick then reads, so the keypad must be shown before any key
 * click arrives.
 */
package com.solretia.mobi2goprinter.util;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.solretia.citaq_v8.SoundManager;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.activity.DevToolsActivity;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.model.Address;
import com.solretia.mobi2goprinter.model.Customer;
import com.solretia.mobi2goprinter.model.Order;
import com.solretia.mobi2goprinter.model.Payment;
import com.solretia.mobi2goprinter.view.TimeSettingsView;
import com.solretia.mobi2goprinter.view.WifiSettingsDialog;
import com.solretia.mobi2goprinter.web.ServerConnection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DialogFactory implements NumberPicker.OnValueChangeListener {
    /**
     * Created on the first getInstance call and returned unchanged afterwards, so all callers
     * share the listener list, the keypad state and the Wi-Fi dialog.
     */
    private static DialogFactory instance;
    /**
     * Set with the instance so that later getInstance calls skip construction.
     */
    private static boolean isInstantiated = false;
    private AlertDialog dialog;
    private RelativeLayout keypadView;
    private WifiSettingsDialog wifiSettingsDialog = null;
    /**
     * Number of new-order dialogs currently open; raised after each is shown and lowered when each
     * is dismissed, and static so it counts across contexts.
     */
    private static int newOrderDialogs = 0;
    /**
     * Digits typed on the developer keypad so far, at most four; emptied whenever the keypad is
     * shown and after every full four-digit attempt.
     */
    private String accessCode = "";

    /**
     * Receivers of every dialog callback, each called in the order it was added; addListener keeps
     * out duplicates.
     */
    List<DialogFactoryEvents> eventsList = new ArrayList<>();

    /**
     * Callbacks through which dialog results leave this class; the dialogs themselves only
     * dismiss, so any saving or server work happens in the listeners.
     */
    public interface DialogFactoryEvents {
        void onLogOutPress();
        void onNumberPickerConfirm(int numberPickerValue, int callerId);
        void onTimeSettingsConfirm();
        void newOrderReceived();
        void onOrderPrepared(String orderId);
        void onOfflineMessageSaved(String newOfflineMessage);
    }

    /**
     * The check and assignment are not synchronized, so calls are expected from the UI thread, as
     * the dialog code requires anyway.
     */
    public static DialogFactory getInstance() {
        if (!isInstantiated) {
            instance = new DialogFactory();
            isInstantiated = true;
        }
        return instance;
    }

    private DialogFactory() {}

    /**
     * Shows a wheel from 1 to maxVal; on OK every listener receives the chosen value with
     * callerId, so a single listener can tell which setting the picker was opened for.
     */
    public void showNumberPicker(Context context, final int callerId, String title, int maxVal, int currentVal) {
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_number_picker, null);
        final NumberPicker np = (NumberPicker) v.findViewById(R.id.numberPicker1);
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The maximum is set before the value and the minimum after, since NumberPicker clamps its
        // value to the current range: with maxVal 10 and currentVal 0 the value is clamped to 0
        // under the default minimum and then raised to 1 by setMinValue(1); a currentVal of 15
        // becomes 10.
        np.setMaxValue(maxVal);
        np.setValue(currentVal);
        np.setMinValue(1);
        np.setWrapSelectorWheel(false);
        // The listener does nothing, so the value is only read from the picker when OK is pressed.
        np.setOnValueChangedListener(this);

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setView(v);
        dialog.setNeutralButton(context.getResources().getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The value is read at click time, so it reflects the last wheel position
                        // even though no change events are tracked.
                        for (DialogFactoryEvents listener : eventsList)
                            listener.onNumberPickerConfirm(np.getValue(), callerId);

                        dialog.cancel();
                    }
                });
        dialog.show();
    }

    /**
     * Required by the interface the class implements; picker changes are read at confirmation
     * instead.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) { }

    /**
     * Uses the shared settings-menu layout; only the confirm text notifies listeners, and
     * rejecting just closes the dialog.
     */
    public void showLogOutDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = LayoutInflater.from(context).inflate(R.layout.custom_settings_menu_dialog, null);
        builder.setView(v);
        final AlertDialog alertDialog = builder.create();

        TextView confirmButton = (TextView) v.findViewById(R.id.textViewConfirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                for (DialogFactoryEvents listener : eventsList)
                    listener.onLogOutPress();

                alertDialog.dismiss();
            }
        });

        TextView rejectButton = (TextView) v.findViewById(R.id.textViewReject);
        rejectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    public void showNewOrderDialog(final Context context, final Order order) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = LayoutInflater.from(context).inflate(R.layout.custom_dialog_new_order_received, null);

        builder.setView(v);
        final AlertDialog alertDialog = builder.create();

        // Strings come from the application context, not the dialog context passed in.
        Resources res = ServerConnection.getAppContext().getResources();

        // Set the order method label
        TextView tvExpectedAt = (TextView) v.findViewById(R.id.textViewExpectedAt);
        tvExpectedAt.setText(Helper.getOrderMethodString(order));

        TextView tvOrderAmt = (TextView) v.findViewById(R.id.textViewOrderAmt);
        tvOrderAmt.setText(res.getString(R.string.order_total) + ": " +
            order.getCurrencySymbol() + Helper.getFormattedAmount(order));

        // In sandbox mode the total line is rebuilt to append the number of stored orders and the
        // formatted confirmation time, with its due label removed before formatting.
        if (SolreTiaConstants.SANDBOX_MODE)
            tvOrderAmt.setText(res.getString(R.string.order_total) + ": " +
                order.getCurrencySymbol() + Helper.getFormattedAmount(order) + ", " + (new DataHelper()).getInstance().getOrdersList().size() +
                    " " + res.getString(R.string.order) + " (" + Helper.getFormattedDateTime(order, order.getConfirmedAt().replace(res.getString(R.string.due) + ":", ""), false) + ")");

        Button buttonOk = (Button) v.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // Listeners learn of a new order only when its alert is dismissed, not when it appears, so
        // several alerts shown in a row produce one callback each as they close.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The sound stops only when the last open alert closes; with two alerts open,
                // dismissing the first leaves the loop running.
                newOrderDialogs--;
                if (newOrderDialogs == 0)
                    SoundManager.stopSound();

                for (DialogFactoryEvents listener : eventsList)
                    listener.newOrderReceived();
            }
        });

        toggleViewBackground(context, v.findViewById(R.id.layoutNewOrder));

        // Not cancelable, so back and outside touches do not close it; the OK button is the only
        // way out, and that always passes through the dismiss listener.
        alertDialog.setCancelable(false);
        alertDialog.show();

        // Play sound
        if (Helper.isPrinter() || !(new DataHelper()).getInstance().getBoolean("LOOP_SOUND_KEY"))
            SoundManager.playSound(SoundManager.ORDER_RECEIVED, 0);
        else if (newOrderDialogs == 0)
            SoundManager.loopSound(SoundManager.ORDER_RECEIVED);

        // Counted after the sound choice: in looping mode only the alert opened while none are
        // open starts the loop, so a second alert does not start another one; in single-play mode
        // each alert plays the sound once.
        newOrderDialogs++;
    }

    /**
     * Fades the view from green to orange over one second, then jumps back to green and repeats
     * until the view leaves its window, as when its dialog is dismissed.
     */
    private void toggleViewBackground(final Context context, final View view) {
        // Read from the dialog's context; the two colors are the start and end of each one-second
        // fade.
        final int color1 = context.getResources().getColor(R.color.solretia_green);
        final int color2 = context.getResources().getColor(R.color.solretia_orange);

        // setIntValues replaces the float values, and the update listener only reads the animated
        // fraction, blending the colors itself.
        final ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setIntValues(color1, color2);

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float position = valueAnimator.getAnimatedFraction();
                int blended = blendColors(color1, color2, position);
                view.setBackgroundColor(blended);
            }
        });
        anim.setDuration(1000);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setRepeatMode(ValueAnimator.RESTART);
        // Without cancelling on detach the infinite animation would keep running and holding the
        // view after its dialog closes.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                anim.cancel();
            }
        });
        anim.start();
    }

    /**
     * Linear blend per channel: with a red channel going from 200 to 100 at ratio 0.25, r is
     * 100*0.25 + 200*0.75 = 175; each channel is truncated toward zero when cast.
     */
    private int blendColors(int from, int to, float ratio) {
        float inverseRatio = 1f - ratio;

        float r = Color.red(to) * ratio + Color.red(from) * inverseRatio;
        float g = Color.green(to) * ratio + Color.green(from) * inverseRatio;
        float b = Color.blue(to) * ratio + Color.blue(from) * inverseRatio;

        // Color.rgb makes the result fully opaque, so any alpha in the two colors is dropped.
        return Color.rgb((int) r, (int) g, (int) b);
    }

    public void showOrderDetailsDialog(final Context context, final Order order) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = LayoutInflater.from(context).inflate(R.layout.custom_dialog_order_details, null);
        builder.setView(v);
        final AlertDialog alertDialog = builder.create();

        Customer customer = order.getCustomer();
        Resources res = ServerConnection.getAppContext().getResources();
        String orderMethod = order.getMethod();

        // Set the Collect/Order ID Label/Data
        TextView tvCollect = (TextView) v.findViewById(R.id.textViewCollect);

        // Shown only for a positive collect number; a null or zero one hides the label, and a
        // non-empty kiosk ID adds the kiosk prefix.
        if (order.getCollectId() != null && order.getCollectId() > 0)
            tvCollect.setText((Helper.isEmpty(order.getKioskId()) ? "" : res.getString(R.string.kiosk) + " ") + res.getString(R.string.order)+ " " + order.getCollectId());
        else
            tvCollect.setVisibility(View.GONE);

        // The table label is not shown
        TextView tvTable = (TextView) v.findViewById(R.id.textViewTable);
        tvTable.setVisibility(View.GONE);

        // Set the Method (Pick up/DELIVERY) Label/Data
        TextView tvDeliveryMethod = (TextView) v.findViewById(R.id.textViewDeliveryMethod);
        // Scheduled orders get the scheduled label before the method name.
        tvDeliveryMethod.setText((order.isScheduled() ? res.getString(R.string.scheduled) + " " : "") + Helper.getFormattedOrderMethod(orderMethod));

        // Set the Expected At/Picked UP Label/Data
        TextView tvExpectedAt = (TextView) v.findViewById(R.id.textViewExpectedAt);
        String orderDue = Helper.getFormattedDateTime(order, order.getExpectedAt(), true);
        // For delivery orders this supplies pickup-time text placed in front of the method and due
        // time.
        String pickupForDelivery = Helper.getOrderPickupTimeForDeliveryOrders(order, true);
        tvExpectedAt.setText(pickupForDelivery + Helper.getFormattedOrderMethod(orderMethod) + " " + orderDue);

        // Set Customer Info
        TextView tvCustomerName = (TextView) v.findViewById(R.id.textViewCustomerName);
        tvCustomerName.setText(Helper.getCustomerNameAndTableId(order, false));

        TextView tvCustomerPhone = (TextView) v.findViewById(R.id.textViewCustomerPhone);
        // Hidden when there is no customer or no phone number, so the layout leaves no blank line.
        if (customer == null || customer.getPhoneNumber() == null) tvCustomerPhone.setVisibility(View.GONE);
        else tvCustomerPhone.setText(customer.getPhoneNumber());

        // Set the address info
        TextView tvAddress = (TextView) v.findViewById(R.id.textViewAddress);
        TextView tvNote = (TextView) v.findViewById(R.id.textViewNote);
        // The address and its note appear only for delivery orders whose customer has an address;
        // an empty address comment hides the note alone.
        if ("delivery".equalsIgnoreCase(orderMethod) && customer.hasAddress()){
            Address address = customer.getAddress();
            tvAddress.setText(address.getToString());
            if (!Helper.isEmpty(address.getComment())) tvNote.setText(res.getString(R.string.note) + ": " + address.getComment());
            else tvNote.setVisibility(View.GONE);
        } else {
            tvAddress.setVisibility(View.GONE);
            tvNote.setVisibility(View.GONE);
        }

        // Order Items
        TextView tvOrderItems = (TextView) v.findViewById(R.id.textViewOrderItems);
        tvOrderItems.setText(Helper.getOrderProductsDetails(order), TextView.BufferType.SPANNABLE);

        // Payment Info
        TextView tvPayment = (TextView) v.findViewById(R.id.textViewPayment);
        tvPayment.setText(Helper.getPaymentInformation(order), TextView.BufferType.SPANNABLE);

        // Paid text
        TextView tvPaid = (TextView) v.findViewById(R.id.textViewPaid);
        // Print the More prominent PAID or TO PAY in capital letters
        tvPaid.setText((order.getPayment().isPaid()? res.getString(R.string.paid) : res.getString(R.string.to_pay)).toUpperCase());

        // Order total
        TextView tvOrderAmt = (TextView) v.findViewById(R.id.textViewOrderAmt);
        // Total with currency symbol, shown apart from the larger paid or to-pay label set just
        // above.
        tvOrderAmt.setText(order.getCurrencySymbol() + Helper.getFormattedAmount(order));

        // credit card number and name
        TextView tvCreditCard = (TextView) v.findViewById(R.id.textViewCreditCard);
        View creditCardSeparator = v.findViewById(R.id.creditCardSeparator);
        Payment payment = order.getPayment();
        // Card payments show the holder and a masked number with only the value returned by
        // getCreditCardNum after the fixed groups; other payments hide both the text and its
        // separator.
        if (payment.wasByCreditCard()){
            String creditCardDetails = res.getString(R.string.cc_holder) + " ";

            creditCardDetails = creditCardDetails.concat(payment.getCardHolder() + "\n");
            creditCardDetails = creditCardDetails.concat(res.getString(R.string.cc_number) + " xxxx-xxxx-xxxx-" + payment.getCreditCardNum() + "\n");

            tvCreditCard.setText(creditCardDetails);
        } else {
            tvCreditCard.setVisibility(View.GONE);
            creditCardSeparator.setVisibility(View.GONE);
        }

        // Store Name
        TextView tvStoreName = (TextView) v.findViewById(R.id.textViewStoreName);
        tvStoreName.setText(order.getLocation().getName());

        TextView tvOrderID = (TextView) v.findViewById(R.id.textViewOrderID);
        tvOrderID.setText("#" + order.getId() + "  " + "orderhub.example");

        Button buttonOk = (Button) v.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        Button buttonPrepared = (Button) v.findViewById(R.id.buttonPrepared);
        // Completed orders cannot be marked prepared again, so the button is hidden; otherwise it
        // sends the order ID to every listener before closing.
        if (order.isCompleted()) {
            buttonPrepared.setVisibility(View.GONE);
        } else {
            buttonPrepared.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (DialogFactoryEvents listener : eventsList)
                        listener.onOrderPrepared(order.getId());

                    alertDialog.dismiss();
                }
            });
        }

        // Replaces the scrollbar thumb drawable; if that fails the default scrollbar stays and the
        // dialog still shows.
        ScrollView scrollView = (ScrollView) v.findViewById(R.id.scrollViewOrderDetails);
        stylizeScrollbar(scrollView, context);

        // Not cancelable, so only the OK or prepared button closes the details.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Edits the text kept under STORE_STATUS_OFFLINE_MESSAGE_KEY; the new text goes only to
     * listeners, and storing it is left to them.
     */
    public void showStoreStatusOfflineMessageDialog(final Activity activity, boolean showCancelButton){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View v = LayoutInflater.from(activity).inflate(R.layout.custom_dialog_store_status_offline_message, null);
        builder.setView(v);
        final AlertDialog alertDialog = builder.create();

        final EditText editTextOfflineMessage = (EditText) v.findViewById(R.id.editTextOfflineMessage);
        String oldMessage = (new DataHelper()).getInstance().getString("STORE_STATUS_OFFLINE_MESSAGE_KEY");
        editTextOfflineMessage.setText(oldMessage);
        // Places the cursor after the preloaded text so typing continues it instead of starting at
        // the front.
        editTextOfflineMessage.setSelection(editTextOfflineMessage.getText().length());

        Button buttonSaveMessage = (Button) v.findViewById(R.id.btnSaveMessage);
        buttonSaveMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.hideKeyboard(activity, editTextOfflineMessage);

                // Trimmed before sending, so a message of spaces reaches listeners as an empty
                // string.
                String newMessage = editTextOfflineMessage.getText().toString().trim();
                for (DialogFactoryEvents listener : eventsList)
                    listener.onOfflineMessageSaved(newMessage);

                alertDialog.dismiss();
            }
        });

        Button buttonCancel = (Button) v.findViewById(R.id.btnCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.hideKeyboard(activity, editTextOfflineMessage);
                alertDialog.dismiss();
            }
        });
        // With the cancel button hidden and the dialog not cancelable, saving becomes the only way
        // to close it.
        buttonCancel.setVisibility(showCancelButton ? View.VISIBLE : View.GONE);

        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Reaches the view's private scroll cache and its scrollbar drawable by reflection and calls
     * their hidden thumb setter with the app's scrollbar drawable.
     */
    private void stylizeScrollbar(ScrollView scrollView, Context context) {
        try {
            // Reflection is used to write values to private fields
            Field mScrollCacheField = View.class.getDeclaredField("mScrollCache");
            mScrollCacheField.setAccessible(true);

            // The cache can be null for a view whose scrollbars are not set up yet; the following
            // getClass call then throws and the catch below handles it.
            Object mScrollCache = mScrollCacheField.get(scrollView);

            Field scrollBarField = mScrollCache.getClass().getDeclaredField("scrollBar");
            scrollBarField.setAccessible(true);

            Object scrollBar = scrollBarField.get(mScrollCache);

            // Both branches call the same hidden setter; they differ only in how the drawable is
            // loaded, using ContextCompat from Lollipop on and the older Resources call below it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) { // LOLLIPOP
                Drawable verticalScrollbarDrawable = ContextCompat.getDrawable(context, R.drawable.scrollbar_background);

                Method method = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
                method.setAccessible(true);

                method.invoke(scrollBar, verticalScrollbarDrawable);
            } else { // Versions below LOLLIPOP

                //Changing scrollbar drawable
                Method method = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
                method.setAccessible(true);

                Drawable verticalScrollbarDrawable = context.getResources().getDrawable(R.drawable.scrollbar_background);

                method.invoke(scrollBar, verticalScrollbarDrawable);
            }
        } catch (Exception e) {
            // Any failure, such as a missing private field or method on a given platform version,
            // is only logged, leaving the default scrollbar.
            e.printStackTrace();
        }
    }

    /**
     * The time settings view is built fresh each call; OK only notifies listeners, so applying the
     * settings is up to them.
     */
    public void showTimeSettingsDialog(Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("Time Settings");

        TimeSettingsView v = new TimeSettingsView(context);
        dialog.setView(v);
        dialog.setNeutralButton(context.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (DialogFactoryEvents listener : eventsList)
                    listener.onTimeSettingsConfirm();
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Uses the standard error heading as the title, for callers that only have a message.
     */
    public void showGenericMessage(Context context, String message) {
        showGenericMessage(context, ServerConnection.getAppContext().getResources().getString(R.string.error_something_not_right), message);
    }

    public void showGenericMessage(Context context, String titleText, String messageText) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        View genericMessageView = LayoutInflater.from(context).inflate(R.layout.dialog_generic_message, null);

        TextView messageView = (TextView) genericMessageView.findViewById(R.id.textViewMessage);
        // The message is parsed as HTML, so tags in it are rendered and text with angle brackets
        // may not show as typed.
        messageView.setText(Html.fromHtml(messageText));

        TextView title = new TextView(context);
        title.setText(titleText);
        title.setTextColor(ContextCompat.getColor(context, R.color.solretia_blue));
        // Size in scaled pixels, the TextView default unit; the padding values are raw pixels.
        title.setTextSize(32);
        title.setPadding(30, 15, 30, 15);
        dialog.setCustomTitle(title);
        dialog.setView(genericMessageView);

        dialog.setNeutralButton(context.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * The context must be an Activity, since the confirm handler casts it to start the system
     * location settings for a result.
     */
    public void showLocationSettingsDialog(final Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = LayoutInflater.from(context).inflate(R.layout.custom_settings_menu_dialog, null);
        ((TextView) v.findViewById(R.id.textViewMessage)).setText(R.string.location_settings_heading);
        builder.setView(v);
        final AlertDialog alertDialog = builder.create();

        TextView tvYes = (TextView) v.findViewById(R.id.textViewConfirm);
        tvYes.setText(R.string.location_settings_yes);
        // The settings screen is started with a request code so the calling activity can react in
        // onActivityResult when the user returns.
        tvYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 101);
                alertDialog.dismiss();
            }
        });

        TextView tvNo = (TextView) v.findViewById(R.id.textViewReject);
        tvNo.setText(R.string.location_settings_no);
        tvNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
        // Applied after show, since the window takes its layout from the dialog at show time and
        // an earlier setting would not widen it to the screen.
        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Built once and reused on later calls from the same context. A call from another context,
     * such as a new activity after the first was destroyed, builds it again on that context.
     */
    public WifiSettingsDialog showWifiSettingsDialog(Context context){

        // Compared by reference, so a different context, even of the same activity class, always
        // builds a new dialog.
        if (wifiSettingsDialog == null || wifiSettingsDialog.getContext() != context) {
            AlertDialog.Builder d = new AlertDialog.Builder(context);
            WifiSettingsDialog v = new WifiSettingsDialog(context, true);

            wifiSettingsDialog = v;

            d.setView(wifiSettingsDialog);

            final Dialog dialog = d.create();
            dialog.setCancelable(false);

            // The view is given its own dialog so it can close itself.
            v.setDialogContainer(dialog);
        }

        // Shows the stored view whether it was just built or reused, and returns it so the caller
        // can keep working with it.
        wifiSettingsDialog.show();

        return wifiSettingsDialog;
        }

    /**
     * Opens the four-digit keypad that guards the developer tools; each key press is expected to
     * be routed to onKeypadButtonClick.
     */
    public void showDevKeypad(Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        // Kept in fields so onKeypadButtonClick can update the indicators and close this dialog. A
        // later call replaces them and starts the code again, as its indicators start empty.
        keypadView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_keypad, null);
        accessCode = "";

        dialog.setView(keypadView);
        dialog.setNeutralButton(context.getResources().getString(R.string.dashboard_store_status_change_cancel_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // The shown dialog is kept so a correct code can dismiss it from onKeypadButtonClick.
        this.dialog = dialog.show();
    }

    /**
     * Each key's tag holds its number; digits 0 and up are appended and light the next indicator,
     * -98 removes the last one, and a fourth digit triggers the check.
     */
    public void onKeypadButtonClick(View view) {
        // Stops more than four digits being entered.
        if (accessCode.length() == 4)
            return;

        // A tag that is not a whole number makes parseInt throw, so every key in the keypad layout
        // needs a numeric tag.
        int code = Integer.parseInt(view.getTag().toString());

        // The digit is appended before the indicator lookup, so after the first digit the length
        // is 1 and the first indicator lights.
        if (code >= 0) {
            accessCode += code;
            keypadView.findViewById(getEntryFeedbackId())
                    .setBackground(view.getResources().getDrawable(R.drawable.dialog_keypad_entry_view_active));
        } else if (code == -98 && accessCode.length() > 0) {
            // Delete key: clear the last entry
            keypadView.findViewById(getEntryFeedbackId())
                    .setBackground(view.getResources().getDrawable(R.drawable.dialog_keypad_entry_view));
            // The indicator is reset before trimming, while the length still points at the last
            // entry: with three digits typed, the third indicator turns inactive and the code
            // drops to two digits.
            accessCode = accessCode.substring(0, accessCode.length() - 1);
        }

        // Both outcomes clear the code and reset all four indicators, so the next attempt always
        // starts empty.
        if (accessCode.length() == 4) {
            // A match closes the keypad and opens the developer tools; any other four digits shake
            // the keypad and let the user try again.
            if (accessCode.equalsIgnoreCase("1881")) {
                accessCode = "";
                setBackgroundForKeypadEntryView(view);
                dialog.dismiss();
                view.getContext().startActivity(new Intent(view.getContext(), DevToolsActivity.class));
            } else {
                Animation shake = AnimationUtils.loadAnimation(view.getContext(), R.anim.shake);
                keypadView.startAnimation(shake);
                accessCode = "";
                setBackgroundForKeypadEntryView(view);
            }
        } else {
            // Partial codes are logged on each key press.
            SolreTiaLog.getInstance().writeToConsole("", "Keypress " + accessCode);
        }
    }

    /**
     * Returns all four indicators to their empty look.
     */
    private void setBackgroundForKeypadEntryView(View view) {
        setBackgroundImage(view, R.id.imageViewFeedBack1);
        setBackgroundImage(view, R.id.imageViewFeedBack2);
        setBackgroundImage(view, R.id.imageViewFeedBack3);
        setBackgroundImage(view, R.id.imageViewFeedBack4);
    }

    private void setBackgroundImage(View view, int id) {
        keypadView.findViewById(id).setBackground(view.getResources().getDrawable(R.drawable.dialog_keypad_entry_view));
    }

    /**
     * Maps the code length to its indicator: lengths 0 and 1 give the first, and 2, 3 and 4 the
     * matching one.
     */
    private int getEntryFeedbackId() {
        int feedBackId = R.id.imageViewFeedBack1;
        switch (accessCode.length()) {
            case 0:
            case 1:
                feedBackId = R.id.imageViewFeedBack1;
                break;
            case 2:
                feedBackId = R.id.imageViewFeedBack2;
                break;
            case 3:
                feedBackId = R.id.imageViewFeedBack3;
                break;
            case 4:
                feedBackId = R.id.imageViewFeedBack4;
                break;
        }
        return feedBackId;
    }

    /**
     * Lets the user choose whether the new-order sound loops until the alerts are closed or plays
     * once per order, as read in showNewOrderDialog.
     */
    public void showLoopSoundDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = LayoutInflater.from(context).inflate(R.layout.custom_settings_loop_sound, null);
        builder.setView(v);
        final AlertDialog alertDialog = builder.create();

        final Switch switchLoopSound = (Switch) v.findViewById(R.id.switchLoopSound);
        final DataHelper dataHelper = (new DataHelper()).getInstance();
        // The switch starts from the stored flag, so cancelling leaves the earlier choice.
        switchLoopSound.setChecked(dataHelper.getBoolean("LOOP_SOUND_KEY"));

        final Button buttonOk = (Button) v.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saved only on OK; the change affects alerts shown later, not any sound already
                // playing.
                dataHelper.setBoolean("LOOP_SOUND_KEY", switchLoopSound.isChecked());
                alertDialog.dismiss();
            }
        });

        final Button buttonCancel = (Button) v.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Duplicates are skipped through contains, which uses equals, so one listener added twice is
     * still called once per event.
     */
    public void addListener(DialogFactoryEvents listener) {
        if (!eventsList.contains(listener))
            eventsList.add(listener);
    }

    /**
     * Removes the first entry equal to the listener; one that was never added is ignored.
     */
    public void removeListener(DialogFactoryEvents listener) {
        if (eventsList.contains(listener))
            eventsList.remove(listener);
    }
}
