/*
 * Stand-in for Android launching the app: starts MainActivity under Robolectric, the Android host
 * here, through the manifest's launcher intent and with the stand-ins of this folder in place.
 * `mvn test -Dtest=Launcher` runs it and prints the plugins that the bridge holds; the tests start
 * the app through launch().
 */
package com.renvetro.memovault.stubs;

import android.content.Context;
import android.content.Intent;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginHandle;
import com.renvetro.memovault.MainActivity;

import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static MainActivity launch() {
        WebViewProviderStub.install();
        AndroidKeyStoreStub.install();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = Objects.requireNonNull(
            context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
            "the manifest names no launcher activity"
        );
        // setup() runs create, start, resume and visible at once, unlike a device, which launches
        // asynchronously.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void start() {
        Bridge bridge = launch().getBridge();
        System.out.println("MemoVault started; bridge built: " + (bridge != null));
        for (String pluginId : new String[] { "LocalNotes", "SecureVault" }) {
            PluginHandle handle = Objects.requireNonNull(bridge.getPlugin(pluginId), pluginId + " is not registered");
            System.out.println("  plugin " + pluginId + ": " + handle.getInstance().getClass().getName());
        }
    }
}
