/*
 * Host stand-in, for the tests and the start only: Robolectric has no WebView provider, so
 * ServiceWorkerController.getInstance() has no controller to hand out. This one takes the client
 * that Capacitor's bridge sets and, with no service workers to run, never calls it.
 */
package com.zaltator.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class StandInServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Null here; a device's controller returns its settings object.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
