/*
 * Two volatile fields carry the connection state between OkHttp's threads and the main-thread
 * Handler. The listener sets webSocketOpen on open, and dropped() clears both fields on closing or
 * failure, so the next tick sees a null socket and calls connect() again. onCreate goes
 * foreground, registers the receiver, connects and schedules the first tick. Each tick reschedules
 * itself. onDestroy undoes these steps by removing the tick, unregistering the receiver and
 * closing any socket.
 */
package com.jalretec.freetravel.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.jalretec.freetravel.Comm.Config;
import com.jalretec.freetravel.Comm.Dins;
import com.jalretec.freetravel.Comm.LocalStorage;
import com.jalretec.freetravel.R;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * 云端连接服务
 * Keeps a WebSocket to the cloud and reconnects when it drops; relays the ACC messages of
 * "com.jalretec.freetravel.serviceReceive"; on each tick sends a heartbeat while the beat is on
 * and broadcasts "LastMessage" with the socket state on "com.jalretec.freetravel.serviceSend".
 */
public class SocketService extends Service {
    /**
     * A dropped socket is retried on the next tick, so up to 3000 ms after the drop.
     */
    private static final long TICK_MS = 3000;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper, so every tick, with its connect(), send() and sendBroadcast calls,
     * runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Both are written by OkHttp's threads; a null socket means none is open or connecting.
    private volatile WebSocket webSocket;
    private volatile boolean webSocketOpen = false;

    private final BroadcastReceiver serviceReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");
            // Only the two ACC types are forwarded. Any other type is ignored, and so is an intent
            // with no type, since equals(null) is false.
            if ("sendAccOn".equals(type) || "sendAccOff".equals(type)) {
                send(type);
            }
        }
    };

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The socket is null only before the first connect or after dropped(). Heartbeats wait
            // for a later tick, once onOpen has set the flag.
            if (webSocket == null) {
                connect();
            } else if (webSocketOpen && LocalStorage.getBoolean(SocketService.this, Dins.BEAT)) {
                send("heartbeat");
            }
            Intent lastMessage = new Intent("com.jalretec.freetravel.serviceSend");
            lastMessage.putExtra("type", "LastMessage");
            // False while connecting as well as after a drop, because only onOpen sets the flag.
            lastMessage.putExtra("WebSocketStatus", webSocketOpen);
            sendBroadcast(lastMessage);
            // Rescheduling after every branch keeps the loop running until onDestroy removes it.
            handler.postDelayed(this, TICK_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService from Android O on, so it must go foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the ongoing notification without sound.
            NotificationChannel channel = new NotificationChannel("socket",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            startForeground(1, new Notification.Builder(this, "socket")
                    .setSmallIcon(R.mipmap.new_ic_launcher)
                    .setContentTitle(getString(R.string.app_name)).build());
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalretec.freetravel.serviceReceive");
        registerReceiver(serviceReceive, intentFilter);
        // Connecting at creation means the socket can already be open when the first tick checks
        // it 3000 ms later.
        connect();
        handler.postDelayed(tick, TICK_MS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and so reconnects.
        return START_STICKY;
    }

    private void connect() {
        // The reference is stored before the handshake finishes, so send() accepts frames while
        // the socket is still connecting.
        webSocket = client.newWebSocket(Config.getSocketRequest(this), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                webSocketOpen = true;
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                Log.i("SocketService", text);
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                // Answers the server's close with the normal code 1000, then drops the reference
                // so the next tick reconnects.
                socket.close(1000, null);
                dropped();
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                Log.e("SocketService", "connection lost", t);
                dropped();
            }
        });
    }

    /**
     * Clears both fields together, so the next tick both reports false and reconnects.
     */
    private void dropped() {
        webSocketOpen = false;
        webSocket = null;
    }

    /**
     * Sends {"type": type, "uuid": the device UUID}; lost when no socket is open or connecting.
     */
    private void send(String type) {
        // Read once into a local, because OkHttp's threads may null the field between the check
        // and the send.
        WebSocket socket = webSocket;
        if (socket == null) {
            return;
        }
        try {
            // Config.UUID creates and stores the id on first use. For sendAccOn the frame is
            // {"type":"sendAccOn","uuid":<id>}.
            socket.send(new JSONObject().put("type", type).put("uuid", Config.UUID(this)).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        unregisterReceiver(serviceReceive);
        // Same local copy as in send(), since the field can change under the check.
        WebSocket socket = webSocket;
        if (socket != null) {
            socket.close(1000, null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
