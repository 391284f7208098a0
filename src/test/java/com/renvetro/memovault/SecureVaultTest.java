/*
 * Exercises the SecureVault plugin through BridgeCalls and checks what it leaves in its
 * SharedPreferences file. set seals a Base64 content key under a memo_content_key name, get
 * returns it or JSON null, and remove and clearAll delete entries. Bad input, tampered entries and
 * a full vault are each refused without changing what is stored.
 */
package com.renvetro.memovault;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvetro.memovault.stubs.Launcher;

import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureVaultTest {
    private BridgeCalls bridge;

    @Before
    public void start() {
        bridge = new BridgeCalls(Launcher.launch());
    }

    private static String key(int number) {
        // The key number fills the last twelve digits of a lowercase UUID, so key(3) ends in
        // 000000000003.
        return String.format("memo_content_key:00000000-0000-4000-a000-%012d", number);
    }

    private static String value(int seed) {
        // Thirty-two bytes encode to 44 Base64 characters ending in one "=", the length the plugin
        // requires.
        byte[] bytes = new byte[32];
        for (int index = 0; index < bytes.length; index += 1) {
            // For seed 1 the bytes run from 31 to 62; larger seeds wrap through the byte cast, so
            // values differ by seed.
            bytes[index] = (byte) (seed * 31 + index);
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    private JSONObject call(boolean succeeds, String method, String key, String value) throws Exception {
        // org.json drops a key whose value is null, so get, remove and clearAll send no value, and
        // clearAll sends no key either.
        JSONObject options = new JSONObject().put("key", key).put("value", value);
        return succeeds
            ? bridge.ok("SecureVault", method, options)
            : bridge.rejected("SecureVault", method, options);
    }

    private Object get(int number) throws Exception {
        return call(true, "get", key(number), null).get("value");
    }

    /**
     * Reads the plugin's preferences file directly, to see the stored envelopes rather than what
     * get returns.
     */
    private static SharedPreferences entries() {
        return RuntimeEnvironment.getApplication()
            .getSharedPreferences("memo_vault_secure_vault_v1", Context.MODE_PRIVATE);
    }

    @Test
    public void setSealsTheValueThatGetReturns() throws Exception {
        call(true, "set", key(1), value(1));
        assertEquals(value(1), get(1));
        String stored = (String) entries().getAll().values().iterator().next();
        assertEquals(97, stored.length());
    }

    @Test
    public void getAnswersNullForAKeyNeverSet() throws Exception {
        call(true, "set", key(1), value(1));
        assertEquals(JSONObject.NULL, get(2));
    }

    @Test
    public void removeDeletesOneEntry() throws Exception {
        call(true, "set", key(1), value(1));
        call(true, "set", key(2), value(2));
        call(true, "remove", key(1), null);
        assertEquals(JSONObject.NULL, get(1));
        assertEquals(value(2), get(2));
    }

    @Test
    public void clearAllDeletesEveryEntryAndKeepsTheKeystoreKey() throws Exception {
        call(true, "set", key(1), value(1));
        call(true, "set", key(2), value(2));
        // Once everything is cleared, a new set and get still work, so the keystore key is kept.
        call(true, "clearAll", null, null);
        assertEquals(JSONObject.NULL, get(1));
        assertEquals(JSONObject.NULL, get(2));
        call(true, "set", key(3), value(3));
        assertEquals(value(3), get(3));
    }

    @Test
    public void malformedKeysAndValuesStoreNothing() throws Exception {
        assertEquals("Secure vault key must use memo_content_key:<UUID>.",
            call(false, "set", key(1).toUpperCase(), value(1)).get("message"));
        // The last data character carries unused bits, so the string is not the canonical spelling.
        String nonCanonical = value(1).substring(0, 42) + "B=";
        assertEquals("Secure vault value must be a canonical 44-character Base64 content key.",
            call(false, "set", key(1), nonCanonical).get("message"));
        // Neither refused call wrote an entry.
        assertEquals(0, entries().getAll().size());
    }

    @Test
    public void aTamperedEntryIsRejectedAndLeftAsItWas() throws Exception {
        call(true, "set", key(1), value(1));
        Map.Entry<String, ?> entry = entries().getAll().entrySet().iterator().next();
        String envelope = (String) entry.getValue();
        // Swaps the character at index 20 for A or B, whichever differs from it, so the envelope
        // always changes.
        String tampered = envelope.substring(0, 20) + (envelope.charAt(20) == 'A' ? 'B' : 'A') + envelope.substring(21);
        entries().edit().putString(entry.getKey(), tampered).commit();
        assertEquals("Secure vault entry could not be decrypted and was not modified.",
            call(false, "get", key(1), null).get("message"));
        // The rejected get left the tampered text in place.
        assertEquals(tampered, entries().getString(entry.getKey(), null));
    }

    @Test
    public void aFullVaultRefusesANewKeyButReplacesAnOldOne() throws Exception {
        // Fills the vault with 32 distinct keys.
        for (int number = 1; number <= 32; number += 1) {
            call(true, "set", key(number), value(number));
        }
        assertEquals("Secure vault encryption failed; no plaintext was persisted.",
            call(false, "set", key(33), value(33)).get("message"));
        // Key 32 already exists, so its value can be replaced while the vault is full.
        call(true, "set", key(32), value(99));
        assertEquals(value(99), get(32));
        // The refused 33rd key left no entry behind.
        assertEquals(JSONObject.NULL, get(33));
    }
}
