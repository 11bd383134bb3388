/*
 * A started service that sends one UDP heartbeat datagram from a background AsyncTask each time it
 * receives a start command. onStartCommand calls beat, which launches HeartBeatTask with fixed
 * message, host and port strings. The task opens a socket, sends the packet and closes the socket
 * whatever happens. It cannot be bound, because onBind returns null.
 */
package com.solretia.mobi2goprinter.web;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class HeartBeat extends Service {
    private static final String TAG = HeartBeat.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Standard Service methods
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sends a single UDP heartbeat packet (message, host, port).
     */
    public class HeartBeatTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {
            // Parameters are positional (message, host, then port as a decimal string), and all
            // three must be present because these reads sit outside the try.
            String message = strings[0];
            String host = strings[1];
            String port = strings[2];
            DatagramSocket ds = null;
            try {
                ds = new DatagramSocket();
                DatagramPacket dp = new DatagramPacket(message.getBytes(), message.length());
                dp.setAddress(InetAddress.getByName(host));
                // A bad port number or an unknown host throws inside the try, so the failure is
                // only printed and no packet is sent.
                dp.setPort(Integer.parseInt(port));
                ds.send(dp);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            SolreTiaLog.getInstance().writeToConsole(TAG, "badum onPostExecute");
        }
    }

    private void beat() {
        SolreTiaLog.getInstance().writeToConsole(TAG, "badum ");
        SolreTiaHelperUtils.getInstance(this).getCredentials();
        new HeartBeatTask()
                .execute("13157", "192.168.1.42", "33333");

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SolreTiaLog.getInstance().writeToConsole(TAG, "onStartCommand ");

        beat();
        // Keeps the base class's restart behaviour for the service.
        return super.onStartCommand(intent, flags, startId);
    }
}
