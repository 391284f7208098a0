/*
 * Sends plugin calls through the androidBridge JavaScript interface, as the page does, and waits
 * for the matching answer. call() posts a JSON message with a fresh callbackId, then idles the
 * main looper and reads the WebView's last evaluated script until it is a fromNative reply with
 * that id. ok() and rejected() wrap call() and assert the reply's success flag before returning
 * its data or error object.
 */
package com.renvetro.memovault;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;

/**
 * Posts calls to the bridge's JavaScript interface as the web layer does, and reads the reply that
 * comes back to the WebView.
 */
final class BridgeCalls {
    private static final String REPLY = "window.Capacitor.fromNative(";
    private final WebView webView;
    private final MessageHandler handler;
    /**
     * Incremented before use, so ids start at 1 and never repeat within one instance.
     */
    private int callbackId;

    BridgeCalls(MainActivity activity) {
        webView = activity.getBridge().getWebView();
        handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        String id = Integer.toString(++callbackId);
        handler.postMessage(new JSONObject()
            .put("callbackId", id)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options)
            .toString());
        // Polls for up to ten seconds, idling the main looper so queued work runs and sleeping 2
        // ms between passes; a reply that never comes ends in an AssertionError.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the most recent script is seen, so calls must go one at a time, each waiting
            // for its own reply.
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(REPLY)) {
                // Cuts off the prefix and the closing parenthesis, so fromNative({...}) yields the
                // {...} JSON text.
                JSONObject reply = new JSONObject(script.substring(REPLY.length(), script.length() - 1));
                if (id.equals(reply.getString("callbackId"))) {
                    return reply;
                }
            }
            Thread.sleep(2);
        }
        throw new AssertionError("no reply to " + pluginId + "." + methodName);
    }

    /** The data of a call that must succeed (empty when it resolves with none). */
    JSONObject ok(String pluginId, String methodName, JSONObject options) throws Exception {
        JSONObject reply = call(pluginId, methodName, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data") == null ? new JSONObject() : reply.getJSONObject("data");
    }

    /** The error of a call that must be rejected. */
    JSONObject rejected(String pluginId, String methodName, JSONObject options) throws Exception {
        JSONObject reply = call(pluginId, methodName, options);
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error");
    }
}
