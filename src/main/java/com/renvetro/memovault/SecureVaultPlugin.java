/*
 * Keeps 32-byte content keys, each written as 44 Base64 characters, in a private SharedPreferences
 * file, encrypted with AES-GCM under a key held in the Android Keystore, and exposes get, set,
 * remove and clearAll to JavaScript. Each call names a logical key of the form
 * memo_content_key:<UUID>; it is validated and then hashed with SHA-256, and only the hash becomes
 * the preference name. Values are stored as an envelope of the IV and the ciphertext. Every read
 * and write runs under one static lock, so capacity checks, encryption and commits never
 * interleave.
 */
package com.renvetro.memovault;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "SecureVault")
public class SecureVaultPlugin extends Plugin {
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "memo-vault-secure-vault-v1";
    private static final String PREFERENCES_NAME = "memo_vault_secure_vault_v1";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int GCM_TAG_LENGTH_BITS = 128;
    /**
     * Cap on the number of entries, enforced by assertVaultCapacity on reads as well as writes.
     */
    private static final int MAX_VAULT_ENTRIES = 32;
    /**
     * 65536 bytes, counted as the UTF-8 length of preference names plus envelope strings.
     */
    private static final int MAX_VAULT_BYTES = 64 * 1024;
    /**
     * Accepts only a lowercase version-4 UUID after the prefix: the third group must start with 4
     * and the fourth with 8, 9, a or b.
     */
    private static final Pattern CONTENT_KEY_STORAGE_PATTERN = Pattern.compile(
        "^memo_content_key:[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$"
    );
    /**
     * 32 bytes encode to 11 Base64 groups, which gives 43 data characters and one '=' pad, 44
     * characters in all.
     */
    private static final Pattern CONTENT_KEY_VALUE_PATTERN = Pattern.compile("^[A-Za-z0-9+/]{43}=$");
    /**
     * Static, so it serializes work across every instance of this plugin in the process.
     */
    private static final Object LOCK = new Object();

