/*
 * Renders orders as list rows showing customer, due time, amount, an order-method badge and
 * payment status, and passes the tapped order to a click listener. Colours and background
 * drawables are resolved once in the constructor and reused on every bind. onBindViewHolder reads
 * the Order at the given position and sets each view in both branches of every check, so a
 * recycled row never keeps the state of the order it showed before. Each holder reads its position
 * when clicked and looks up the order in the same list the adapter binds from.
 */
package com.solretia.mobi2goprinter.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.listeners.OrderListClickListener;
import com.solretia.mobi2goprinter.model.Order;
import com.solretia.mobi2goprinter.model.Payment;
import com.solretia.mobi2goprinter.util.Helper;
import com.solretia.mobi2goprinter.web.ServerConnection;

import java.util.List;

public class OrdersListAdapter extends RecyclerView.Adapter<OrdersListAdapter.OrderViewHolder> {

    private final String TAG = OrdersListAdapter.class.getSimpleName();
    /**
     * Bound by reference and read on every bind and click, so the list stays owned by the caller.
     */
    private final List<Order> ordersList;
    private final OrderListClickListener orderClickListener;
    private int whiteColor;
    private int transparentGrey;
    private int darkGrey;
    private Drawable orangeBg;
    private Drawable greenBg;
    private Drawable redBg;
    private Drawable blueBg;
    private Drawable whiteBg;
    private Drawable greyBg;

    /**
     * Colours and drawables are looked up once here, so binding a row needs no resource lookups
     * for them; the context itself is not kept.
     */
    public OrdersListAdapter(List<Order> ordersList, OrderListClickListener orderClickListener, Context context) {
        this.ordersList = ordersList;
        this.orderClickListener = orderClickListener;
        this.whiteColor = context.getResources().getColor(R.color.tab_text_selected);
        this.transparentGrey = context.getResources().getColor(R.color.solretia_transparent_grey);
        this.darkGrey =  context.getResources().getColor(R.color.solretia_dark_grey);
        this.orangeBg = context.getResources().getDrawable(R.drawable.round_corner_orange_background);
        this.greenBg = context.getResources().getDrawable(R.drawable.primary_button_background);
        this.redBg = context.getResources().getDrawable(R.drawable.round_corner_red_background);
        this.blueBg = context.getResources().getDrawable(R.drawable.round_corner_blue_background);
        this.whiteBg = context.getResources().getDrawable(R.drawable.menu_dialog_button_reject_background);
        this.greyBg = context.getResources().getDrawable(R.drawable.round_corner_grey_background);
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OrderViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_orders_list,parent,false));
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position) {
        Order order = ordersList.get(position);
        // Completed orders get the grey row and the completed overlay. The else branch restores
        // both, so a reused row does not keep them from an earlier order.
        if(order.isCompleted()) {
            holder.layoutOrdersListRow.setBackgroundColor(transparentGrey);
            holder.layoutCompleted.setVisibility(View.VISIBLE);
        } else {
            holder.layoutOrdersListRow.setBackgroundColor(whiteColor);
            holder.layoutCompleted.setVisibility(View.GONE);
        }
        holder.tvCustomerName.setText(Helper.getCustomerNameAndTableId(order, true));
        // The method is capitalised once and reused both in the due line and, in the fallback
        // branch, as the badge text.
        String orderMethod = Helper.capitalise(order.getMethod());
        String pickupForDelivery = Helper.getOrderPickupTimeForDeliveryOrders(order,false);
        String orderDue = Helper.getFormattedDateTime(order,order.getExpectedAt(),false);
        // The due line joins the pickup text, the formatted method and the due time, with a single
        // space before the time.
        holder.tvExpectedAt.setText(pickupForDelivery +  Helper.getFormattedOrderMethod(orderMethod) + " "+orderDue);
        holder.tvOrderAmt.setText(order.getCurrencySymbol() + Helper.getFormattedAmount(order));
        // Badge and payment strings come from the application context's resources, not from the
        // context given to the constructor.
        Resources res = ServerConnection.getAppContext().getResources();
        // The comparisons ignore case, so capitalising orderMethod above does not affect which
        // branch matches. Each badge gets its own copy of the drawable, since a view sets the
        // bounds and callback of its background.
        if(orderMethod.equalsIgnoreCase("pickup")) {
            holder.tvDeliveryMethod.setBackground(orangeBg.getConstantState().newDrawable());
            holder.tvDeliveryMethod.setText(res.getString(R.string.order_method_display_pickup));
        } else if(orderMethod.equalsIgnoreCase("delivery")) {
            holder.tvDeliveryMethod.setBackground(blueBg.getConstantState().newDrawable());
            holder.tvDeliveryMethod.setText(res.getString(R.string.order_method_display_delivery));
        } else if(orderMethod.equalsIgnoreCase("eatin")) {
            holder.tvDeliveryMethod.setBackground(greyBg.getConstantState().newDrawable());
            holder.tvDeliveryMethod.setText(res.getString(R.string.order_method_display_eat_in));
        } else {
            // Any other method gets the grey badge with its own name.
            holder.tvDeliveryMethod.setBackground(greyBg.getConstantState().newDrawable());
            holder.tvDeliveryMethod.setText(orderMethod);
        }
        //set payment status
        Payment payment = order.getPayment();
        // A missing payment is shown the same way as an unpaid one.
        if (payment == null || !payment.isPaid()) {
            holder.tvPaid.setText(res.getString(R.string.to_pay).toUpperCase());
            // Unlike the method badge, this sets the single drawable created in the constructor.
            holder.tvPaid.setBackground(redBg);
        } else {
            holder.tvPaid.setText(res.getString(R.string.paid).toUpperCase());
            holder.tvPaid.setBackground(greenBg);
        }
    }

    /**
     * Every row uses the same layout, so one view type covers the whole list.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty and gives no rows.
        if(ordersList != null)
            return ordersList.size();

        return 0;
    }

    /**
     * Not static, so each holder can reach the adapter's list and click listener directly.
     */
    public class OrderViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout layoutCompleted, layoutOrdersListRow;
        TextView tvCustomerName, tvExpectedAt, tvOrderAmt, tvDeliveryMethod, tvPaid;

        public OrderViewHolder(View itemView) {
            super(itemView);
            tvCustomerName = (TextView) itemView.findViewById(R.id.textViewCustomerName);
            tvExpectedAt = (TextView) itemView.findViewById(R.id.textViewExpectedAt);
            tvDeliveryMethod = (TextView) itemView.findViewById(R.id.textViewDeliveryMethod);
            tvPaid = (TextView) itemView.findViewById(R.id.textViewPaid);
            tvOrderAmt = (TextView) itemView.findViewById(R.id.textViewOrderAmt);
            layoutCompleted = (RelativeLayout) itemView.findViewById(R.id.layoutCompleted);
            layoutOrdersListRow = (RelativeLayout) itemView.findViewById(R.id.layoutOrdersListRow);
            // The whole row is the click target. The listener is set once per holder rather than
            // on each bind, so it must look up the order itself.
            layoutOrdersListRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the position at click time, so the order matches the row's current
                    // place in the list; there is none while the list is being updated.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Order order = ordersList.get(getAdapterPosition());
                    orderClickListener.onDetailClicked(order);
                }
            });
        }
    }
}
