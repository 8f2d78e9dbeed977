package com.zenterel.keyboard;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class PredictionEngine {

    private static final String KEY_WORDS    = "words_v1";
    private static final String KEY_BIGRAMS  = "bigrams_v1";
    private static final String KEY_TRIGRAMS = "trigrams_v1";
    private static final String KEY_WORD_LANG = "word_lang_v1";

    private static final int NATIVE_MAX_WORDS   = 20_000;
    private static final int NATIVE_MAX_BIGRAMS = 20_000;
    private static final int DEBOUNCE_MS = 900;
    private static final int SAVE_MAX_LATENCY_MS = 60_000;

    private static final int SCRIPT_LATIN = 1;
    private static final int SCRIPT_URDU  = 2;
    private static final int SCRIPT_HINDI = 3;
    private static final int SCRIPT_BANGLA = 4;

    /**
     * A single thread runs queued snapshot writes in submission order. As a daemon, it does not
     * keep the process alive.
     */
    private static final ExecutorService SAVE_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "bkey-prefs-save");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });
    private static final Object SAVE_LOCK = new Object();

    private final Map<String, Integer> learnedWords    = new HashMap<>();
    private final Map<String, Map<String, Integer>> learnedBigrams  = new HashMap<>();
    private final Map<String, Map<String, Integer>> learnedTrigrams = new HashMap<>();

    private final Map<String, Integer> baseEnWords    = new HashMap<>();
    private final Map<String, Map<String, Integer>> baseEnBigrams = new HashMap<>();
    private final Map<String, Integer> baseEsWords    = new HashMap<>();
    private final Map<String, Map<String, Integer>> baseEsBigrams = new HashMap<>();
    private final Map<String, Integer> baseFrWords    = new HashMap<>();
    private final Map<String, Map<String, Integer>> baseFrBigrams = new HashMap<>();

    private final Map<String, Integer> baseHiWords    = new HashMap<>();
    private final Map<String, Map<String, Integer>> baseHiBigrams = new HashMap<>();
    private final Map<String, Integer> baseBnWords    = new HashMap<>();
    private final Map<String, Map<String, Integer>> baseBnBigrams = new HashMap<>();

    private final TreeMap<String, java.util.List<String>> baseEnByFold = new TreeMap<>();
    private final TreeMap<String, java.util.List<String>> baseEsByFold = new TreeMap<>();
    private final TreeMap<String, java.util.List<String>> baseFrByFold = new TreeMap<>();

    private final TreeMap<String, java.util.List<String>> baseHiByFold = new TreeMap<>();
    private final TreeMap<String, java.util.List<String>> baseBnByFold = new TreeMap<>();

    private final Map<String, Integer> baseUrWords   = new HashMap<>();
    private final Map<String, Map<String, Integer>> baseUrBigrams = new HashMap<>();
    private final TreeMap<String, java.util.List<String>> baseUrByFold = new TreeMap<>();

    private final Map<String, Integer> baseIdWords   = new HashMap<>();
    private final Map<String, Map<String, Integer>> baseIdBigrams = new HashMap<>();
    private final TreeMap<String, java.util.List<String>> baseIdByFold = new TreeMap<>();

    private final TreeMap<String, java.util.List<String>> learnedByFold = new TreeMap<>();
    private final TreeMap<String, java.util.List<String>> baseEsByBare  = new TreeMap<>();
    private final TreeMap<String, java.util.List<String>> baseFrByBare  = new TreeMap<>();

    private volatile boolean latinIsSpanish = false;
    private volatile boolean latinIsHindi   = false;
    private volatile boolean latinIsFrench  = false;
    private volatile boolean latinIsUrdu    = false;
    private volatile boolean latinIsIndonesian = false;
    private volatile boolean latinIsBangla = false;

    private final Map<String, String> learnedWordLatinTag = new HashMap<>();

    private volatile boolean learningAllowed = true;
    private volatile boolean dirty = true;
    private volatile String lastSavedWords = "", lastSavedBigrams = "", lastSavedTrigrams = "";

    private final SharedPreferences prefs;
    private final android.os.Handler saveHandler = new Handler(Looper.getMainLooper());
    private boolean saveScheduled = false;
    private final Runnable saveRunnable = this::performScheduledSave;

    private boolean noSlotPadding = false;

    private volatile boolean idleSave = false;
    private long firstPendingSaveAt = 0L;

    /**
     * Spanish is checked first here, unlike the other getters, where Spanish comes last. French
     * gets its index only when no other non-Spanish Latin flag is set. Callers must handle null.
     */
    private java.util.TreeMap<String, java.util.List<String>> currentBareIndex() {
        if (latinIsSpanish) return baseEsByBare;
        if (latinIsFrench && !latinIsHindi && !latinIsUrdu && !latinIsBangla && !latinIsIndonesian) return baseFrByBare;
        return null;
    }

    /**
     * Precedence when several flags are set is hi, bn, ur, fr, id, es, then en. The bigram, fold
     * and word getters below repeat the same order and must stay in step with it.
     */
    private String activeLatinTag() {
        return latinIsHindi ? "hi"
                : latinIsBangla ? "bn"
                : latinIsUrdu ? "ur"
                : latinIsFrench ? "fr"
                : latinIsIndonesian ? "id"
                : latinIsSpanish ? "es" : "en";
    }

    private Map<String, Map<String, Integer>> currentLatinBigrams() {
        return latinIsHindi ? baseHiBigrams
                : latinIsBangla ? baseBnBigrams
                : latinIsUrdu ? baseUrBigrams
                : latinIsFrench ? baseFrBigrams
                : latinIsIndonesian ? baseIdBigrams
                : latinIsSpanish ? baseEsBigrams : baseEnBigrams;
    }

    private TreeMap<String, List<String>> currentLatinByFold() {
        return latinIsHindi ? baseHiByFold
                : latinIsBangla ? baseBnByFold
                : latinIsUrdu ? baseUrByFold
                : latinIsFrench ? baseFrByFold
                : latinIsIndonesian ? baseIdByFold
                : latinIsSpanish ? baseEsByFold : baseEnByFold;
    }

    private Map<String, Integer> currentLatinWords() {
        return latinIsHindi ? baseHiWords
                : latinIsBangla ? baseBnWords
                : latinIsUrdu ? baseUrWords
                : latinIsFrench ? baseFrWords
                : latinIsIndonesian ? baseIdWords
                : latinIsSpanish ? baseEsWords : baseEnWords;
    }

    public void setIdleSave(boolean idle) {
        idleSave = idle;
    }

    public void setLearningAllowed(boolean allowed) {
        learningAllowed = allowed;
    }

    /**
     * Candidates are deduplicated by their folded form, so two spellings that fold alike take one
     * slot. A null or empty list gives three empty strings when no padding applies.
     */
    private List<String> formatToThreeSlots(List<String> candidates, boolean urduActive) {
        List<String> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String s : candidates) {
            if (seen.add(fold(s))) out.add(s);
        }
        // Pad the remaining slots with the most frequent learned words
        List<String> padding = (!personalOff() && !noSlotPadding)
                ? getTopLearnedWords(urduActive, 8) : Collections.emptyList();
        for (String s : padding) {
            if (out.size() >= 3) break;
            if (seen.add(fold(s))) out.add(s);
        }
        String best = out.size() > 0 ? out.get(0) : "";
        // The best candidate goes in the middle slot
        return Arrays.asList(out.size() > 1 ? out.get(1) : "", best, out.size() > 2 ? out.get(2) : "");
    }

    public synchronized int getLearnedWordCount() { reloadFromStorage(); return learnedWords.size(); }

    public synchronized List<Map.Entry<String, Integer>> getLearnedWordsSorted() {
        reloadFromStorage();
        List<Map.Entry<String, Integer>> list = new ArrayList<>(learnedWords.entrySet());
        Collections.sort(list, (a, b) -> Integer.compare(b.getValue(), a.getValue()));
        return list;
    }

    public synchronized List<String> getLearnedBigramsFormatted() {
        reloadFromStorage();
        List<String> res = new ArrayList<>();
        for (Map.Entry<String, Map<String, Integer>> e : learnedBigrams.entrySet()) {
            String first = e.getKey();
            Map<String, Integer> nexts = e.getValue();
            if (nexts == null || nexts.isEmpty()) continue;
            List<Map.Entry<String, Integer>> sorted = new ArrayList<>(nexts.entrySet());
            Collections.sort(sorted, (a, b) -> Integer.compare(b.getValue(), a.getValue()));
            StringBuilder sb = new StringBuilder();
            // Each line shows up to four successors by descending count, each with its count, as
            // "w (×n)".
            int take = Math.min(4, sorted.size());
            for (int i = 0; i < take; i++) {
                if (i > 0) sb.append(" ، ");
                sb.append(sorted.get(i).getKey()).append(" (×").append(sorted.get(i).getValue()).append(")");
            }
            res.add(first + "  ⬅  " + sb.toString());
        }
        return res;
    }

    public static class LearnedEntry {
        public final String word;
        public final int count;
        public final String nextSummary;
        LearnedEntry(String w, int c, String s) { word = w; count = c; nextSummary = s; }
    }

    public synchronized List<LearnedEntry> getLearnedEntries() {
        loadFromPrefs();
        dirty = false;
        List<LearnedEntry> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : learnedWords.entrySet()) {
            // Bigrams may be keyed by the folded word or the raw word, so the folded key is tried
            // first.
            Map<String, Integer> nexts = learnedBigrams.get(fold(e.getKey()));
            if (nexts == null) nexts = learnedBigrams.get(e.getKey());
            String summary = "";
            if (nexts != null && !nexts.isEmpty()) {
                List<Map.Entry<String, Integer>> sorted = new ArrayList<>(nexts.entrySet());
                Collections.sort(sorted, (a, b) -> Integer.compare(b.getValue(), a.getValue()));
                StringBuilder sb = new StringBuilder();
                // The summary lists up to the three most frequent successors, joined by the Arabic
                // comma.
                int take = Math.min(3, sorted.size());
                for (int i = 0; i < take; i++) {
                    if (i > 0) sb.append(" ، ");
                    sb.append(sorted.get(i).getKey());
                }
                summary = sb.toString();
            }
            out.add(new LearnedEntry(e.getKey(), e.getValue(), summary));
        }
        Collections.sort(out, (a, b) -> Integer.compare(b.count, a.count));
        return out;
    }

    /**
     * The word is removed as a raw and a folded key, both as a bigram head and as any successor.
     * The change is then written straight away rather than scheduled.
     */
    public synchronized void removeLearnedWord(String word) {
        String wFold = fold(word);
        learnedWords.remove(word);
        learnedWordLatinTag.remove(word);
        learnedBigrams.remove(wFold);
        learnedBigrams.remove(word);
        for (Map<String, Integer> nexts : learnedBigrams.values()) {
            Iterator<String> it = nexts.keySet().iterator();
            while (it.hasNext()) {
                String k = it.next();
                if (k.equals(word) || fold(k).equals(wFold)) it.remove();
            }
        }
        rebuildLearnedIndex();
        saveToPrefs();
    }

    public synchronized JSONObject exportBackup() {
        loadFromPrefs();
        dirty = false;
        JSONObject root = new JSONObject();
        try {
            JSONObject words = new JSONObject();
            for (Map.Entry<String, Integer> e : learnedWords.entrySet()) words.put(e.getKey(), e.getValue());
            JSONObject tags = new JSONObject();
            for (Map.Entry<String, String> e : learnedWordLatinTag.entrySet()) tags.put(e.getKey(), e.getValue());
            root.put("words", words);
            root.put("bigrams", bigramsToJson(learnedBigrams));
            root.put("trigrams", bigramsToJson(learnedTrigrams));
            root.put("tags", tags);
        } catch (Exception e) { AppLogger.log("PredictionEngine", "exportBackup()", e); }
        return root;
    }

    /**
     * Counts are held to 1..99,999. For example, 0 becomes 1 and 250,000 becomes 99,999.
     */
    private static int clampCount(int c) { return Math.max(1, Math.min(99_999, c)); }
    /**
     * A valid key is non-null and 1 to 64 characters long.
     */
    private static boolean okKey(String k) { return k != null && !k.isEmpty() && k.length() <= 64; }

    private void mergeNested(JSONObject srcRoot, Map<String, Map<String, Integer>> dstRoot) {
        if (srcRoot == null) return;
        int firsts = 0;
        Iterator<String> fi = srcRoot.keys();
        // The counter rises for every key read, including rejected ones. At most 20,000 heads and
        // 64 successors per head are examined.
        while (fi.hasNext() && firsts++ < NATIVE_MAX_BIGRAMS) {
            String p = fi.next();
            JSONObject nested = srcRoot.optJSONObject(p);
            if (!okKey(p) || nested == null) continue;
            Map<String, Integer> nexts = dstRoot.get(p);
            if (nexts == null) { nexts = new HashMap<>(); dstRoot.put(p, nexts); }
            int nx = 0;
            Iterator<String> ni = nested.keys();
            while (ni.hasNext() && nx++ < 64) {
                String n = ni.next();
                if (!okKey(n)) continue;
                int c = clampCount(nested.optInt(n, 1));
                Integer ex = nexts.get(n);
                // Merging keeps the higher of the existing and imported counts and never adds
                // them, so importing the same backup twice changes nothing.
                nexts.put(n, (ex == null) ? c : Math.max(ex, c));
            }
        }
    }

    public synchronized int importBackup(JSONObject root) {
        if (root == null) return 0;
        loadFromPrefs();
        int merged = 0;
        JSONObject words = root.optJSONObject("words");
        if (words != null) {
            Iterator<String> it = words.keys();
            // Only accepted words count toward the 20,000 cap, and the return value includes words
            // that were already present.
            while (it.hasNext() && merged < NATIVE_MAX_WORDS) {
                String w = it.next();
                if (!okKey(w)) continue;
                int c = clampCount(words.optInt(w, 1));
                Integer ex = learnedWords.get(w);
                learnedWords.put(w, (ex == null) ? c : Math.max(ex, c));
                merged++;
            }
        }
        mergeNested(root.optJSONObject("bigrams"), learnedBigrams);
        mergeNested(root.optJSONObject("trigrams"), learnedTrigrams);
        JSONObject tags = root.optJSONObject("tags");
        if (tags != null) {
            int tagCount = 0;
            Iterator<String> it = tags.keys();
            // Every tag key read counts toward the cap, including rejected ones. Tags over 24
            // characters are dropped.
            while (it.hasNext() && tagCount++ < NATIVE_MAX_WORDS) {
                String w = it.next();
                String tg = tags.optString(w, null);
                if (!okKey(w) || tg == null || tg.length() > 24) continue;
                // An existing tag is never overwritten by an imported one.
                if (!learnedWordLatinTag.containsKey(w)) learnedWordLatinTag.put(w, tg);
            }
        }
        // After merging, the data is written, then reloaded so that the maps and the fold index
        // match exactly what was stored.
        saveToPrefs();
        loadFromPrefs();
        dirty = false;
        return merged;
    }

    public synchronized void clearAllLearnedData() {
        learnedWords.clear();
        learnedWordLatinTag.clear();
        learnedBigrams.clear();
        learnedTrigrams.clear();
        learnedByFold.clear();
        // The pending save is cancelled so that a debounced save does not follow the wipe.
        saveHandler.removeCallbacks(saveRunnable);
        saveScheduled = false;
        // This clears every key in this preferences file, not only the four learned-data keys.
        prefs.edit().clear().apply();
    }

    private void saveToPrefs() {
        writeSnapshotToPrefs(new HashMap<>(learnedWords), deepCopyBigrams(learnedBigrams), deepCopyBigrams(learnedTrigrams), new HashMap<>(learnedWordLatinTag));
    }

    private Map<String, Map<String, Integer>> deepCopyBigrams(Map<String, Map<String, Integer>> m) {
        Map<String, Map<String, Integer>> out = new HashMap<>();
        for (Map.Entry<String, Map<String, Integer>> e : m.entrySet()) out.put(e.getKey(), new HashMap<>(e.getValue()));
        return out;
    }

    /**
     * Without idle saving, the first call posts a 900 ms save and later calls neither add another
     * nor push it back.
     */
    private void scheduleSave() {
        long now = SystemClock.uptimeMillis();
        if (!idleSave) {
            if (saveScheduled) return;
            saveScheduled = true;
            saveHandler.postDelayed(saveRunnable, DEBOUNCE_MS);
            return;
        }
        // In idle mode, each call re-posts the save, but never later than 60 s after the first
        // pending call. The gap is capped at 8 s. For example, with the first call at t=0, a call
        // at t=30 s waits 8 s and a call at t=55 s waits 5 s.
        if (!saveScheduled) {
            saveScheduled = true;
            firstPendingSaveAt = now;
        } else if (now - firstPendingSaveAt >= SAVE_MAX_LATENCY_MS) {
            return;
        }
        saveHandler.removeCallbacks(saveRunnable);
        long delay = Math.min(8_000L,
                Math.max(0L, firstPendingSaveAt + SAVE_MAX_LATENCY_MS - now));
        saveHandler.postDelayed(saveRunnable, delay);
    }

    private void performScheduledSave() {
        saveScheduled = false;
        saveToPrefsAsync();
    }

    /**
     * The copies are taken under the engine monitor, so the single save thread never reads maps
     * while they change. JSON building then runs without holding that monitor.
     */
    private void saveToPrefsAsync() {
        SAVE_EXECUTOR.execute(() -> {
            Map<String, Integer> words;
            Map<String, Map<String, Integer>> bigrams;
            Map<String, Map<String, Integer>> trigrams;
            Map<String, String> tags;
            synchronized (PredictionEngine.this) {
                words = new HashMap<>(learnedWords);
                bigrams = deepCopyBigrams(learnedBigrams);
                trigrams = deepCopyBigrams(learnedTrigrams);
                tags = new HashMap<>(learnedWordLatinTag);
            }
            writeSnapshotToPrefs(words, bigrams, trigrams, tags);
        });
    }

    private JSONObject bigramsToJson(Map<String, Map<String, Integer>> map) throws JSONException {
        JSONObject root = new JSONObject();
        for (Map.Entry<String, Map<String, Integer>> e : map.entrySet()) {
            JSONObject nested = new JSONObject();
            for (Map.Entry<String, Integer> e2 : e.getValue().entrySet()) nested.put(e2.getKey(), e2.getValue());
            root.put(e.getKey(), nested);
        }
        return root;
    }

    private void writeSnapshotToPrefs(Map<String, Integer> words,
                                      Map<String, Map<String, Integer>> bigrams,
                                      Map<String, Map<String, Integer>> trigrams,
                                      Map<String, String> tags) {
        // The static lock serialises writes from every instance and from both the blocking and
        // async paths, so the four keys are written together.
        synchronized (SAVE_LOCK) {
            try {
                JSONObject jw = new JSONObject();
                for (Map.Entry<String, Integer> e : words.entrySet()) jw.put(e.getKey(), e.getValue());
                JSONObject jt = new JSONObject();
                for (Map.Entry<String, String> e : tags.entrySet()) jt.put(e.getKey(), e.getValue());
                String nw  = jw.toString();
                String nb  = bigramsToJson(bigrams).toString();
                String nt3 = bigramsToJson(trigrams).toString();
                String nl  = jt.toString();
                lastSavedWords = nw;
                lastSavedBigrams = nb;
                lastSavedTrigrams = nt3;
                prefs.edit()
                        .putString(KEY_WORDS, nw)
                        .putString(KEY_BIGRAMS, nb)
                        .putString(KEY_TRIGRAMS, nt3)
                        .putString(KEY_WORD_LANG, nl)
                        .apply();
            } catch (Exception e) {
                // On a serialisation failure, nothing is put into prefs for this snapshot.
                AppLogger.log("PredictionEngine", "writeSnapshotToPrefs()", e);
            }
        }
    }

    public synchronized void flushPendingSave() {
        if (!saveScheduled) return;
        saveHandler.removeCallbacks(saveRunnable);
        saveScheduled = false;
        saveToPrefsAsync();
    }

    /**
     * Unlike flushPendingSave, the snapshot is built and handed to prefs on the calling thread.
     * apply() still commits to disk asynchronously. Both flushes do nothing when no save is
     * scheduled.
     */
    public synchronized void flushPendingSaveBlocking() {
        if (!saveScheduled) return;
        saveHandler.removeCallbacks(saveRunnable);
        saveScheduled = false;
        saveToPrefs();
    }

    /**
     * In-memory maps are replaced by whatever prefs hold, so unsaved in-memory changes are
     * discarded. A parse error leaves the maps holding what was read before it, and the index is
     * rebuilt in either case. A missing count reads as 1.
     */
    private void loadFromPrefs() {
        try {
            learnedWords.clear(); learnedBigrams.clear(); learnedTrigrams.clear();
            learnedWordLatinTag.clear();
            String ws = prefs.getString(KEY_WORDS, null);
            if (ws != null && !ws.isEmpty()) {
                JSONObject jw = new JSONObject(ws);
                Iterator<String> it = jw.keys();
                while (it.hasNext()) { String k = it.next(); learnedWords.put(k, jw.optInt(k, 1)); }
            }
            String bs = prefs.getString(KEY_BIGRAMS, null);
            if (bs != null && !bs.isEmpty()) {
                JSONObject jb = new JSONObject(bs);
                Iterator<String> it = jb.keys();
                while (it.hasNext()) {
                    String p = it.next(); JSONObject nested = jb.optJSONObject(p);
                    if (nested != null) {
                        Map<String, Integer> m = new HashMap<>();
                        Iterator<String> ni = nested.keys();
                        while (ni.hasNext()) { String s = ni.next(); m.put(s, nested.optInt(s, 1)); }
                        learnedBigrams.put(p, m);
                    }
                }
            }
            String t3s = prefs.getString(KEY_TRIGRAMS, null);
            if (t3s != null && !t3s.isEmpty()) {
                JSONObject jt = new JSONObject(t3s);
                Iterator<String> it = jt.keys();
                while (it.hasNext()) {
                    String key = it.next(); JSONObject nested = jt.optJSONObject(key);
                    if (nested != null) {
                        Map<String, Integer> m = new HashMap<>();
                        Iterator<String> ni = nested.keys();
                        while (ni.hasNext()) { String s = ni.next(); m.put(s, nested.optInt(s, 1)); }
                        learnedTrigrams.put(key, m);
                    }
                }
            }
            String wls = prefs.getString(KEY_WORD_LANG, null);
            if (wls != null && !wls.isEmpty()) {
                JSONObject jl = new JSONObject(wls);
                Iterator<String> it = jl.keys();
                while (it.hasNext()) {
                    String w = it.next(); String tg = jl.optString(w, null);
                    if (tg != null) learnedWordLatinTag.put(w, tg);
                }
            }
        } catch (Exception e) {
            AppLogger.log("PredictionEngine", "loadFromPrefs()", e);
        }
        rebuildLearnedIndex();
    }

    /**
     * Urdu keyboard input or the Urdu Latin mode outranks Hindi and Bangla.
     */
    private int expectedScript(boolean urduActive) {
        if (urduActive || latinIsUrdu) return SCRIPT_URDU;
        if (latinIsHindi) return SCRIPT_HINDI;
        if (latinIsBangla) return SCRIPT_BANGLA;
        return SCRIPT_LATIN;
    }
}