    @PluginMethod
    public void get(PluginCall call) {
        // validatedKey has already rejected the call when it returns null, so this only stops.
        final String key = validatedKey(call);
        if (key == null) return;
        synchronized (LOCK) {
            final SharedPreferences preferences = preferences();
            final String storedKey = storageKey(key);
            final String encoded = preferences.getString(storedKey, null);
            // A missing entry is not an error; it resolves with value null.
            if (encoded == null) {
                final JSObject result = new JSObject();
                result.put("value", JSObject.NULL);
                call.resolve(result);
                return;
            }

            try {
                // A read also fails when the stored vault is already over its limits; passing the
                // current value counts the entry only once.
                assertVaultCapacity(preferences, storedKey, encoded);
                // Envelope format: base64(iv) + "." + base64(ciphertext with GCM tag)
                final String[] parts = encoded.split("\\.", -1);
                if (parts.length != 2) throw new IllegalArgumentException("invalid envelope");
                final byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
                final byte[] ciphertext = Base64.decode(parts[1], Base64.NO_WRAP);
                // A 44-byte plaintext plus the 128-bit tag gives 60 bytes of ciphertext, so
                // anything under 16 bytes cannot even hold a tag.
                if (iv.length != 12 || ciphertext.length < 16) {
                    throw new IllegalArgumentException("invalid envelope");
                }

                // doFinal checks the GCM tag, so a tampered or wrongly keyed envelope throws and
                // is rejected below.
                final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    getOrCreateSecretKey(),
                    new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
                );
                final String value = new String(
                    cipher.doFinal(ciphertext),
                    StandardCharsets.UTF_8
                );
                // Decrypted data must still be a canonical content key before it is returned.
                if (!isValidContentKey(value)) {
                    throw new IllegalArgumentException("invalid content key");
                }

                final JSObject result = new JSObject();
                result.put("value", value);
                call.resolve(result);
            } catch (Exception error) {
                // On any failure the stored entry is left in place.
                call.reject(
                    "Secure vault entry could not be decrypted and was not modified.",
                    null,
                    error
                );
            }
        }
    }

    @PluginMethod
    public void set(PluginCall call) {
        final String key = validatedKey(call);
        if (key == null) return;
        // The value is checked before taking the lock or touching the Keystore.
        final String value = call.getString("value");
        if (!isValidContentKey(value)) {
            call.reject("Secure vault value must be a canonical 44-character Base64 content key.");
            return;
        }

        final byte[] plaintext = value.getBytes(StandardCharsets.UTF_8);
        synchronized (LOCK) {
            try {
                final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                // No IV is supplied because the key requires randomized encryption; the cipher
                // picks a fresh one, which getIV reads back after doFinal.
                cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey());
                final byte[] ciphertext = cipher.doFinal(plaintext);
                final String envelope =
                    Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) +
                    "." +
                    Base64.encodeToString(ciphertext, Base64.NO_WRAP);
                final SharedPreferences preferences = preferences();
                final String storedKey = storageKey(key);
                // Limits are checked against the new envelope before anything is written;
                // overwriting an existing name does not add an entry.
                assertVaultCapacity(preferences, storedKey, envelope);
                // commit writes synchronously and reports success, so the call resolves only once
                // the data is on disk.
                final boolean persisted = preferences
                    .edit()
                    .putString(storedKey, envelope)
                    .commit();
                if (persisted) {
                    call.resolve();
                } else {
                    call.reject("Secure vault write could not be persisted.");
                }
            } catch (Exception error) {
                call.reject(
                    "Secure vault encryption failed; no plaintext was persisted.",
                    null,
                    error
                );
            }
        }
    }

    @PluginMethod
    public void remove(PluginCall call) {
        final String key = validatedKey(call);
        if (key == null) return;
        synchronized (LOCK) {
            // Removing a name that does not exist still commits and resolves.
            final boolean persisted = preferences().edit().remove(storageKey(key)).commit();
            if (persisted) {
                call.resolve();
            } else {
                call.reject("Secure vault removal could not be persisted.");
            }
        }
    }

    @PluginMethod
    public void clearAll(PluginCall call) {
        synchronized (LOCK) {
            // Deletes every entry in this preferences file; the Keystore key itself is kept.
            final boolean persisted = preferences().edit().clear().commit();
            if (persisted) {
                call.resolve();
            } else {
                call.reject("Secure vault clear could not be persisted.");
            }
        }
    }

    /**
     * Returns null after rejecting the call, so callers must return without resolving it again.
     */
    private String validatedKey(PluginCall call) {
        final String key = call.getString("key");
        if (key == null || !CONTENT_KEY_STORAGE_PATTERN.matcher(key).matches()) {
            call.reject("Secure vault key must use memo_content_key:<UUID>.");
            return null;
        }
        return key;
    }

    private boolean isValidContentKey(String value) {
        if (value == null || !CONTENT_KEY_VALUE_PATTERN.matcher(value).matches()) {
            return false;
        }
        // The round-trip check rejects strings that pass the regex but are not canonical: 32 bytes
        // fill only 4 of the 6 bits in the last data character, and a value with either spare bit
        // set re-encodes differently.
        try {
            final byte[] decoded = Base64.decode(value, Base64.NO_WRAP);
            return decoded.length == 32 &&
                Base64.encodeToString(decoded, Base64.NO_WRAP).equals(value);
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    private void assertVaultCapacity(
        SharedPreferences preferences,
        String replacementKey,
        String replacementValue
    ) {
        final Map<String, ?> existing = preferences.getAll();
        // With 32 entries, replacing an existing name passes and adding a new one throws; with 33
        // or more entries, every call throws.
        if (
            existing.size() > MAX_VAULT_ENTRIES ||
            (!existing.containsKey(replacementKey) && existing.size() >= MAX_VAULT_ENTRIES)
        ) {
            throw new IllegalStateException("Secure vault entry limit exceeded.");
        }

        int byteCount = 0;
        // Sums the size of every entry, using the replacement value in place of the stored one
        // when the names match; any value that is not a String aborts.
        for (Map.Entry<String, ?> entry : existing.entrySet()) {
            final String currentKey = entry.getKey();
            final Object value = currentKey.equals(replacementKey)
                ? replacementValue
                : entry.getValue();
            if (!(value instanceof String)) {
                throw new IllegalStateException("Secure vault contains invalid data.");
            }
            byteCount += currentKey.getBytes(StandardCharsets.UTF_8).length;
            byteCount += ((String) value).getBytes(StandardCharsets.UTF_8).length;
        }
        // A new name adds its own bytes on top. A typical entry is a 44-character name plus a
        // 97-character envelope (16 for the IV, 1 dot, 80 for the ciphertext), so 32 entries use
        // about 4512 bytes.
        if (!existing.containsKey(replacementKey)) {
            byteCount += replacementKey.getBytes(StandardCharsets.UTF_8).length;
            byteCount += replacementValue.getBytes(StandardCharsets.UTF_8).length;
        }
        if (byteCount > MAX_VAULT_BYTES) {
            throw new IllegalStateException("Secure vault size limit exceeded.");
        }
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // Entries are stored under a URL-safe SHA-256 hash of the logical key.
    private String storageKey(String key) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A 32-byte digest gives 44 characters, one of them '='; the same logical key always
            // maps to the same name.
            return Base64.encodeToString(
                digest.digest(key.getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP | Base64.URL_SAFE
            );
        } catch (Exception error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }

    private SecretKey getOrCreateSecretKey() throws Exception {
        final KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The Android Keystore must be loaded, with null parameters, before aliases can be
        // queried.
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }

        final KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEY_STORE
        );
        // The key is created only when first needed and is reused under the same alias afterwards;
        // it allows only GCM with no padding and a cipher-chosen IV.
        generator.init(new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }
}
