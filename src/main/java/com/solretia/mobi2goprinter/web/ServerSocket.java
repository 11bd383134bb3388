/*
 * Keeps a Socket.IO connection to a server, passes each dispatched message to registered
 * listeners, and reports connection state to the app through local broadcasts and the shared flag
 * SolreTiaConstants.IS_SOCKET_CONNECTED. serverConnect builds the socket with query parameters,
 * registers the lifecycle handlers and starts connecting. onError, onConnectError,
 * onReconnectFailure and onDisconnect clear the flag and schedule an error broadcast for five
 * seconds later; that broadcast is dropped if onConnect sets the flag again first. The socket
 * field stays null until serverConnect has run, so disconnect and getRawSocket depend on that
 * call.
 */
package com.solretia.mobi2goprinter.web;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.VolleyError;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.solretia.SolreTiaPollManager;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

import org.json.JSONObject;

public class ServerSocket {
    public static String DISPATCH_MESSAGE_TAG = "dispatch_message";
    public static String CONFIRM_MESSAGE_TAG = "dispatch_message_ack";
    private final String TAG = ServerSocket.class.getSimpleName();
    /**
     * Used for log entries, the User-Agent string and local broadcasts, which are sent through
     * LocalBroadcastManager for this context.
     */
    private Context context;
    private Socket socket;
    private List<ServerSocketEvents> listeners;
    /**
     * Holds the last attempt number reported by a reconnect_attempt or reconnect event;
     * onReconnect compares the next reported count against it.
     */
    private int connectionAttemptCount;

    public ServerSocket(Context context) {
        this.context = context;
        this.listeners = new ArrayList<>();
        connectionAttemptCount = 0;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        try {
            socket.disconnect();
            socket = null;
            listeners = null;
            context = null;
        } catch (Exception e) {
            SolreTiaLog.getInstance().toFile(null, "E=ServerSocket_finalize_exception, " + e.getMessage(), "ERROR");
        }
        SolreTiaLog.getInstance().toFile(null, "E=ServerSocket_finalize", "INFO");
    }

    // sets the User-Agent header on every request of a new transport
    private Emitter.Listener onEventTransport = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final Transport transport = (Transport) args[0];
            SolreTiaLog.getInstance().writeToConsole(TAG, "event transport");

