package com.solretia.mobi2goprinter.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.solretia.mobi2goprinter.model.Order;
import com.solretia.mobi2goprinter.util.DataHelper;

import java.util.List;

public class OrderListItemViewModel extends ViewModel {

  private MutableLiveData<List<Order>> ordersList;
  private MutableLiveData<List<Order>> completedOrdersList;
  private final String TAG = OrderListItemViewModel.class.getSimpleName();

  /**
   * Both holders are created once and then reused, but every call reloads both lists. Observers
   * keep the same LiveData while its value is refreshed. When showCompletedOrders is true, the completed list
   * is returned.
   */
  public LiveData<List<Order>> getOrdersList(boolean showCompletedOrders) {
    if (ordersList == null) {
      ordersList = new MutableLiveData<>();
    }

    if(completedOrdersList == null){
      completedOrdersList = new MutableLiveData<>();
    }

    loadOrders();

    if(showCompletedOrders){
      return completedOrdersList;
    }else{
      return ordersList;
    }
  }

  public void loadOrders() {
    // setValue must run on the main thread. A new DataHelper is built only to reach its shared
    // instance.
    ordersList.setValue(new DataHelper().getInstance().getOrdersList());
    completedOrdersList.setValue(new DataHelper().getInstance().getCompletedOrdersList());
  }
}
