package stubs;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.platforminfo.UserAgentPublisher;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.concurrent.Executor;

/**
 * STAND-IN for Firebase's instance-id service (Google's servers, reached through Play services),
 * which can't be had here. A Robolectric shadow of FirebaseInstanceId, set in
 * src/test/resources/robolectric.properties: deleteInstanceId forgets the device's token at the
 * messaging stand-in, and getInstanceId answers with the device's token, asking the messaging
 * stand-in for a new one (which it hands to the app's messaging service, as Firebase does) when
 * there is none. getInstance answers without FirebaseApp, which FirebaseInitProvider starts on a
 * device but Robolectric does not (it starts no content providers).
 */
@Implements(FirebaseInstanceId.class)
public class InstanceIdStandIn {

    private static final String METADATA = "com.google.firebase.iid.Metadata";

    @Implementation
    protected void __constructor__(FirebaseApp app, @ClassName(METADATA) Object metadata, Executor tasks, Executor files,
                                   Provider<UserAgentPublisher> userAgent, Provider<HeartBeatInfo> heartBeat,
                                   FirebaseInstallationsApi installations) {
    }

    @Implementation
    protected static FirebaseInstanceId getInstance() throws ClassNotFoundException {
        return Shadow.newInstance(FirebaseInstanceId.class, new Class<?>[]{FirebaseApp.class, Class.forName(METADATA),
                Executor.class, Executor.class, Provider.class, Provider.class, FirebaseInstallationsApi.class}, new Object[7]);
    }

    @Implementation
    protected void deleteInstanceId() {
        MessagingStandIn.running.deleteToken();
    }

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        MessagingStandIn messaging = MessagingStandIn.running;
        String token = messaging.token() != null ? messaging.token() : messaging.newToken();
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return "instance-id";
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
