package com.midedor.trackEditor;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.google.android.gms.location.LocationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's location service, in the app's process: it hands its clients the GpsManager (message 4)
 * and forwards each accepted fix to them (message 5).
 */
public class GTXService extends Service implements LocationListener {

    protected final List<Messenger> mClients = new ArrayList<Messenger>();
    protected final Messenger mMessenger = new Messenger(new IncomingHandler());

    @SuppressLint("HandlerLeak")
    public class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 1: register a client; with location permission it gets the GpsManager at once
                case 1:
                    mClients.add(msg.replyTo);
                    if (Util.checkButDontRequestLocationPermission(GTXService.this)) {
                        sendGpsManager(msg.replyTo, 0);
                    }
                    break;

                // 2: unregister a client
                case 2:
                    mClients.remove(msg.replyTo);
                    break;

                // 3: start GPS, arg1 tells whether recording is active
                case 3:
                    sendGpsManager(msg.replyTo, msg.arg1);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started by startForegroundService, so it must show a notification
        startForeground(1, new Notification.Builder(this, Util.NOTIFICATION_CHANNEL_NAME)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation).build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    // 4: the GpsManager (null without location permission), arg1 echoes the recording flag
    protected void sendGpsManager(Messenger client, int isActiveRecording) {
        GpsManager gpsManager = GpsManager.getLocationManager(this, this);
        send(client, Message.obtain(null, 4, isActiveRecording, 0, gpsManager));
    }

    // 5: a fix accepted by the GpsManager, to every client
    @Override
    public void onLocationChanged(Location location) {
        for (Messenger client : mClients) {
            send(client, Message.obtain(null, 5, location));
        }
    }

    protected void send(Messenger client, Message msg) {
        try {
            client.send(msg);
        } catch (Exception e) {
            // ignore
        }
    }
}
