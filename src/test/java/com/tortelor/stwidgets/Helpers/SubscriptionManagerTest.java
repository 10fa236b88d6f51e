/*
 * Seeds the subscription database with two subscriptions, runs syncSubscriptions against a
 * downloaded list, then reads the table back. The test checks which rows remain afterwards and
 * which typeFlag each row keeps.
 */
package com.tortelor.stwidgets.Helpers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.Subscription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void syncKeepsMatchesWithTheirCachedTypeRemovesTheGoneAndAddsTheNew() {
        // The last argument is the typeFlag, which the test later expects to read back as 2.
        Subscription kept = new Subscription("s1", "d1", "switch", "reg", "loc", 2);
        Subscription gone = new Subscription("s2", "d2", "switch", "reg", "loc");
        SubscriptionDatabase db = new SubscriptionDatabase(context);
        db.open();
        db.insertSubscription(kept);
        db.insertSubscription(gone);
        db.close();

        List<Subscription> downloaded = Arrays.asList(
                new Subscription("s1", "d1", "switch", "reg", "loc"),
                new Subscription("s3", "d3", "lock", "reg", "loc"));
        // The downloaded s1 is built without a type, yet the stored row must keep 2; s3 is new and
        // must read back as 1.
        new SubscriptionManager(context).syncSubscriptions(Arrays.asList(kept, gone), downloaded, new DeviceKey("loc", "Home", "uri"));

        db.open();
        List<Subscription> now = db.getAllSubscriptions();
        db.close();
        // Each subscription prints as id:device/attribute, so s2 must be gone and s3 added after
        // s1.
        assertEquals("[s1:d1/switch, s3:d3/lock]", now.toString());
        assertEquals(2, now.get(0).typeFlag);
        assertEquals(1, now.get(1).typeFlag);
    }
}
