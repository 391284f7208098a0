/*
 * Launches the Capacitor bridge activity, registering two native plugin classes before
 * super.onCreate builds the bridge that exposes them.
 */
package com.renvetro.memovault;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(SecureVaultPlugin.class);
        registerPlugin(LocalNotesPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
