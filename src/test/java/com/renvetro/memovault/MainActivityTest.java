/*
 * Launches the app, checks that the bridge holds LocalNotes and SecureVault as exactly their
 * plugin classes, and makes one SecureVault get through the JavaScript bridge, which resolves with
 * a null value for a key that was never set.
 */
package com.renvetro.memovault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.getcapacitor.Bridge;
import com.renvetro.memovault.stubs.Launcher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startBuildsTheBridgeWithBothPluginsAndAnswersACall() throws Exception {
        MainActivity activity = Launcher.launch();
        Bridge bridge = activity.getBridge();
        // assertSame on the class refuses a subclass or a wrapper.
        assertSame(LocalNotesPlugin.class, bridge.getPlugin("LocalNotes").getInstance().getClass());
        assertSame(SecureVaultPlugin.class, bridge.getPlugin("SecureVault").getInstance().getClass());

        JSONObject data = new BridgeCalls(activity).ok(
            "SecureVault",
            "get",
            new JSONObject().put("key", "memo_content_key:6f1c2a9e-3b4d-4e5f-8a6b-7c8d9e0f1a2b")
        );
        assertEquals(JSONObject.NULL, data.get("value"));
    }
}
