package stubs;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the Crashlytics service of the app's Firebase project, which can't be had here (no
 * project configuration, no build ID, no network). A Robolectric shadow of FirebaseCrashlytics,
 * registered for every run in src/test/resources/robolectric.properties: getInstance() works
 * without a FirebaseApp, and the non-fatal reports and custom keys the app records are kept here
 * instead of being sent. Used by the tests and by the README's start command.
 */
@Implements(FirebaseCrashlytics.class)
public class CrashlyticsStandIn {
    public static final List<Throwable> reports = new ArrayList<>();
    public static final Map<String, String> keys = new LinkedHashMap<>();

    @Implementation
    protected static FirebaseCrashlytics getInstance() {
        return ReflectionHelpers.callConstructor(FirebaseCrashlytics.class,
                ReflectionHelpers.ClassParameter.from(
                        com.google.firebase.crashlytics.internal.common.CrashlyticsCore.class, null));
    }

    @Implementation
    protected void recordException(Throwable throwable) {
        reports.add(throwable);
    }

    @Implementation
    protected void setCustomKey(String key, String value) {
        keys.put(key, value);
    }
}
