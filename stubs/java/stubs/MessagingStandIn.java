package stubs;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;
import java.util.function.Consumer;

/**
 * STAND-IN for Firebase Cloud Messaging (Google's push servers and Play services on the device),
 * which can't be had here. It gives the device its registration token and hands the app's
 * messaging service (the one the manifest names for com.google.firebase.MESSAGING_EVENT) what
 * Firebase hands it: a new token through onNewToken, and a data message sent to the device's token
 * as a RemoteMessage built from a Bundle (the sender in "from", each data entry a string) through
 * onMessageReceived. Each hand-over is posted to the app's main thread, which the tests and the
 * start command run. InstanceIdStandIn asks the running one for new tokens.
 */
public final class MessagingStandIn {
    /** The sender id of the app's Firebase project (gcm_defaultSenderId). */
    public static final String SENDER_ID = "000000000000";

    static MessagingStandIn running;

    private String token;
    private int issued;

    public static MessagingStandIn start() {
        running = new MessagingStandIn();
        return running;
    }

    /** The device's current token; null before the first one or after it was deleted. */
    public synchronized String token() {
        return token;
    }

    /** Makes a new token for the device and hands it to the app. */
    public synchronized String newToken() {
        String next = "fcm-token-" + (++issued);
        token = next;
        deliver(service -> service.onNewToken(next));
        return next;
    }

    synchronized void deleteToken() {
        token = null;
    }

    /** Sends a data message to the token; false, with nothing sent, when it is not the device's. */
    public synchronized boolean send(String to, Map<String, String> data) {
        if (to == null || !to.equals(token)) {
            return false;
        }
        Bundle bundle = new Bundle();
        bundle.putString("from", SENDER_ID);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        deliver(service -> service.onMessageReceived(new RemoteMessage(bundle)));
        return true;
    }

    private static void deliver(Consumer<FirebaseMessagingService> call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Application app = RuntimeEnvironment.getApplication();
            Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().resolveService(event, 0);
            ServiceController<? extends FirebaseMessagingService> service;
            try {
                service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(FirebaseMessagingService.class), event);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            call.accept(service.create().get());
            service.destroy();
        });
    }
}
