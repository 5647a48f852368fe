/*
 * Logs "BOOT" and starts MsgPushService whenever this receiver gets a broadcast; it never reads
 * the intent's action, so any broadcast routed here starts the service.
 */
package com.obviria.EnglishToSwallow.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obviria.EnglishToSwallow.G;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        G.logMessage("BOOT");
        Intent intentService = new Intent(context, MsgPushService.class);
        context.startService(intentService);
    }
}
