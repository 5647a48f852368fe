// Stand-in for the Pushe push service's listener (co.ronash.pushe.PusheListenerService).
// A push is delivered by starting the service with the push's JSON text in the intent extra
// "message" (and, optionally, JSON in "extra"); it is handed to onMessageReceived(message, extra).
package co.ronash.pushe;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PusheListenerService extends Service {

    public abstract void onMessageReceived(JSONObject message, JSONObject extra);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("message")) {
            try {
                String extra = intent.getStringExtra("extra");
                onMessageReceived(new JSONObject(intent.getStringExtra("message")),
                        new JSONObject(extra == null ? "{}" : extra));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
