// Stand-in for the Firebase Unity messaging service that hands a push message over to the game:
// keeps and logs each message intent it is given.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageForwardingService extends Service {
    public static final List<Intent> enqueued = new CopyOnWriteArrayList<>();

    public static void enqueueWork(Context context, Intent intent) {
        enqueued.add(intent);
        Log.i("MessageForwardingService", "enqueueWork " + intent + " " + intent.getExtras());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
