/*
 * Receives Firebase Cloud Messaging callbacks and forwards them to the shared CoreInterface on the
 * main thread. A new push token goes to updatePushId. A message carrying a Base64 "packet" field
 * is decoded and passed to processPacket. The CoreInterface is created lazily, on the main thread,
 * the first time either callback's posted work runs.
 */
package com.eldetra.app;

import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {


    private Handler handler_ = new Handler();
    private CoreInterface coreInterface_;

    private static final String FIELD_PACKET = "packet";

    @Override
    public void onNewToken(final String pushId) {
        Log.i("AuthApp/Main", "onNewToken: "+pushId);
        super.onNewToken(pushId);


        // The work is posted to the main looper, so CoreInterface is only created and called from
        // the main thread.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadCoreInterface();
                coreInterface_.updatePushId(pushId);
            }
        });
    }

    /**
     * Builds the interface once from the app files directory and the platform interface; later
     * calls reuse it.
     */
    private void loadCoreInterface() {
        if (coreInterface_ == null) {
            coreInterface_ = CoreInterface.getCoreInterface(getApplicationContext().getFilesDir().getAbsolutePath(), PlatformInterfaceImpl.getPlatformInterface(getApplicationContext()));
        }
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        Log.i("AuthApp/Main", "recv push");
        super.onMessageReceived(remoteMessage);

        final Handler handler = new Handler(getMainLooper());

        Map<String, String> data = remoteMessage.getData();
        // Messages without the field are ignored. A malformed Base64 value throws
        // IllegalArgumentException before anything is posted; it is logged and the packet is
        // dropped.
        try {
            if (remoteMessage.getData().containsKey(FIELD_PACKET)) {
                final byte[] packet = Base64.decode(data.get(FIELD_PACKET), Base64.DEFAULT);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadCoreInterface();
                        coreInterface_.processPacket(packet);
                    }
                });
            }
        } catch (Exception e) {
            Logger.logException(e);
            Log.i("AuthApp/Main", "exception "+e);
        }
    }
}
