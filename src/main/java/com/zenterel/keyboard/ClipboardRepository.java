/*
 * Keeps clipboard history as a JSON array in a private SharedPreferences file. The array is
 * encrypted with an AES-GCM key from the Android Keystore and is stored as plain JSON only when
 * encryption fails. Each public method is synchronized, reloads the list through load, changes
 * items in memory and writes it back through save. Unpinned entries older than the retention hours
 * set in KeyboardPreferences are pruned, and new entries are capped at 35. The key is cached in a
 * static field shared by all instances.
 */
package com.zenterel.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClipboardRepository {

    /**
     * text is fixed once the entry is created. pinned and time are changed in place by togglePin
     * and addClip, and time, in epoch milliseconds, drives pruning.
     */
    public static class ClipEntry {
        public final String text;
        public boolean pinned;
        public long time;
        public ClipEntry(String text, boolean pinned) { this(text, pinned, System.currentTimeMillis()); }
        public ClipEntry(String text, boolean pinned, long time) { this.text = text; this.pinned = pinned; this.time = time; }
    }

    private static final String KEY_ENC = "clips_v2_enc";
    private static final String KEY_PLAIN = "clips_v1";
    private static final String KS_ALIAS = "bkey_clip_key";
    private static final long HOUR_MS = 60L * 60L * 1000L;
    /**
     * The field is volatile, so the unlocked read in getKey sees a key that another thread set
     * inside the lock.
     */
    private static volatile SecretKey cachedKey;

    private final SharedPreferences prefs;
    private final KeyboardPreferences keyboardPrefs;
    private final List<ClipEntry> items = new ArrayList<>();

    public ClipboardRepository(Context ctx) {
        prefs = ctx.getSharedPreferences("bb_keyboard_clipboard_prefs", Context.MODE_PRIVATE);
        keyboardPrefs = new KeyboardPreferences(ctx);
        // load runs first so that the legacy plaintext list is already in items when the migration
        // save writes it back. If encryption fails there, plaintext is stored again and the
        // migration repeats on the next construction.
        load();
        // One-time migration: if legacy plaintext key exists, re-save encrypted and remove it
        if (prefs.contains(KEY_PLAIN)) save();
    }

    public synchronized List<ClipEntry> getClips() {
        load();
        if (pruneOld()) save();
        List<ClipEntry> copy = new ArrayList<>(items);
        // Pinned entries sort first because b is compared with a and Boolean.compare ranks true
        // above false. The sort is stable, so each group keeps its stored newest-first order.
        Collections.sort(copy, (a, b) -> Boolean.compare(b.pinned, a.pinned));
        return copy;
    }

    private boolean pruneOld() {
        int hours = keyboardPrefs.getClipRetentionHours();
        // Zero or negative hours turns pruning off.
        if (hours <= 0) return false;
        // hours is widened to long before the multiplication. For example, 24 hours puts the
        // cutoff 86,400,000 ms before now.
        long cutoff = System.currentTimeMillis() - hours * HOUR_MS;
        boolean changed = false;
        for (int i = items.size() - 1; i >= 0; i--) {
            ClipEntry item = items.get(i);
            if (!item.pinned && item.time < cutoff) {
                items.remove(i);
                changed = true;
            }
        }
        return changed;
    }

    public synchronized void addClip(String text, boolean pinned) {
        if (text == null) return;
        String trimmed = text.trim();
        // Blank text is ignored and the text is trimmed before storing, so "  hi " and "hi" count
        // as the same clip.
        if (trimmed.isEmpty()) return;
        load(); // reload from storage
        int existingIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).text.equals(trimmed)) { existingIndex = i; break; }
        }
        // A duplicate moves to the front with a fresh time and keeps its own pinned flag, so the
        // pinned argument applies only to new entries.
        if (existingIndex != -1) {
            ClipEntry existing = items.remove(existingIndex);
            existing.time = System.currentTimeMillis();
            items.add(0, existing);
        } else {
            items.add(0, new ClipEntry(trimmed, pinned));
            // The cap is checked only when an entry is new. With 36 entries, the scan from the
            // oldest end removes the first unpinned entry it finds, and if every entry is pinned
            // none is removed.
            if (items.size() > 35) {
                // Over the cap: drop the oldest unpinned entry.
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (!items.get(i).pinned) {
                        items.remove(i);
                        break;
                    }
                }
            }
        }
        // The return value is ignored because save always runs next.
        pruneOld();
        save();
    }

    public synchronized void togglePin(String text) {
        load(); // reload from storage
        for (ClipEntry e : items) {
            // The argument is compared with the stored trimmed text. Only the first match is
            // flipped, and save runs only when a match is found.
            if (e.text.equals(text)) {
                e.pinned = !e.pinned;
                save();
                return;
            }
        }
    }

    public synchronized void removeClip(String text) {
        load(); // reload from storage
        for (int i = items.size() - 1; i >= 0; i--) {
            // Every entry with equal text is removed, and save runs even when nothing matched.
            if (items.get(i).text.equals(text)) {
                items.remove(i);
            }
        }
        save();
    }

    private void save() {
        try {
            JSONArray arr = new JSONArray();
            for (ClipEntry e : items) {
                JSONObject o = new JSONObject();
                o.put("text", e.text); o.put("pinned", e.pinned); o.put("time", e.time);
                arr.put(o);
            }
            String json = arr.toString();
            // encrypt returns null on any failure, which selects the plaintext branch below.
            String enc = encrypt(json);
            SharedPreferences.Editor editor = prefs.edit();
            // On successful encryption, any legacy plaintext copy is removed. If encryption fails,
            // the JSON is stored in plain form instead, and the older encrypted copy is removed.
            if (enc != null) {
                editor.putString(KEY_ENC, enc);
                editor.remove(KEY_PLAIN); // remove any legacy plaintext
            } else {
                editor.putString(KEY_PLAIN, json); // fallback if encryption fails
                editor.remove(KEY_ENC);
            }
            editor.apply();
        } catch (Exception ex) { AppLogger.log("ClipboardRepository", "save()", ex); }
    }

    private void load() {
        try {
            String enc = prefs.getString(KEY_ENC, null);
            String json = null;
            // A failed decrypt yields null and falls through to the plaintext key, so a list saved
            // by the fallback path is still read.
            if (enc != null && !enc.isEmpty()) json = decrypt(enc);
            if (json == null) json = prefs.getString(KEY_PLAIN, null);
            if (json == null || json.isEmpty()) return;

            JSONArray arr = new JSONArray(json);
            // Entries without a time get the load time, so they count as new for pruning.
            long now = System.currentTimeMillis();
            // items is cleared only after the JSON has parsed, so unparseable storage leaves the
            // previous list in place.
            items.clear();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String text = o.optString("text", "");
                if (!text.isEmpty()) {
                    items.add(new ClipEntry(text, o.optBoolean("pinned", false), o.optLong("time", now)));
                }
            }
        } catch (Exception ex) { AppLogger.log("ClipboardRepository", "load()", ex); }
    }

    // ── Android Keystore helpers ──────────────────────────────────────────────

    private static SecretKey getKey() throws Exception {
        SecretKey key = cachedKey;
        if (key != null) return key;

        synchronized (ClipboardRepository.class) {
            key = cachedKey;
            // This second check inside the lock stops two threads from both generating a key.
            if (key != null) return key;

            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if (!ks.containsAlias(KS_ALIAS)) {
                KeyGenerator kg = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // The key is limited to GCM without padding, which matches the AES/GCM/NoPadding
                // transformation used by encrypt and decrypt.
                kg.init(new KeyGenParameterSpec.Builder(KS_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build());
                cachedKey = kg.generateKey();
            } else {
                cachedKey = (SecretKey) ks.getKey(KS_ALIAS, null);
            }
            return cachedKey;
        }
    }

    /** Encrypts plaintext and returns Base64(IV || ciphertext). Returns null on error. */
    private static String encrypt(String plain) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher supplies one. getIV reads it so it can be stored in
            // front of the ciphertext.
            c.init(Cipher.ENCRYPT_MODE, getKey());
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(plain.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            return android.util.Base64.encodeToString(out, android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** Decrypts Base64(IV || ciphertext). Returns null on error (wrong key, corrupted). */
    private static String decrypt(String b64) {
        try {
            byte[] raw = android.util.Base64.decode(b64, android.util.Base64.NO_WRAP);
            // The first 12 bytes are taken as the IV, so the input must hold those plus at least
            // one more byte.
            if (raw.length < 13) return null;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // doFinal checks the 128-bit tag. A wrong key or altered data throws there, and the
            // exception is turned into null.
            c.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, raw, 0, 12));
            return new String(c.doFinal(raw, 12, raw.length - 12), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
