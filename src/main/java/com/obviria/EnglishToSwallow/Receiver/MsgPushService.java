/*
 * Turns a push message carried in an intent into a JSON object for MyPushListener.processMessage,
 * then ends the service whatever the outcome.
 */
package com.obviria.EnglishToSwallow.Receiver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obviria.EnglishToSwallow.G;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started by BootReceiver. A push message in the intent (its JSON text in the extra "message",
 * as the push service delivers it) is handed to MyPushListener.processMessage; then the service
 * stops itself.
 */
public class MsgPushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or extra is no error: nothing is processed and the service still stops.
        if (intent != null && intent.getStringExtra("message") != null) {
            try {
                MyPushListener.processMessage(new JSONObject(intent.getStringExtra("message")));
            } catch (JSONException e) {
                // Text that is not valid JSON is logged and dropped; the message is not retried.
                G.logMessage("JSONException > " + e.toString());
            }
        }
        // Passing startId stops the service only if no newer start request has come in since;
        // START_NOT_STICKY keeps the system from restarting it once killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
