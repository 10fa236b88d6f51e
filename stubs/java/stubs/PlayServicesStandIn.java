package stubs;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the Play services host, which can't be had here. A Robolectric shadow of
 * GoogleApiAvailability that answers its availability check as the host does: SUCCESS while the
 * services package (com.google.android.gms) is installed, SERVICE_MISSING when it is not. The real
 * check also verifies the package's Google signature, which no package here can carry, and
 * Robolectric's own shadow of this class is not released for the Robolectric version used. Used by
 * the tests and the start command through @Config(shadows = PlayServicesStandIn.class).
 */
@Implements(GoogleApiAvailability.class)
public class PlayServicesStandIn {
    public static final String SERVICES_PACKAGE = "com.google.android.gms";

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
