package com.tortelor.stwidgets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Retrofit under Robolectric as on a device: Retrofit picks its platform from the VM's name, and
 * on Android it hands the callbacks of enqueued calls to the main thread. This shadow of its
 * Platform class (registered in src/test/resources/robolectric.properties) runs Retrofit's own
 * class set-up with the VM named as Android's, so callbacks come on the main looper here too.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class RetrofitOnAndroid {
    @Implementation
    protected static void __staticInitializer__() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Shadow.directInitialize(ReflectionHelpers.loadClass(RetrofitOnAndroid.class.getClassLoader(), "retrofit2.Platform"));
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }
}
