package com.tortelor.stwidgets;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.model.WidgetKind;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import stubs.HubStandIn;

/**
 * Starts the hub stand-in, signs in from Settings as a new user does and starts the Widgets trial
 * through the app's own call, as the trial dialog does; closes the stand-in afterwards.
 */
public class SignedInHub extends ExternalResource {
    public HubStandIn hub;

    @Override
    protected void before() throws Throwable {
        hub = HubStandIn.start();
        AppDriver.signInFromSettings(hub);
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setTrialStarted(WidgetKind.WIDGETS);
    }

    @Override
    protected void after() {
        hub.close();
    }
}
