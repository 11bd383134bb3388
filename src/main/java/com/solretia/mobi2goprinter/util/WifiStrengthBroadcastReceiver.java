/*
 * Turns each broadcast it receives into a Wi-Fi signal level and passes it to registered
 * callbacks. onReceive reads the RSSI of the current connection and maps it with
 * WifiManager.calculateSignalLevel onto five levels, 0 to 4. It hands that number to every
 * listener in registration order, and registerListener skips any listener already present by
 * equals.
 */
package com.solretia.mobi2goprinter.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public class WifiStrengthBroadcastReceiver extends BroadcastReceiver {

    List<WifiStrengthBroadCastReceiverCallBack> listeners = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {

        final int numberOfLevels = 5;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
        System.out.println("Bars ="+level);
        // Callbacks must not register or unregister while this loop runs, because changing the
        // ArrayList mid-iteration throws ConcurrentModificationException.
        for(WifiStrengthBroadCastReceiverCallBack listener : listeners) {
            listener.onSignalStrengthChanged(level);
        }
    }


    public void registerListener(WifiStrengthBroadCastReceiverCallBack newListener){
        if(!listeners.contains(newListener)){
            listeners.add(newListener);
        }
    }

    public void unregisterListener(WifiStrengthBroadCastReceiverCallBack listenerToUnregister){
        if(listeners.contains(listenerToUnregister)){
            listeners.remove(listenerToUnregister);
        }
    }

    public interface WifiStrengthBroadCastReceiverCallBack{
        void onSignalStrengthChanged(int signalLevel);
    }
}
