package com.zenterel.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class PredictionEngine {
    // Common top-level domains.
    private static final Set<String> COMMON_TLDS = new HashSet<>(Arrays.asList(
        "com","net","org","edu","gov","mil","int","info","biz","name","pro",
        "io","co","me","app","dev","xyz","online","site","tech","cloud","ai",
        "store","shop"
    ));

    // Common misspellings of popular e-mail domains.
    private static final Set<String> TYPO_DOMAINS = new HashSet<>(Arrays.asList(
        "gmial.com","gmai.com","gmail.con","gmail.cm","gmail.co","gmail.om",
        "gmaill.com","gamil.com","gnail.com","gmal.com","gmail.vom","gmail.xom",
        "hotmial.com","hotmal.com","hotmail.con","hotmail.cm","yaho.com","yahooo.com",
        "yahoo.con","outlok.com","outllook.com","outlook.con","iclod.com","icoud.com",
        "icloud.con"
    ));

    // French elision: elided prefix, apostrophe, then the rest of the word.
    private static final Pattern FR_ELISION = Pattern.compile(
        "^(?i)(jusqu|lorsqu|puisqu|quoiqu|quelqu|aujourd|qu|c|j|l|d|n|m|t|s)(['’])(.*)$");

    // Letter rows of each keyboard layout.
    private static final String[] QWERTY_ROWS = { "qwertyuiop", "asdfghjkl", "zxcvbnm" };
    /**
     * The bottom row has only six letters; m sits at the end of the middle row.
     */
    private static final String[] AZERTY_ROWS = { "azertyuiop", "qsdfghjklm", "wxcvbn" };
    /**
     * Same as QWERTY except that ñ ends the middle row.
     */
    private static final String[] SPANISH_ROWS = { "qwertyuiop", "asdfghjklñ", "zxcvbnm" };

    // Common English misspellings → correct.
    private static final Map<String, String> COMMON_EN_TYPOS = new HashMap<String, String>();
    // Common Spanish misspellings → correct.
    private static final Map<String, String> COMMON_ES_TYPOS;
    // Common Arabic misspellings/confusions → correct.
    private static final Map<String, String> COMMON_AR_TYPOS;
    // Common Hindi misspellings/confusions → correct.
    private static final Map<String, String> COMMON_HI_TYPOS;
    // Common French misspellings → correct.
    private static final Map<String, String> COMMON_FR_TYPOS;
    // Common Urdu misspellings/confusions → correct.
    private static final Map<String, String> COMMON_UR_TYPOS;
    /**
     * Null until a language is set.
     */
    private volatile String activeLangCode;

    // English words treated as uncertain autocorrect targets.
    private static final Set<String> EN_NOT_SURE;

    /**
     * Plain HashMaps with no locking of their own, unlike the concurrent sets below; any
     * cross-thread use needs outside synchronization.
     */
    private final Map<String, Integer> learnedWords = new HashMap<String, Integer>();
    private final Map<String, Map<String, Integer>> learnedBigrams = new HashMap<String, Map<String, Integer>>();
    private final Map<String, Map<String, Integer>> learnedTrigrams = new HashMap<String, Map<String, Integer>>();

    // Bundled base dictionaries per language: word counts, bigrams and fold-sorted indexes.
    private final Map<String,Integer> baseArWords = new HashMap<String,Integer>();
    private final Map<String,Map<String,Integer>> baseArBigrams = new HashMap<String,Map<String,Integer>>();
    private final Map<String,Integer> baseEnWords = new HashMap<String,Integer>();
    private final Map<String,Map<String,Integer>> baseEnBigrams = new HashMap<String,Map<String,Integer>>();
    private final Map<String,Integer> baseEsWords = new HashMap<String,Integer>();
    private final Map<String,Map<String,Integer>> baseEsBigrams = new HashMap<String,Map<String,Integer>>();
    private final Map<String,Integer> baseFrWords = new HashMap<String,Integer>();
    private final Map<String,Map<String,Integer>> baseFrBigrams = new HashMap<String,Map<String,Integer>>();
    private final Map<String,Integer> baseHiWords = new HashMap<String,Integer>();
    private final Map<String,Map<String,Integer>> baseHiBigrams = new HashMap<String,Map<String,Integer>>();
    private final Map<String,Integer> baseBnWords = new HashMap<String,Integer>();
    private final Map<String,Map<String,Integer>> baseBnBigrams = new HashMap<String,Map<String,Integer>>();
    /**
     * TreeMap keeps keys in sorted order, so all folded keys that share a prefix sit next to each
     * other.
     */
    private final TreeMap<String,List<String>> baseArByFold = new TreeMap<String,List<String>>();
    private final TreeMap<String,List<String>> baseEnByFold = new TreeMap<String,List<String>>();
    private final TreeMap<String,List<String>> baseEsByFold = new TreeMap<String,List<String>>();
    private final TreeMap<String,List<String>> baseFrByFold = new TreeMap<String,List<String>>();
    private final TreeMap<String,List<String>> baseHiByFold = new TreeMap<String,List<String>>();
    private final TreeMap<String,List<String>> baseBnByFold = new TreeMap<String,List<String>>();

    // Urdu and Indonesian base dictionaries.
    private final Map<String,Integer> baseUrWords = new HashMap<String,Integer>();
    private final Map<String,Map<String,Integer>> baseUrBigrams = new HashMap<String,Map<String,Integer>>();
    private final TreeMap<String,List<String>> baseUrByFold = new TreeMap<String,List<String>>();
    private final Map<String,Integer> baseIdWords = new HashMap<String,Integer>();
    private final Map<String,Map<String,Integer>> baseIdBigrams = new HashMap<String,Map<String,Integer>>();
    private final TreeMap<String,List<String>> baseIdByFold = new TreeMap<String,List<String>>();
    private final TreeMap<String,List<String>> learnedByFold = new TreeMap<String,List<String>>();
    // Accent-stripped key -> accented forms for the Spanish and French dictionaries.
    private final TreeMap<String,List<String>> baseEsByBare = new TreeMap<String,List<String>>();
    private final TreeMap<String,List<String>> baseFrByBare = new TreeMap<String,List<String>>();
    // Which language Latin-script input is currently treated as.
    private volatile boolean latinIsSpanish = false;
    private volatile boolean latinIsHindi = false;
    private volatile boolean latinIsFrench = false;
    private volatile boolean latinIsUrdu = false;
    private volatile boolean latinIsIndonesian = false;
    private volatile boolean latinIsBangla = false;
    // Language tag recorded for learned words.
    private final Map<String,String> learnedWordLatinTag = new HashMap<String,String>();
    private boolean keepKnownTags = false;
    // Languages whose base dictionary has been loaded.
    private final Set<String> loadedLangs = Collections.synchronizedSet(new HashSet<String>());
    // Folded forms of known Latin words.
    private final Set<String> knownFolded = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());

    // Folded forms of known Indonesian words.
    private final Set<String> knownFoldedId = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
    private final SharedPreferences prefs;
    private volatile Runnable onReadyListener;
    private volatile boolean learningAllowed = true;
    /**
     * Starts true, so data counts as dirty before any save or preference change has happened.
     */
    private volatile boolean dirty = true;
    private Context appContext;
    /**
     * The snapshots start empty, the same as the getString default for an absent key, so a store
     * with no learning data yet compares equal.
     */
    private volatile String lastSavedWords  = "";
    private volatile String lastSavedBigrams = "";
    private volatile String lastSavedTrigrams = "";
    private volatile boolean ready = false;

    // Deferred save: collapses rapid saves into a single write.
    private final Handler saveHandler = new Handler(Looper.getMainLooper());
    private boolean saveScheduled = false;
    /**
     * A single Runnable instance, because Handler.removeCallbacks matches by identity; a fresh
     * lambda per call could not be cancelled.
     */
    private final Runnable saveRunnable = this::performScheduledSave;

    // Marks the data dirty when the stored learning data differs from what was last saved.
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener =
        (sp, key) -> {
            // Fires for any key but re-reads all three learning strings, so a change elsewhere
            // only marks data dirty if one of them no longer matches its last-saved snapshot.
            String nw = sp.getString("words_v1","");
            String nb = sp.getString("bigrams_v1","");
            String nt = sp.getString("trigrams_v1","");
            // This listener only ever sets dirty to true and never clears it.
            if (!nw.equals(lastSavedWords)||!nb.equals(lastSavedBigrams)||!nt.equals(lastSavedTrigrams)) dirty = true;
        };

    private final KeyboardPreferences keyboardPrefs;
    private boolean noSlotPadding = false;
    private volatile boolean idleSave = false;
    private long firstPendingSaveAt = 0L;
}