            // The listener is attached to each transport the manager creates, so transports opened
            // after a reconnect or upgrade also get the header.
            transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    @SuppressWarnings("unchecked")
                    Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                    // modify request headers
                    headers.put("User-Agent", Arrays.asList(SolreTiaHelperUtils.getUserAgentString(context)));
                }
            });
        }
    };

    private Emitter.Listener onError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // The manager reports an Exception, but an error packet from the server carries its
            // payload, a string or a JSON object, which is wrapped so it is reported the same way.
            final Exception e = args[0] instanceof Exception ? (Exception) args[0] : new Exception(String.valueOf(args[0]));
            try {
                // A failure to send to Raygun is swallowed so the broadcast and the log entry
                // below still happen.
                RaygunClient.Send(e);
            } catch (Exception ignored) {
            }
            sendBroadcastAfterAWhile(new VolleyError(e.getMessage()));
            SolreTiaLog.getInstance().toFile(context, "E=socket_error, class=" + TAG + ", message=" + e.getMessage(), "ERROR");
        }
    };
    private Emitter.Listener onReconnectAttempt = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            {
                try {
                    // The argument is the attempt number. If it is not an Integer the cast throws,
                    // and the exception is logged instead of updating the count.
                    connectionAttemptCount = (Integer) args[0]; // set the measured count
                    SolreTiaLog.getInstance().toFile(context, "E=socket_reconnect_attempt, class=" + TAG + ", attempt_count=" + connectionAttemptCount, "INFO");
                } catch (Exception e) {
                    SolreTiaLog.getInstance().toFile(context, "E=socket_error, class=" + TAG + ", message=" + e.getMessage(), "ERROR");
                }
            }
        }
    };
    private Emitter.Listener onReconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                // The string form is used only in the log line below.
                String attemptCount = args[0].toString();

                // Example: reconnect_attempt stored 3 and reconnect reports 3, so a "connection
                // retrying" error is scheduled. That schedule also clears the connected flag, so
                // it stays false unless onConnect runs within five seconds.
                if (connectionAttemptCount == (Integer) args[0]) {
                    // the reported count equals the measured one, report the connection as retrying
                    sendBroadcastAfterAWhile(new VolleyError("connection retrying"));
                    SolreTiaLog.getInstance().toFile(context, "E=socket_force_reconnect, class=" + TAG + ", attempt_count=" + attemptCount + ", measured_attempt_count=" + connectionAttemptCount, "INFO");
                }

                // Stored in every case so that the next comparison uses this value.
                connectionAttemptCount = (Integer) args[0]; // set the measured count
                SolreTiaLog.getInstance().toFile(context, "E=socket_reconnect, class=" + TAG + ", attempt_count=" + connectionAttemptCount, "INFO");

            } catch (Exception e) {
                SolreTiaLog.getInstance().toFile(context, "E=socket_error, class=" + TAG + ", message=" + e.getMessage(), "ERROR");
            }
        }
    };
    private Emitter.Listener onReconnecting = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                // The value is discarded; the call only fails when the argument is missing. That
                // failure is logged, and the reconnecting entry is still written.
                args[0].toString();
            } catch (Exception e) {
                SolreTiaLog.getInstance().toFile(context, "E=socket_error, class=" + TAG + ", message=" + e.getMessage(), "ERROR");
            }
            SolreTiaLog.getInstance().toFile(context, "E=socket_reconnecting, class=" + TAG, "INFO");
        }
    };
    private Emitter.Listener onReconnectFailure = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Stays empty if the argument is missing, so Log.e still receives a string and the
            // broadcast below still goes out.
            String reason = "";
            try {
                reason = args[0].toString();
                SolreTiaLog.getInstance().toFile(context, "E=socket_reconnect_failure, class=" + TAG + ", reason=" + reason, "ERROR");
            } catch (Exception e) {
                SolreTiaLog.getInstance().toFile(context, "E=socket_error, class=" + TAG + ", message=" + e.getMessage(), "ERROR");
            }
            Log.e(TAG + "EVENT_RECONNECT_FAILURE", reason);
            // Socket.IO emits reconnect_failed once the reconnection attempts run out, for example
            // after 10 attempts in debug mode.
            sendBroadcastAfterAWhile(new VolleyError("reconnect_failure"));
            SolreTiaLog.getInstance().toFile(context, "E=socket_connect_restart_when_reconnect_failure, class" + TAG, "INFO");
        }
    };

    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Exception e = (Exception) args[0];
            // The log records the payload's string form, while the broadcast carries only the
            // exception message.
            SolreTiaLog.getInstance().toFile(context, "E=socket_connect_error, class=" + TAG + ", reason=" + args[0].toString(), "ERROR");
            sendBroadcastAfterAWhile(new VolleyError(e.getMessage()));
        }
    };
    private Emitter.Listener onReconnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Only logged: unlike the other error handlers, this does not touch the connected flag
            // or schedule a broadcast.
            SolreTiaLog.getInstance().toFile(context, "E=socket_reconnect_error, class=" + TAG + ", reason=" + args[0].toString(), "ERROR");
        }
    };
    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            sendBroadcastAfterAWhile(new VolleyError("disconnected"));
            SolreTiaLog.getInstance().toFile(context, "E=socket_disconnect, class=" + TAG, "INFO");
            // Called after the delayed broadcast has been scheduled, so the flag is already false
            // when the poll manager is asked to set up the retry.
            SolreTiaPollManager.setSocketConnectRetryPoll(context);
        }
    };

    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Each pending error timer checks this flag when it fires, so setting it here cancels
            // any error broadcast scheduled in the last five seconds.
            SolreTiaConstants.IS_SOCKET_CONNECTED = true;
            // The success broadcast carries the string "[]" as its JSON payload.
            Intent localIntent = new Intent("com.solretia.SUCCESS_BROADCAST").putExtra("com.solretia.SUCCESS_BROADCAST_JSON", "[]");
            LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
            SolreTiaLog.getInstance().toFile(context, "E=socket_connect, class=" + TAG, "INFO");
        }
    };

    /**
     * apiKey and locationIds are added to the query without encoding, so they reach the server
     * exactly as passed.
     */
    public void serverConnect(String url, String apiKey, String locationIds) {
        SolreTiaLog.getInstance().toFile(context, "E=connecting, class=" + TAG + ",location_ids=" + locationIds, "INFO");
        try {
            IO.Options opts = new IO.Options();
            // params to the connnector
            opts.query = "api_key=" + apiKey + "&location_ids=" + locationIds;
            // pass in the transport types
            opts.transports = new String[]{"websocket", "polling"};
            // forceNew creates a new Manager instead of reusing one cached for the same URL, so
            // each call opens its own connection.
            opts.forceNew = true;

            // in debug mode, reconnect max 10
            if (SolreTiaConstants.DEBUG_MODE) {
                // Outside debug mode the library's defaults for attempt count and maximum delay
                // apply.
                opts.reconnectionAttempts = 10;
                opts.reconnectionDelayMax = 2000;
            }


            // IO.socket only creates the socket. The handlers are registered before connect so
            // that no early event is missed.
            socket = IO.socket(url, opts);

            socket.on(DISPATCH_MESSAGE_TAG, onMessageDispatched);
            socket.on(Socket.EVENT_ERROR, onError);
            socket.on(Socket.EVENT_RECONNECT, onReconnect);
            socket.on(Socket.EVENT_RECONNECTING, onReconnecting);
            socket.on(Socket.EVENT_RECONNECT_ATTEMPT, onReconnectAttempt);
            socket.on(Socket.EVENT_RECONNECT_FAILED, onReconnectFailure);
            socket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
            socket.on(Socket.EVENT_RECONNECT_ERROR, onReconnectError);
            socket.on(Socket.EVENT_CONNECT, onConnect);
            socket.on(Socket.EVENT_DISCONNECT, onDisconnect);
            // The transport event is emitted by the Manager, not the Socket, so it is registered
            // on socket.io().
            socket.io().on(io.socket.client.Manager.EVENT_TRANSPORT, onEventTransport);

            // now connect
            socket.connect();
            // connect is asynchronous, so this line logs that the call was made; onConnect reports
            // the actual connection.
            SolreTiaLog.getInstance().writeToConsole(TAG, "connected ");

        } catch (Exception e) {
            // Failures here, such as a malformed URL rejected by IO.socket, are logged and sent to
            // Raygun, and the socket field may stay null.
            SolreTiaLog.getInstance().toFile(context, "E=socket_error, class=" + TAG + ", message=" + e.getMessage(), "ERROR");
            RaygunClient.Send(e);
            e.printStackTrace();
        }
    }

    private void sendBroadcastAfterAWhile(final VolleyError err) {
        // Cleared at once, so the state reads as disconnected for the whole waiting period.
        SolreTiaConstants.IS_SOCKET_CONNECTED = false;
        // send only when Socket status not change until 5 secs
        final Timer aTimer = new java.util.Timer();
        // Example: a disconnect at 0 s schedules this task for 5 s. If onConnect runs at 2 s, the
        // task finds the flag true and sends nothing. Several errors schedule several timers, and
        // each one that still finds the flag false sends its own broadcast.
        aTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer has this one task, so its thread ends once the task has run.
                aTimer.cancel();

                if (SolreTiaConstants.IS_SOCKET_CONNECTED)
                    return;

                // VolleyError is an Exception and therefore Serializable, so it can travel as an
                // Intent extra.
                Intent localIntent = new Intent("com.solretia.ERROR_BROADCAST").putExtra("com.solretia.ERROR_BROADCAST_VOLLEY", err);
                LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
            }

        }, 5000);


    }

    public void disconnect() {
        SolreTiaLog.getInstance().writeToConsole(TAG, "disconnecting ");

        // Requires a prior serverConnect. Only the dispatch handler is removed below; the
        // lifecycle handlers stay registered.
        socket.disconnect();
        socket.off(DISPATCH_MESSAGE_TAG, onMessageDispatched);

        SolreTiaLog.getInstance().writeToConsole(TAG, "disconnected ");
    }

    public Socket getRawSocket() {
        return socket;
    }

    public void addListener(ServerSocketEvents listener) {
        // The contains check keeps each listener in the list once, so it is called once per
        // message even if added again.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(ServerSocketEvents listener) {
        // List.remove removes the first element equal to the listener; without a matching element
        // nothing changes.
        if (listeners.contains(listener))
            listeners.remove(listener);
    }

    // passes each dispatched message to all registered listeners
    public Emitter.Listener onMessageDispatched = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Each payload is cast to JSONObject, so a dispatch_message event must carry an
            // object. Listeners are called in the order they were added, and their return values
            // are ignored.
            for (ServerSocketEvents listener : listeners)
                listener.onMessageReceived((JSONObject) args[0]);
        }
    };

    public interface ServerSocketEvents {
        /**
         * The JSONObject returned here is not used by onMessageDispatched.
         */
        JSONObject onMessageReceived(JSONObject newMessage);
    }
}
