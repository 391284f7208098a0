/*
 * Stand-in for the device's WebView provider, which Robolectric does not have. Under Robolectric
 * ServiceWorkerController.getInstance() throws and WebView.getCurrentWebViewPackage() is null, so
 * Capacitor's bridge cannot be built. This shadow (registered in robolectric.properties) hands out a
 * service worker controller that keeps the client it is given, and install() reports an installed
 * WebView package, as a device does.
 */
package com.renvetro.memovault.stubs;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(ServiceWorkerController.class)
public class WebViewProviderStub {
    private static final Controller CONTROLLER = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }

    /**
     * Robolectric forgets the WebView package before each test, so this runs before each start.
     */
    public static void install() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    private static final class Controller extends ServiceWorkerController {
        private ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            // Throws here; the platform controller returns a settings object.
            throw new UnsupportedOperationException("no service worker settings in this stand-in");
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            // Kept but never called, while on a device, service worker requests reach this client.
            this.client = client;
        }
    }
}
