/*
 * Predicts and corrects words for a keyboard in several languages. It mixes bundled per-language
 * base tables (unigram scores, bigrams, and fold-keyed TreeMap indexes for prefix ranges) with
 * learned word, bigram and trigram counts. Typed words enter through learnWordAndTransition, which
 * updates the learned maps and schedules a debounced save. The save snapshots the maps under the
 * instance lock and writes them as JSON strings to SharedPreferences on a background thread.
 * getThreeSuggestions and findAutoCorrection read both layers, choosing tables by the
 * Latin-language flags that setActiveLatinLanguage sets. A preference listener marks the data
 * dirty when stored strings differ from the last write, and the next suggestion call reloads them.
 */
package com.zenterel.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.text.Normalizer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public method that touches the learned maps is synchronized on this instance. The
 * background save takes the same monitor to copy them, so no reader sees a map while it is being
 * changed.
 */
public class PredictionEngine {

    // ── Limits ────────────────────────────────────────────────────
    private static final int    BASE_TOP_K      = 14;
    private static final long   SAVE_DELAY_MS   = 900L;
    /**
     * Cap on each re-posted delay in idle-save mode; scheduleSave uses the smaller of this and the
     * time left before the overall latency limit.
     */
    private static final long   IDLE_SAVE_DELAY_MS   = 8000L;
    private static final long   IDLE_SAVE_MAX_WAIT_MS = 60_000L;
    /**
     * Longest key, in chars, that okKey accepts when a backup is imported; longer words and
     * next-words are skipped.
     */
    private static final int    BACKUP_MAX_KEY  = 64;
    private static final int    BACKUP_MAX_WORDS = 20_000;
    /**
     * At most this many next-word entries are read per first word of an imported bigram or trigram
     * table; further entries are not examined.
     */
    private static final int    BACKUP_MAX_NEXT = 64;

    // Script classes
    private static final int    SC_NEUTRAL      = 0;
    /**
     * Values must stay equal to the matching SCRIPT_* constants further down, because scriptOk
     * compares scriptOf's result directly with expectedScript's.
     */
    private static final int    SC_LATIN        = 1;
    private static final int    SC_ARABIC       = 2;
    private static final int    SC_DEVA         = 3;
    private static final int    SC_BANGLA       = 4;

    /**
     * A single worker runs the saves one at a time in submission order, so an older snapshot is
     * never written after a newer one. A daemon thread does not keep the process alive, and its
     * lower priority keeps JSON building behind UI work.
     */
    private static final ExecutorService SAVE_EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "bkey-prefs-save");
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    });
    /**
     * Static, so writes from every engine instance are serialized together, and each instance's
     * lastSaved* strings are updated in step with its prefs write.
     */
    private static final Object SAVE_LOCK = new Object();

    private static final Pattern EMAIL_EDGE_PUNCT = Pattern.compile(
            "^[،.؟!؛:\\\",()।॥]+|[،.؟!؛:\\\",()।॥]+$");

    /**
     * Removes every listed mark anywhere in the word, so "hello," becomes "hello". The ASCII
     * apostrophe is not in the set, so "don't" keeps it.
     */
    private static final Pattern ALL_PUNCT = Pattern.compile("[،.؟!؛:\\\",()।॥¿¡«»۔]");
    /**
     * Holds every distinct string ever folded, for the whole process. It has no size limit, and
     * concurrent access is allowed because the background save does not fold.
     */
    private static final ConcurrentHashMap<String,String> FOLD_CACHE =
            new ConcurrentHashMap<>();

    // Urdu word pairs as triples: previous word, next word, score.
    private static final String[] UR_BIGRAMS = {
            // Core greetings and daily speech
            "السلام","علیکم","98","وعلیکم","السلام","98",
            "آپ","کیسے","95","آپ","کیسی","80","کیسے","ہیں","95","کیسی","ہیں","90",
            "میں","ٹھیک","85","ٹھیک","ہوں","95","ٹھیک","ہے","92",
            "بہت","شکریہ","95","بہت","اچھا","85","خدا","حافظ","98","اللہ","حافظ","95","جزاک","اللہ","98",
            "صبح","بخیر","95","شب","بخیر","95","کیا","حال","88","حال","ہے","85",
            "سالگرہ","مبارک","98","عید","مبارک","98",
            // High-frequency function words.
            "ان","شاء","70","شاء","اللہ","98","ماشاء","اللہ","98","آپ","کا","70",
            "کوئی","بات","80","بات","نہیں","85","کے","لیے","88","کے","ساتھ","85","کے","بعد","84",
            "ہے","کہ","90","ہے","اور","85","ہے","جو","81","میں","سے","80","میں","اس","80","میں","بھی","80",
            "کی","طرف","81","کی","وجہ","80","کی","ہے","79","سے","زیادہ","78","سے","بھی","78","سے","پہلے","78",
            "اور","اس","84","اور","ان","81","اور","وہ","77","اس","کے","86","اس","کی","84","اس","کا","83",
            "کو","بھی","79","کو","اس","78","کو","ایک","76","کا","کہنا","79","کا","ایک","78","کا","یہ","77",
            "ہیں","کہ","82","ہیں","اور","82","ہیں","جو","77","نے","کہا","81","نے","اس","80","نے","اپنے","78",
            "نہیں","ہے","81","نہیں","کیا","77","نہیں","ہو","76","کہ","وہ","82","کہ","اس","81","کہ","یہ","80",
            "ایک","دوسرے","75","ایک","ہی","74","ایک","اور","74","یہ","ہے","81","یہ","بات","77","یہ","بھی","77",
            "پر","بھی","75","پر","اس","73","پر","ایک","73","کیا","ہے","82","کیا","گیا","81","کیا","جا","77",
            "کر","دیا","82","کر","کے","81","کر","دی","77","ہو","گیا","78","ہو","گا","77","ہو","کر","76",
            "وہ","اس","76","وہ","اپنے","74","وہ","بھی","73","بھی","اس","76","بھی","نہیں","75","بھی","ہے","75",
            "ان","کے","85","ان","کی","84","ان","کا","81","تو","اس","79","تو","وہ","76","تو","یہ","76",
            "تھا","کہ","82","تھا","اور","76","تھا","جس","71","تم","نے","68","تم","سے","66","ہم","نے","77",
            "ہم","اس","71","ہم","ان","68","ہوں","گے","75","ہوں","کہ","72","ہوں","تو","70",
            "کرنے","کے","80","کرنے","کی","79","کرنے","کا","77","گیا","ہے","82","گیا","تھا","76",
            "گیا","کہ","74","جو","اس","74","جو","ان","72","جو","کہ","71",
            "لیے","کہ","73","لیے","اس","72","لیے","ایک","72","مجھے","اس","66","ساتھ","ساتھ","74",
            "ساتھ","ہی","70","ساتھ","اس","69","اپنے","اپنے","69","اپنے","گھر","67","اپنے","اندر","66",
            "ہی","نہیں","75","ہی","میں","72","ہی","کی","71","گا","کہ","73","گا","اور","72","گا","تو","68",
            "رہے","ہیں","81","رہے","کہ","74","رہے","گا","70","کچھ","نہیں","71","کچھ","بھی","68","کچھ","اور","66",
            "لیکن","اس","75","لیکن","یہ","72","لیکن","ان","71","دیا","گیا","79","دیا","ہے","79","دیا","تھا","73",
            "رہا","ہے","80","رہا","تھا","74","رہا","ہوں","70",
            "کسی","بھی","75","کسی","کو","73","کسی","نے","70","سب","سے","79","سب","کچھ","71","سب","کو","69",
            "طرح","کے","72","طرح","کی","72","طرح","سے","68","نہ","ہو","76","نہ","صرف","74","نہ","ہی","72",
            "اسے","ایک","66","بات","کی","74","بات","کا","72","بات","ہے","72","اب","تک","72","اب","بھی","70","اب","یہ","68",
            "تھے","اور","75","تھے","کہ","72","تھے","جو","67","یا","اس","71","یا","پھر","71","یا","نہیں","69",
            "یہاں","تک","71","یہاں","یہ","66","جس","میں","79","جس","کے","78","جس","کی","77",
            "صرف","ایک","71","صرف","اس","68","صرف","یہ","68","گے","اور","72","گے","تو","70","گے","کہ","70",
            "تک","کہ","71","تک","محدود","70","تک","اس","68","کرتے","ہیں","81","کرتے","تھے","73","کرتے","رہے","68",
            "کہا","کہ","81","کہا","ہے","74","کہا","گیا","73","بہت","سے","74","بہت","سی","70","بہت","زیادہ","69",
            "جا","سکتا","78","جا","رہا","76","جا","سکتی","74","اپنی","کتاب","68","اپنی","جگہ","67","اپنی","زندگی","67",
            "جب","کہ","76","جب","تک","73","جب","وہ","71","سکتا","ہے","80","سکتا","تھا","69","سکتا","کہ","66",
            "زیادہ","تر","70","زیادہ","سے","68","زیادہ","ہے","66","بعد","میں","73","بعد","اس","69","بعد","بھی","69",
            "اگر","وہ","71","اگر","یہ","70","اگر","اس","70","اللہ","علیہ","80","اللہ","کے","75","اللہ","کی","74",
            "سکتے","ہیں","77","سکتے","تھے","67","دو","ہزار","67","تھی","کہ","74","تھی","اور","73","تھی","جس","68",
            "کرنا","ہے","72","کرنا","چاہیے","70","کرنا","چاہتے","68","پھر","اس","71","پھر","بھی","68","پھر","یہ","68",
            "وقت","کے","70","وقت","تک","69","وقت","میں","68","طور","پر","83","ہوا","ہے","77","ہوا","کہ","73","ہوا","تھا","72",
            "ہر","شخص","69","ہر","ایک","68","ہر","چیز","67","بارے","میں","80","حاصل","کر","72","حاصل","ہے","71","حاصل","کرنے","71",
            "کریں","گے","76","کریں","اور","69","کریں","تو","68","کام","کرنے","70","کام","کر","69","کام","ہے","66",
            "پاکستان","کے","77","پاکستان","میں","76","پاکستان","کی","75","والے","افراد","66","والے","اس","66","والے","ایک","66",
            "پہلے","ہی","70","پہلے","سے","69","ہونے","والے","76","ہونے","کے","75","ہونے","کی","74",
            "طرف","سے","77","طرف","اشارہ","66","ہوتا","ہے","82","ہوتا","تھا","68","ہوتا","تو","68",
            "جاتا","ہے","82","جاتا","تھا","69","ہمارے","ہاں","69","ہمارے","لیے","67","کرتا","ہے","79",
            "کرتا","ہوں","69","کرتا","تھا","68","لے","کر","76","لے","لیا","66",
            "ضرورت","ہے","73","ضرورت","نہیں","69","لوگوں","کو","75","لوگوں","کے","74","لوگوں","کی","73",
            "تمام","تر","68","اسی","طرح","78","اسی","لیے","70","اسی","کے","67","دے","کر","73","دے","دیا","71","دے","دی","70",
            "نام","سے","73","نام","پر","72","نام","ہے","68","وہاں","سے","67","دی","ہے","74","دی","جاتی","70","دی","تھی","69",
            "کیوں","نہیں","71","کیوں","نہ","69","کیوں","کہ","67","انہوں","نے","80","گی","اور","70","گی","کہ","66","گی","تو","66",
            "صاحب","نے","74","صاحب","کے","73","صاحب","کی","71","دنیا","میں","76","دنیا","کے","74","دنیا","کی","72","کبھی","بھی","66",
            "لوگ","اس","67","لوگ","ہیں","66","وجہ","سے","80","وجہ","ہے","72","وجہ","یہ","69",
            "رہی","ہے","78","رہی","ہیں","73","رہی","تھی","71"
    };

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
     * Selected by keysAdjacent only when French is active and the French AZERTY preference is on.
     */
    private static final String[] AZERTY_ROWS = { "azertyuiop", "qsdfghjklm", "wxcvbn" };
    /**
     * Same as the QWERTY rows except that ñ sits to the right of l, so an l/ñ slip counts as a
     * neighbour-key slip in Spanish.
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
     * Only setActiveLatinLanguage writes it. learnTrainingSentence reads it to restore the
     * previous language after training.
     */
    private volatile String activeLangCode;

    /**
     * Keyed by the first spelling of a word ever learned; later spellings with the same fold add
     * to that key. Values are raw use counts.
     */
    private final Map<String, Integer> learnedWords = new HashMap<String, Integer>();
    /**
     * Outer key is fold(previous word), inner keys are next words in their learned spelling, and
     * values are counts. Each inner map is held to at most 32 entries by pruneTransitions.
     */
    private final Map<String, Map<String, Integer>> learnedBigrams = new HashMap<String, Map<String, Integer>>();
    /**
     * Outer key is fold(second previous) + U+001F + fold(previous). The table is held to about
     * 1500 outer keys by evictWeakestTrigram.
     */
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
     * Folded form to the original spellings of base words. A TreeMap lets subMap(prefix, prefix +
     * U+FFFF) return every key that starts with the prefix.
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
    /**
     * Must always hold exactly the keys of learnedWords under their folds. Every bulk change
     * (load, prune, remove, import) calls rebuildLearnedIndex, and single additions append to the
     * bucket in learnWordAndTransition.
     */
    private final TreeMap<String,List<String>> learnedByFold = new TreeMap<String,List<String>>();
    // Accent-stripped key -> accented forms for the Spanish and French dictionaries.
    private final TreeMap<String,List<String>> baseEsByBare = new TreeMap<String,List<String>>();
    /**
     * Keys are stripLatinAccents(fold(word)), so "cancion" leads to "canción". The table is read
     * by accentRestoration and by the accentless-prefix step of getThreeSuggestions.
     */
    private final TreeMap<String,List<String>> baseFrByBare = new TreeMap<String,List<String>>();
    // Which language Latin-script input is currently treated as.
    private volatile boolean latinIsSpanish = false;
    /**
     * setActiveLatinLanguage raises at most one of these flags. The ordered ternary chains below
     * still fix which one wins if several were set.
     */
    private volatile boolean latinIsHindi = false;
    private volatile boolean latinIsFrench = false;
    private volatile boolean latinIsUrdu = false;
    private volatile boolean latinIsIndonesian = false;
    private volatile boolean latinIsBangla = false;
    // Language tag recorded for learned words.
    private final Map<String,String> learnedWordLatinTag = new HashMap<String,String>();
    /**
     * True only while learnTrainingSentence runs, so corpus training does not retag words the user
     * already learned under another language.
     */
    private boolean keepKnownTags = false;
    // Languages whose base dictionary has been loaded.
    private final Set<String> loadedLangs = Collections.synchronizedSet(new HashSet<String>());
    // Folded forms of known Latin words.
    private final Set<String> knownFolded = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());

    // Folded forms of known Indonesian words.
    private final Set<String> knownFoldedId = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
    /**
     * A file of its own; clearAllLearnedData clears the whole file.
     */
    private final SharedPreferences prefs;
    private volatile Runnable onReadyListener;
    /**
     * When false, learnWordAndTransition returns at once; suggestions still read what was learned
     * before.
     */
    private volatile boolean learningAllowed = true;
    /**
     * Starts true and is reset after each load. When set, the next getThreeSuggestions call
     * reloads all learned tables from prefs before scoring.
     */
    private volatile boolean dirty = true;
    /**
     * The application context when one is available, so the engine holds no reference to a
     * shorter-lived context.
     */
    private Context appContext;
    /**
     * JSON of the last words write from this engine. prefListener compares stored strings with
     * these three to tell this engine's writes from changes made elsewhere.
     */
    private volatile String lastSavedWords  = "";
    private volatile String lastSavedBigrams = "";
    private volatile String lastSavedTrigrams = "";
    /**
     * Set last in the constructor. Public entry points return early or give placeholders until
     * then.
     */
    private volatile boolean ready = false;

    // Deferred save: collapses rapid saves into a single write.
    private final Handler saveHandler = new Handler(Looper.getMainLooper());
    /**
     * True from posting saveRunnable until it runs or a flush or clear cancels it. While true,
     * non-idle scheduleSave posts nothing new.
     */
    private boolean saveScheduled = false;
    /**
     * One Runnable instance kept in a field, so removeCallbacks can find and cancel the posted
     * copy.
     */
    private final Runnable saveRunnable = this::performScheduledSave;

    // Marks the data dirty when the stored learning data differs from what was last saved.
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener =
        (sp, key) -> {
            // Prefs change callbacks run on the main thread, also for this engine's own apply.
            // Those writes match the lastSaved* strings and leave dirty alone; any other change
            // sets it, and the next suggestion reloads.
            String nw = sp.getString(KEY_WORDS,"");
            String nb = sp.getString(KEY_BIGRAMS,"");
            String nt = sp.getString(KEY_TRIGRAMS,"");
            if (!nw.equals(lastSavedWords)||!nb.equals(lastSavedBigrams)||!nt.equals(lastSavedTrigrams)) dirty = true;
        };

    private final KeyboardPreferences keyboardPrefs;
    /**
     * Set while the French elision branch calls getThreeSuggestions again. It stops a second split
     * and keeps formatToThreeSlots from padding the inner result with learned words.
     */
    private boolean noSlotPadding = false;
    /**
     * Chooses between the fixed debounce and the idle mode of scheduleSave.
     */
    private volatile boolean idleSave = false;
    /**
     * Uptime, in ms, of the first change in the current idle-mode batch; it bounds how long that
     * batch can be delayed.
     */
    private long firstPendingSaveAt = 0L;

    /**
     * Construction order matters. Base tables are filled before the fold indexes are built from
     * them, learned data is loaded before ready is set, and until ready the public methods do
     * nothing.
     */
    public PredictionEngine(Context context) {
        // getApplicationContext can return null for some context types; the passed context is then
        // used instead.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A file of its own, because clearAllLearnedData clears the whole file.
        prefs = appContext.getSharedPreferences("prediction_engine", Context.MODE_PRIVATE);
        keyboardPrefs = new KeyboardPreferences(appContext);
        // The listener is registered before the first load, so later external edits to the file
        // are noticed.
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
        initBaseDictionaries();
        // Each base word map gets a fold index here. addTopBaseCandidates and near-miss search
        // read the index, while frequencies still come from the word map.
        buildFoldIndex(baseArWords, baseArByFold);
        buildFoldIndex(baseEnWords, baseEnByFold);
        buildFoldIndex(baseEsWords, baseEsByFold);
        buildFoldIndex(baseFrWords, baseFrByFold);
        buildFoldIndex(baseHiWords, baseHiByFold);
        buildFoldIndex(baseBnWords, baseBnByFold);
        buildFoldIndex(baseUrWords, baseUrByFold);
        buildFoldIndex(baseIdWords, baseIdByFold);
        // Builds the accent-stripped indexes. Words differing only in accents share one bucket, so
        // the bucket for "esta" can hold both "esta" and "está".
        for (String w : baseEsWords.keySet()) baseEsByBare.computeIfAbsent(stripLatinAccents(fold(w)), k -> new ArrayList<>(2)).add(w);
        for (String w : baseFrWords.keySet()) baseFrByBare.computeIfAbsent(stripLatinAccents(fold(w)), k -> new ArrayList<>(2)).add(w);
        // Loaded here, so the first suggestion does not reload and drop words learned before it.
        loadFromPrefs();
        // The load above leaves the maps in sync with storage, so no reload is needed on the first
        // suggestion.
        dirty = false;
        ready = true;
    }

    static {
        // English typos: {typo, correction}.
        String[] enPairs = {
            "teh", "the", "hte", "the", "taht", "that", "thsi", "this", "tihs", "this",
            "nad", "and", "adn", "and", "wiht", "with", "waht", "what", "jsut", "just",
            "juts", "just", "becuase", "because", "becasue", "because", "beacuse", "because",
            "recieve", "receive", "recieved", "received", "definately", "definitely",
            "definitly", "definitely", "seperate", "separate", "occured", "occurred",
            "occurence", "occurrence", "untill", "until", "wich", "which", "whihc", "which",
            "thier", "their", "freind", "friend", "frist", "first", "firts", "first",
            "togehter", "together", "tommorow", "tomorrow", "tomorow", "tomorrow", "tommorrow", "tomorrow",
            "alot", "a lot", "doesnt", "doesn't", "dont", "don't", "cant", "can't",
            "wont", "won't", "didnt", "didn't", "isnt", "isn't", "wasnt", "wasn't",
            "couldnt", "couldn't", "wouldnt", "wouldn't", "shouldnt", "shouldn't",
            "youre", "you're", "thats", "that's", "whats", "what's", "adress", "address",
            "begining", "beginning", "beleive", "believe", "calender", "calendar",
            "comming", "coming", "diffrent", "different", "enviroment", "environment",
            "goverment", "government", "happend", "happened", "knowlege", "knowledge",
            "mispell", "misspell", "neccessary", "necessary", "noticable", "noticeable",
            "reciept", "receipt", "refered", "referred", "succesful", "successful",
            "tounge", "tongue", "wierd", "weird", "yuo", "you", "yoru", "your",
            "ahve", "have", "hvae", "have", "coudl", "could", "woudl", "would",
            "shoudl", "should", "peice", "piece", "thnak", "thank", "thansk", "thanks",
            "pleae", "please", "plase", "please", "realy", "really", "reallly", "really",
            "abuot", "about", "aobut", "about"
        };
        // Pairs are read two at a time. A later put of the same typo in this array replaces the
        // earlier correction, unlike the put-if-absent layer further down.
        for (int i = 0; i < enPairs.length; i += 2) {
            COMMON_EN_TYPOS.put(enPairs[i], enPairs[i + 1]);
        }
        // The non-English maps are created here, not at their declarations, because this block
        // fills them below.
        COMMON_ES_TYPOS = new HashMap<>();
        COMMON_AR_TYPOS = new HashMap<>();
        COMMON_HI_TYPOS = new HashMap<>();
        COMMON_FR_TYPOS = new HashMap<>();
        COMMON_UR_TYPOS = new HashMap<>();
        // Urdu common correction: {typed form, corrected value}. Keys are folded once here;
        // the values are kept as written.
        String[] urPairs = {
            // heh doachashmee (\u06be) typed where heh goal (\u06c1) belongs
            "\u06be\u06cc\u06ba", "\u06c1\u06cc\u06ba",
            "\u06be\u0648\u06ba", "\u06c1\u0648\u06ba",
            "\u06be\u0648\u0627", "\u06c1\u0648\u0627",
            "\u06be\u0627\u06ba", "\u06c1\u0627\u06ba",
            "\u06be\u0645\u06cc\u06ba", "\u06c1\u0645\u06cc\u06ba",
            "\u06be\u0645\u0627\u0631\u0627", "\u06c1\u0645\u0627\u0631\u0627",
            "\u06be\u0645\u0627\u0631\u06cc", "\u06c1\u0645\u0627\u0631\u06cc",
            "\u06be\u0645\u0627\u0631\u06d2", "\u06c1\u0645\u0627\u0631\u06d2",
            "\u06be\u0648\u06af\u0627", "\u06c1\u0648\u06af\u0627",
            "\u06be\u0648\u06af\u06cc", "\u06c1\u0648\u06af\u06cc",
            "\u06be\u0648\u062a\u0627", "\u06c1\u0648\u062a\u0627",
            "\u06be\u0648\u062a\u06cc", "\u06c1\u0648\u062a\u06cc",
            "\u06be\u0648\u062a\u06d2", "\u06c1\u0648\u062a\u06d2",
            "\u06be\u0648\u0626\u06d2", "\u06c1\u0648\u0626\u06d2",
            "\u06be\u0648\u0626\u06cc", "\u06c1\u0648\u0626\u06cc",
            "\u06be\u0648\u0646\u0627", "\u06c1\u0648\u0646\u0627",
            "\u06be\u0648\u0646\u06d2", "\u06c1\u0648\u0646\u06d2",
            "\u06be\u0627\u062a\u06be", "\u06c1\u0627\u062a\u06be",
            "\u06be\u0645\u06cc\u0634\u06c1", "\u06c1\u0645\u06cc\u0634\u06c1",
            "\u06be\u0632\u0627\u0631", "\u06c1\u0632\u0627\u0631",
            "\u06be\u062c\u0631\u062a", "\u06c1\u062c\u0631\u062a",
            "\u06be\u0646\u062f\u0648\u0633\u062a\u0627\u0646", "\u06c1\u0646\u062f\u0648\u0633\u062a\u0627\u0646",
            "\u0628\u0644\u06a9\u0644", "\u0628\u0627\u0644\u06a9\u0644",
            "\u0630\u06cc\u0627\u062f\u06c1", "\u0632\u06cc\u0627\u062f\u06c1",
            "\u0634\u06a9\u0631\u06cc\u0627", "\u0634\u06a9\u0631\u06cc\u06c1",
            "\u063a\u0644\u062a\u06cc", "\u063a\u0644\u0637\u06cc",   // 1 letter substitution (\u062a->\u0637)
            "\u0632\u0631\u0648\u0631\u06cc", "\u0636\u0631\u0648\u0631\u06cc", // 1 letter substitution (\u0632->\u0636)
            "\u0632\u0631\u0648\u0631", "\u0636\u0631\u0648\u0631",   // 1 letter substitution (\u0632->\u0636)
            "\u0645\u06be\u0631\u0628\u0627\u0646\u06cc", "\u0645\u06c1\u0631\u0628\u0627\u0646\u06cc",
            "\u0635\u062d\u06cc\u0639", "\u0635\u062d\u06cc\u062d",
            "\u06a9\u06cc\u0648\u0646\u06a9\u06d2", "\u06a9\u06cc\u0648\u0646\u06a9\u06c1",
            "\u062d\u0627\u0644\u0627\u0646\u06a9\u06d2", "\u062d\u0627\u0644\u0627\u0646\u06a9\u06c1"
        };
        // Keys are folded with foldUncached so lookups with fold(token) match. The value stays as
        // written, so corrections keep their exact letters.
        for (int i = 0; i < urPairs.length; i += 2) {
            COMMON_UR_TYPOS.put(foldUncached(urPairs[i]), urPairs[i + 1]);
        }
    }

    /** English words where a confident correction would often be wrong. */
    private static final Set<String> EN_NOT_SURE = new HashSet<>(
        Arrays.asList("cant", "wont")
    );

    // Dictionary typo->correction layer, appended after the entries above.
    // put-if-absent makes earlier entries win on any key overlap.
    static {
        // Keys are looked up with fold(token), which lowercases, so a key with a capital letter
        // here could never be found.
        String[] enSpellPairs = {
            "absense","absence","accomodate","accommodate","accomodation","accommodation",
            "acheive","achieve","acheived","achieved","achievment","achievement",
            "acknowlege","acknowledge","acquaintence","acquaintance","agressive","aggressive",
            "aggresive","aggressive","aparent","apparent","apparantly","apparently",
            "appearence","appearance","arguement","argument","assasinate","assassinate",
            "athiest","atheist","basicly","basically","beautifull","beautiful",
            "belive","believe","beleived","believed","buisness","business",
            "bussiness","business","catagory","category","cemetary","cemetery",
            "changable","changeable","collegue","colleague","commited","committed",
            "comitted","committed","comittee","committee","committe","committee",
            "concious","conscious","congradulations","congratulations","conveniant","convenient",
            "definate","definite","definatly","definitely","definitley","definitely",
            "desparate","desperate","dissapoint","disappoint","dissapointed","disappointed",
            "disapear","disappear","dissapear","disappear","embarass","embarrass",
            "embarassed","embarrassed","embarassing","embarrassing","equiptment","equipment",
            "excercise","exercise","existance","existence","experiance","experience",
            "familar","familiar","finaly","finally","foriegn","foreign",
            "gaurd","guard","garantee","guarantee","guarentee","guarantee",
            "grammer","grammar","harrass","harass","hieght","height",
            "heigth","height","immediatly","immediately","imediately","immediately",
            "independant","independent","intresting","interesting","intersting","interesting",
            "interupt","interrupt","lenght","length","liason","liaison",
            "libary","library","lisence","license","maintainance","maintenance",
            "millenium","millennium","minature","miniature","mischevious","mischievous",
            "neccesary","necessary","necesary","necessary","neice","niece",
            "ocasion","occasion","occassion","occasion","occurance","occurrence",
            "occuring","occurring","oppurtunity","opportunity","oportunity","opportunity",
            "parliment","parliament","persistant","persistent","posession","possession",
            "possesion","possession","prefered","preferred","presance","presence",
            "privelege","privilege","probaly","probably","professer","professor",
            "pronounciation","pronunciation","publically","publicly","questionaire","questionnaire",
            "recomend","recommend","reccomend","recommend","relevent","relevant",
            "religous","religious","remeber","remember","resistence","resistance",
            "responsability","responsibility","restaraunt","restaurant","resturant","restaurant",
            "rythm","rhythm","scedule","schedule","shedule","schedule",
            "sentance","sentence","similiar","similar","sincerly","sincerely",
            "speach","speech","strenght","strength","succesfully","successfully",
            "suprise","surprise","surprize","surprise","suprised","surprised",
            "tendancy","tendency","threshhold","threshold","truely","truly",
            "unforseen","unforeseen","unfortunatly","unfortunately","usefull","useful",
            "vaccum","vacuum","vegtable","vegetable","vehical","vehicle",
            "visable","visible","writting","writing","writen","written",
            "yesturday","yesterday","becomming","becoming","begginning","beginning",
            "beggining","beginning","runing","running","geting","getting",
            "stoped","stopped","tryed","tried","ofcourse","of course",
            "infact","in fact","aswell","as well","eachother","each other",
            "alittle","a little","atleast","at least","alrady","already",
            "allready","already","recieving","receiving","freinds","friends",
            "hapen","happen","diferent","different","elligible","eligible",
            "sucess","success","succes","success","sucessful","successful",
            "wouldve","would've","couldve","could've","shouldve","should've",
            "theyre","they're","theyve","they've","weve","we've",
            "youve","you've","youll","you'll","theyll","they'll",
            "hasnt","hasn't","havent","haven't","hadnt","hadn't",
            "arent","aren't","werent","weren't","theres","there's",
            "wheres","where's","heres","here's","reciving","receiving",
            "recieves","receives","beleive","believe","beleives","believes",
            "calender","calendar","wierdo","weirdo","accross","across",
            "agressively","aggressively","alchohol","alcohol","apparant","apparent",
            "assistent","assistant","bizzare","bizarre","brillant","brilliant",
            "cieling","ceiling","compatability","compatibility","completly","completely",
            "concensus","consensus","critisism","criticism","decison","decision",
            "disatisfied","dissatisfied","ecstacy","ecstasy","enterance","entrance",
            "entrepeneur","entrepreneur","exagerate","exaggerate","facinating","fascinating",
            "febuary","february","flourescent","fluorescent","gratefull","grateful",
            "greatful","grateful","happyness","happiness","humerous","humorous",
            "hygeine","hygiene","ignorence","ignorance","incidently","incidentally",
            "indispensible","indispensable","intellegent","intelligent","jewlery","jewelry",
            "knowlegable","knowledgeable","labratory","laboratory","largly","largely",
            "lazyness","laziness","mathmatics","mathematics","medcine","medicine",
            "medeval","medieval","mysterous","mysterious","naturaly","naturally",
            "nieghbor","neighbor","noticably","noticeably","ocurred","occurred",
            "ocurrence","occurrence","offical","official","paralell","parallel",
            "pasttime","pastime","peculier","peculiar","percieve","perceive",
            "perseverence","perseverance","personel","personnel","playwrite","playwright",
            "politican","politician","potatos","potatoes","practicly","practically",
            "presense","presence","proffesional","professional","promiss","promise",
            "propably","probably","quantaty","quantity","reccommend","recommend",
            "refrence","reference","religon","religion","repitition","repetition",
            "resemblence","resemblance","sandwhich","sandwich","seige","siege",
            "sieze","seize","sence","sense","shcool","school",
            "skillfull","skillful","sophmore","sophomore","souvenier","souvenir",
            "spagetti","spaghetti","stategy","strategy","straigth","straight",
            "stubborness","stubbornness","substancial","substantial","sucessor","successor",
            "sufficent","sufficient","suposed","supposed","supposably","supposedly",
            "temperture","temperature","temprature","temperature","tounament","tournament",
            "tradgedy","tragedy","transfered","transferred","tyrany","tyranny",
            "unecessary","unnecessary","unnecesary","unnecessary","valueable","valuable",
            "varient","variant","volonteer","volunteer","wensday","wednesday",
            "wendesday","wednesday","wellcome","welcome","wilfull","willful",
            "withold","withhold"
        };
        // containsKey before put keeps the entries from the first static block and earlier pairs
        // in this array when a typo repeats; "calender" and "beleive" appear in both.
        for (int i = 0; i < enSpellPairs.length; i += 2) {
            if (!COMMON_EN_TYPOS.containsKey(enSpellPairs[i])) COMMON_EN_TYPOS.put(enSpellPairs[i], enSpellPairs[i+1]);
        }
        // Entries from EnglishTypos.all() are added last and only for typos not yet present, so
        // every pair written in this file wins a conflict.
        for (Map.Entry<String,String> e : EnglishTypos.all().entrySet()) {
            if (!COMMON_EN_TYPOS.containsKey(e.getKey())) COMMON_EN_TYPOS.put(e.getKey(), e.getValue());
        }
    }

    static {
        // Spanish typos: {written (missing accent), correct (accented)}. Only the lookup
        // key is folded; the value keeps its accent.
        String[] esPairs = {
            "tambien", "también", "ademas", "además", "despues", "después",
            "aqui", "aquí", "alli", "allí", "ahi", "ahí", "asi", "así",
            "adios", "adiós", "quizas", "quizás", "ultimamente", "últimamente",
            "facil", "fácil", "dificil", "difícil", "rapido", "rápido",
            "util", "útil", "inutil", "inútil", "movil", "móvil", "pelicula", "película",
            "espanol", "español", "manana", "mañana", "senor", "señor",
            "senora", "señora", "companero", "compañero", "cumpleanos", "cumpleaños",
            "pequeno", "pequeño", "diseno", "diseño", "dueno", "dueño",
            "extrano", "extraño", "pequena", "pequeña", "espana", "españa",
            "informacion", "información", "atencion", "atención", "educacion", "educación",
            "situacion", "situación", "relacion", "relación", "organizacion", "organización",
            "comunicacion", "comunicación", "cancion", "canción", "corazon", "corazón",
            "razon", "razón", "conversacion", "conversación", "direccion", "dirección",
            "habitacion", "habitación", "reunion", "reunión", "aplicacion", "aplicación",
            "funcion", "función", "nacion", "nación", "estacion", "estación",
            "invitacion", "invitación", "pasion", "pasión", "presion", "presión",
            "excepcion", "excepción", "operacion", "operación", "produccion", "producción",
            "construccion", "construcción", "solucion", "solución", "tradicion", "tradición",
            "jamas", "jamás", "ojala", "ojalá", "porfavor", "por favor", "aveces", "a veces",
            "apesar", "a pesar", "osea", "o sea", "atravez", "a través", "haiga", "haya",
            "bamos", "vamos", "estubo", "estuvo", "estubieron", "estuvieron",
            "exelente", "excelente", "perdon", "perdón", "compania", "compañía",
            "tecnologia", "tecnología", "psicologia", "psicología", "biologia", "biología",
            "energia", "energía", "economia", "economía", "alegria", "alegría",
            "categoria", "categoría", "ingenieria", "ingeniería", "filosofia", "filosofía",
            "geografia", "geografía", "fotografia", "fotografía", "biografia", "biografía",
            "telefono", "teléfono", "numeros", "números", "todavia", "todavía",
            // high-frequency accent-heavy single words
            "dia", "día", "sabado", "sábado", "miercoles", "miércoles",
            "electrico", "eléctrico", "musico", "músico", "basico", "básico",
            "clasico", "clásico", "historico", "histórico", "politico", "político",
            "economico", "económico", "tipico", "típico", "unico", "único"
        };
        // Spanish keys are folded (lowercased) for lookup, and the accented value is stored as
        // given.
        for (int i = 0; i < esPairs.length; i += 2) {
            // Example: "Informacion" folds to "informacion" at lookup time, finds "información",
            // and matchCase then gives "Información".
            COMMON_ES_TYPOS.put(foldUncached(esPairs[i]), esPairs[i + 1]);
        }
        // French typos: {written (unaccented / wrong spelling), correct (with accent / fix)}
        String[] frPairs = {
            "tres", "très", "deja", "déjà", "apres", "après", "etre", "être",
            "etait", "était", "etaient", "étaient", "ete", "été",
            "ecole", "école", "eleve", "élève", "equipe", "équipe",
            "etude", "étude", "etudes", "études", "etat", "état",
            "etranger", "étranger", "elle-meme", "elle-même", "lui-meme", "lui-même",
            "aujourdhui", "aujourd'hui", "aujourd'hui", "aujourd'hui", "quelquun", "quelqu'un",
            "jusquau", "jusqu'au", "pourqoui", "pourquoi", "pourquio", "pourquoi",
            "bonjoure", "bonjour", "bonjuor", "bonjour", "merci beaucoup", "merci beaucoup",
            "beacoup", "beaucoup", "beaucou", "beaucoup", "baucoup", "beaucoup",
            "vraiement", "vraiment", "vraimant", "vraiment",
            "evidement", "évidemment", "evidemment", "évidemment",
            "completement", "complètement",
            "probleme", "problème", "problemes", "problèmes",
            "systeme", "système", "theatre", "théâtre", "arret", "arrêt",
            "fenetre", "fenêtre", "tete", "tête", "fete", "fête",
            "foret", "forêt", "interet", "intérêt", "hopital", "hôpital",
            "role", "rôle", "plutot", "plutôt", "bientot", "bientôt",
            "ca va", "ça va", "francais", "français", "francaise", "française",
            "garcon", "garçon", "lecon", "leçon", "facon", "façon",
            "recu", "reçu", "decu", "déçu", "ca", "ça", "voila", "voilà",
            "colere", "colère",
            "mere", "mère", "pere", "père", "frere", "frère",
            "soeur", "sœur", "coeur", "cœur", "oeuvre", "œuvre", "oeil", "œil",
            "soeurs", "sœurs", "coeurs", "cœurs", "oeuvres", "œuvres",
            "oeuf", "œuf", "oeufs", "œufs", "voeu", "vœu", "voeux", "vœux",
            "noeud", "nœud", "boeuf", "bœuf", "cest", "c'est", "jai", "j'ai",
            "quil", "qu'il", "daccord", "d'accord", "cetait", "c'était",
            "jetais", "j'étais", "jaime", "j'aime", "sil", "s'il",
            "nest", "n'est", "jusqua", "jusqu'à",
            "developpement", "développement", "dévelopement", "développement",
            "developper", "développer",
            "telephone", "téléphone", "numero", "numéro", "societe", "société",
            "securite", "sécurité", "qualite", "qualité",
            "realite", "réalité", "liberte", "liberté", "verite", "vérité",
            "identite", "identité", "activite", "activité",
            "universite", "université", "difficulte", "difficulté",
            "possibilite", "possibilité", "generalement", "généralement",
            "reponse", "réponse", "repondre", "répondre",
            "message recu", "message reçu", "desole", "désolé", "desolee", "désolée",
            "mauvaie", "mauvaise", "diférent", "différent", "diferent", "différent",
            "different", "différent", "interessant", "intéressant", "interessante", "intéressante",
            "enchante", "enchanté", "ecouter", "écouter", "ecrire", "écrire",
            "ecrit", "écrit", "eviter", "éviter", "presenter", "présenter",
            "preferer", "préférer", "prefere", "préféré",
            "premiere", "première", "derniere", "dernière", "entiere", "entière",
            "maniere", "manière", "matiere", "matière", "lumiere", "lumière",
            "riviere", "rivière", "frontiere", "frontière",
            "grace", "grâce", "ame", "âme", "gout", "goût",
            "diner", "dîner", "ile", "île", "maitre", "maître",
            "connaitre", "connaître", "paraitre", "paraître",
            "naitre", "naître", "reussir", "réussir", "reussi", "réussi",
            "reveil", "réveil", "reunion", "réunion",
            "region", "région", "decision", "décision", "decider", "décider",
            "demain matin", "demain matin", "mecontent", "mécontent",
            "medecin", "médecin", "medicament", "médicament",
            "memoire", "mémoire", "menage", "ménage",
            "cinema", "cinéma", "bebe", "bébé", "cafe", "café",
            "ecran", "écran", "energie", "énergie",
            "annee", "année", "annees", "années", "journee", "journée",
            "soiree", "soirée", "idee", "idée", "idees", "idées",
            "arrivee", "arrivée", "entree", "entrée",
            "denree", "denrée", "armee", "armée", "musee", "musée",
            "lycee", "lycée"
        };
        // Entries whose typo equals the correction, such as the aujourd'hui pair, are skipped. So
        // is every key with a space, such as "ca va" or "message recu", because findAutoCorrection
        // only sees single tokens.
        for (int i = 0; i < frPairs.length; i += 2) {
            // Fold the storage key only; keep the accented corrected word as the value.
            // Identical pairs and multi-word keys are skipped.
            if (!frPairs[i].equals(frPairs[i + 1]) && frPairs[i].indexOf(' ') < 0) {
                COMMON_FR_TYPOS.put(foldUncached(frPairs[i]), frPairs[i + 1]);
            }
        }
        // Hindi typos: {written (wrong/alt spelling), correct}
        String[] hiPairs = {
            "कृप्या", "कृपया", "परिक्षा", "परीक्षा", "बिमार", "बीमार",
            "उज्जवल", "उज्ज्वल", "अत्याधिक", "अत्यधिक", "आर्शीवाद", "आशीर्वाद",
            "आशिर्वाद", "आशीर्वाद", "श्रीमति", "श्रीमती", "पूर्ती", "पूर्ति",
            "निरिक्षण", "निरीक्षण", "प्रतिक्षा", "प्रतीक्षा",
            "सुचना", "सूचना", "शुभकामनाए", "शुभकामनाएँ",
            "धन्यवाद्", "धन्यवाद", "ब्रम्हा", "ब्रह्मा", "अतिथी", "अतिथि",
            "प्रार्थाना", "प्रार्थना", "कार्यकृम", "कार्यक्रम"
        };
        // Hindi keys are folded too; fold only lowercases and drops Arabic marks, so Devanagari
        // keys pass through unchanged apart from that.
        for (int i = 0; i < hiPairs.length; i += 2) {
            COMMON_HI_TYPOS.put(foldUncached(hiPairs[i]), hiPairs[i + 1]);
        }
        // Arabic typos: folded typed form -> corrected value as written.
        String[] arPairs = {
            // extra alef after the first letter
            "\u0644\u0627\u0643\u0646", "\u0644\u0643\u0646",
            "\u0647\u0627\u0630\u0627", "\u0647\u0630\u0627",
            "\u0647\u0627\u0630\u0647", "\u0647\u0630\u0647",
            "\u0630\u0627\u0644\u0643", "\u0630\u0644\u0643",
            "\u0643\u0630\u0627\u0644\u0643", "\u0643\u0630\u0644\u0643",
            "\u0627\u0648\u0644\u0627\u0626\u0643", "\u0623\u0648\u0644\u0626\u0643",
            "\u0627\u0648\u0644\u0627\u0621\u0643", "\u0623\u0648\u0644\u0626\u0643",
            // doubled lam
            "\u0627\u0644\u0644\u0630\u064a", "\u0627\u0644\u0630\u064a",
            "\u0627\u0644\u0644\u062a\u064a", "\u0627\u0644\u062a\u064a",
            // phrases written as one word
            "\u0645\u0627\u0634\u0627\u0621\u0627\u0644\u0644\u0647", "\u0645\u0627 \u0634\u0627\u0621 \u0627\u0644\u0644\u0647",
            "\u0627\u0646\u0634\u0627\u0621\u0627\u0644\u0644\u0647", "\u0625\u0646 \u0634\u0627\u0621 \u0627\u0644\u0644\u0647",
            // missing waw after hamza
            "\u0645\u0633\u0624\u0644", "\u0645\u0633\u0624\u0648\u0644",
            "\u0627\u0644\u0645\u0633\u0624\u0644", "\u0627\u0644\u0645\u0633\u0624\u0648\u0644",
            // teh marbuta for heh
            "\u0627\u0644\u0644\u0629", "\u0627\u0644\u0644\u0647",
            // extra alef, with suffixes and prefixes
            "\u0644\u0627\u0643\u0646\u0647", "\u0644\u0643\u0646\u0647",
            "\u0644\u0627\u0643\u0646\u0647\u0627", "\u0644\u0643\u0646\u0647\u0627",
            "\u0647\u0627\u0643\u0630\u0627", "\u0647\u0643\u0630\u0627",
            "\u0647\u0627\u0630\u064a\u0646", "\u0647\u0630\u064a\u0646",
            "\u0644\u0627\u0643\u0646\u064a", "\u0644\u0643\u0646\u064a",
            "\u0644\u0627\u0643\u0646\u0646\u064a", "\u0644\u0643\u0646\u0646\u064a",
            "\u0647\u0627\u0630\u0627\u0646", "\u0647\u0630\u0627\u0646",
            "\u0644\u0630\u0627\u0644\u0643", "\u0644\u0630\u0644\u0643",
            "\u0628\u0630\u0627\u0644\u0643", "\u0628\u0630\u0644\u0643",
            "\u0648\u0630\u0627\u0644\u0643", "\u0648\u0630\u0644\u0643"
        };
        // Arabic keys go through foldUncached, which drops harakat and unifies hamza alef forms,
        // so typed variants of the same letters reach one entry.
        for (int i = 0; i < arPairs.length; i += 2) {
            COMMON_AR_TYPOS.put(foldUncached(arPairs[i]), arPairs[i + 1]);
        }
    }

    /**
     * Decides whether a normalized token may enter the learned tables. An e-mail address passes at
     * once (looksLikeEmail allows up to 64 chars). Otherwise it needs 2 to 24 chars and no digit
     * or code-like symbol: "abc_def", "x" and "a1" are all refused.
     */
    private static boolean isLearnable(String w) {
        if (w == null) return false;
        if (looksLikeEmail(w)) return true;
        int len = w.length();
        if (len < 2 || len > 24) return false;
        for (int i = 0; i < len; i++) {
            char c = w.charAt(i);
            if (Character.isDigit(c)) return false;
            if (c == '@' || c == '/' || c == '\\' || c == ':' || c == '_' ||
                    c == '#' || c == '=' || c == '+' || c == '*') return false;
            if (c >= '\u0660' && c <= '\u0669') return false;
        }
        return true;
    }

    /**
     * Returns the stored spelling this word should count under: the exact key if present,
     * otherwise the first key in its fold bucket. Example: with "hello" learned, "Hello" returns
     * "hello", so both add to one count.
     */
    private String findExistingKey(String word) {
        if (learnedWords.containsKey(word)) return word;
        String folded = fold(word);
        List<String> keys = learnedByFold.get(folded);
        if (keys != null && !keys.isEmpty()) return keys.get(0);
        return null;
    }

    /**
     * Uses foldUncached so the one-time build of large base indexes does not fill FOLD_CACHE. The
     * target is cleared first, so calling it again rebuilds rather than appends.
     */
    private void buildFoldIndex(Map<String, Integer> source, TreeMap<String, List<String>> target) {
        target.clear();
        for (String key : source.keySet()) {
            String folded = foldUncached(key);
            List<String> list = target.get(folded);
            if (list == null) {
                list = new ArrayList<>(2);
                target.put(folded, list);
            }
            list.add(key);
        }
    }

    /**
     * Rebuilds the learned fold index from learnedWords after any bulk change. Bucket order
     * follows HashMap iteration, so which spelling findExistingKey returns for a shared fold is
     * not fixed after a rebuild.
     */
    private void rebuildLearnedIndex() {
        learnedByFold.clear();
        for (String key : learnedWords.keySet()) {
            String folded = fold(key);
            List<String> list = learnedByFold.get(folded);
            if (list == null) {
                list = new ArrayList<>(1);
                learnedByFold.put(folded, list);
            }
            list.add(key);
        }
    }

    private void initBaseDictionaries() {
        // Arabic unigrams
        addArWord("السلام", 120);
        addArWord("عليكم", 115);
        addArWord("ورحمة", 100);
        addArWord("الله", 150);
        addArWord("وبركاته", 95);
        addArWord("بسم", 110);
        addArWord("الرحمن", 105);
        addArWord("الرحيم", 105);
        addArWord("الحمد", 100);
        addArWord("لله", 100);
        addArWord("مرحبا", 90);
        addArWord("أهلا", 88);
        addArWord("وسهلا", 85);
        addArWord("صباح", 95);
        addArWord("الخير", 98);
        addArWord("النور", 90);
        addArWord("مساء", 92);
        addArWord("الورد", 80);
        addArWord("كيف", 95);
        addArWord("حالك", 90);
        addArWord("الأحوال", 80);
        addArWord("أخبارك", 88);
        addArWord("إن", 110);
        addArWord("ان", 105);
        addArWord("شاء", 105);
        addArWord("ما", 95);
        addArWord("تبارك", 85);
        addArWord("جزاك", 88);
        addArWord("خيرا", 85);
        addArWord("شكرا", 95);
        addArWord("لك", 90);
        addArWord("جزيلا", 85);
        addArWord("يعطيك", 92);
        addArWord("العافية", 92);
        addArWord("ابغا", 90);
        addArWord("كيبورد", 85);
        addArWord("بلاك", 80);
        addArWord("بيري", 80);
        addArWord("اليوم", 88);
        addArWord("غدا", 82);
        addArWord("أنا", 95);
        addArWord("أنت", 85);
        addArWord("نحن", 80);
        addArWord("هذا", 92);
        addArWord("هذه", 88);
        addArWord("الذي", 82);
        addArWord("في", 110);
        addArWord("من", 110);
        addArWord("على", 105);
        addArWord("إلى", 100);
        addArWord("عن", 85);
        addArWord("مع", 90);
        addArWord("كل", 88);
        addArWord("عام", 85);
        addArWord("وأنتم", 84);
        addArWord("بخير", 90);
        addArWord("تمام", 88);
        addArWord("طيب", 85);
        addArWord("حياك", 86);
        addArWord("بشرني", 78);
        addArWord("عنك", 82);
        addArWord("الآن", 84);
        addArWord("بعد", 82);
        addArWord("ممتاز", 84);
        addArWord("رائع", 80);
        addArWord("جدا", 85);
        addArWord("اللهم", 92);
        addArWord("صل", 88);
        addArWord("وسلم", 88);
        addArWord("محمد", 95);

        // Arabic Bigrams
        addArBigram("السلام", "عليكم", 95);
        addArBigram("السلام", "الداخلي", 25);
        addArBigram("السلام", "في", 15);
        addArBigram("عليكم", "ورحمة", 90);
        addArBigram("عليكم", "جميعا", 45);
        addArBigram("عليكم", "كيف", 35);
        addArBigram("ورحمة", "الله", 98);
        addArBigram("ورحمة", "ربك", 25);
        addArBigram("ورحمة", "واسعة", 15);
        addArBigram("الله", "وبركاته", 85);
        addArBigram("الله", "يعطيك", 70);
        addArBigram("الله", "يجزاك", 65);
        addArBigram("بسم", "الله", 98);
        addArBigram("بسم", "ربك", 20);
        addArBigram("الرحمن", "الرحيم", 98);
        addArBigram("الرحمن", "على", 20);
        addArBigram("الحمد", "لله", 98);
        addArBigram("الحمد", "رب", 35);
        addArBigram("لله", "رب", 85);
        addArBigram("لله", "على", 60);
        addArBigram("لله", "دائما", 45);
        addArBigram("صباح", "الخير", 95);
        addArBigram("صباح", "النور", 80);
        addArBigram("صباح", "الورد", 70);
        addArBigram("مساء", "الخير", 95);
        addArBigram("مساء", "النور", 80);
        addArBigram("مساء", "الورد", 65);
        addArBigram("كيف", "حالك", 95);
        addArBigram("كيف", "أخبارك", 80);
        addArBigram("كيف", "الأمور", 65);
        addArBigram("حالك", "اليوم", 75);
        addArBigram("حالك", "يا", 65);
        addArBigram("حالك", "إن", 50);
        addArBigram("ان", "شاء", 95);
        addArBigram("ان", "كان", 45);
        addArBigram("ان", "الله", 40);
        addArBigram("إن", "شاء", 95);
        addArBigram("إن", "كان", 45);
        addArBigram("إن", "الله", 40);
        addArBigram("شاء", "الله", 99);
        addArBigram("شاء", "ربك", 30);
        addArBigram("شاء", "القدر", 20);
        addArBigram("ما", "شاء", 92);
        addArBigram("ما", "هو", 45);
        addArBigram("ما", "رأيك", 40);
        addArBigram("جزاك", "الله", 96);
        addArBigram("جزاك", "ربي", 45);
        addArBigram("جزاك", "خيرا", 40);
        addArBigram("يعطيك", "العافية", 96);
        addArBigram("يعطيك", "ألف", 60);
        addArBigram("يعطيك", "الصحة", 55);
        addArBigram("شكرا", "لك", 92);
        addArBigram("شكرا", "جزيلا", 85);
        addArBigram("شكرا", "على", 70);
        addArBigram("حياك", "الله", 95);
        addArBigram("حياك", "يا", 65);
        addArBigram("حياك", "في", 40);
        addArBigram("كل", "عام", 90);
        addArBigram("كل", "شيء", 65);
        addArBigram("كل", "يوم", 55);
        addArBigram("عام", "وأنتم", 90);
        addArBigram("عام", "وأنت", 85);
        addArBigram("عام", "جديد", 40);
        addArBigram("وأنتم", "بخير", 95);
        addArBigram("وأنتم", "بصحة", 60);
        addArBigram("اللهم", "صل", 92);
        addArBigram("اللهم", "آمين", 75);
        addArBigram("اللهم", "لك", 60);
        addArBigram("صل", "وسلم", 92);
        addArBigram("صل", "على", 80);

        // English Unigrams
        addEnWord("The", 120);
        addEnWord("I", 115);
        addEnWord("On", 95);
        addEnWord("Hello", 90);
        addEnWord("How", 88);
        addEnWord("are", 85);
        addEnWord("you", 95);
        addEnWord("good", 85);
        addEnWord("morning", 82);
        addEnWord("thank", 90);
        addEnWord("thanks", 85);
        addEnWord("please", 85);
        addEnWord("keyboard", 80);
        addEnWord("BlackBerry", 85);
        addEnWord("to", 100);
        addEnWord("the", 110);
        addEnWord("and", 105);
        addEnWord("for", 95);
        addEnWord("with", 88);
        addEnWord("this", 90);
        addEnWord("that", 85);

        // English Bigrams
        addEnBigram("the", "best", 70);
        addEnBigram("the", "next", 65);
        addEnBigram("the", "same", 60);
        addEnBigram("i", "am", 85);
        addEnBigram("i", "want", 80);
        addEnBigram("i", "have", 75);
        addEnBigram("on", "the", 85);
        addEnBigram("on", "my", 70);
        addEnBigram("on", "time", 60);
        addEnBigram("how", "are", 92);
        addEnBigram("how", "is", 75);
        addEnBigram("how", "about", 60);
        addEnBigram("are", "you", 95);
        addEnBigram("are", "we", 60);
        addEnBigram("are", "they", 55);
        addEnBigram("thank", "you", 98);
        addEnBigram("thank", "god", 60);

        // Hindi Unigrams
        addHiWord("नमस्ते", 110);
        addHiWord("धन्यवाद", 105);
        addHiWord("शुक्रिया", 90);
        addHiWord("कृपया", 95);
        addHiWord("आप", 100);
        addHiWord("मैं", 100);
        addHiWord("हम", 90);
        addHiWord("कैसे", 95);
        addHiWord("हैं", 100);
        addHiWord("हूँ", 95);
        addHiWord("ठीक", 95);
        addHiWord("शुभ", 90);
        addHiWord("सुप्रभात", 90);
        addHiWord("शुभकामनाएँ", 88);

        // Hindi Bigrams
        addHiBigram("नमस्ते", "दोस्त", 60);
        addHiBigram("आप", "कैसे", 95);
        addHiBigram("कैसे", "हैं", 95);
        addHiBigram("कैसे", "हो", 90);
        addHiBigram("आप", "कहाँ", 70);
        addHiBigram("मैं", "ठीक", 85);
        addHiBigram("ठीक", "हूँ", 95);
        addHiBigram("ठीक", "है", 90);
        addHiBigram("शुभ", "रात्रि", 85);
        addHiBigram("शुभ", "प्रभात", 85);
        addHiBigram("शुभ", "दिन", 80);
        addHiBigram("शुभ", "संध्या", 70);
        addHiBigram("बहुत", "बहुत", 60);
        addHiBigram("बहुत", "धन्यवाद", 90);
        addHiBigram("बहुत", "अच्छा", 85);
        addHiBigram("क्या", "हाल", 85);
        addHiBigram("क्या", "आप", 70);
        addHiBigram("क्या", "हुआ", 70);
        addHiBigram("आपका", "नाम", 85);
        addHiBigram("मेरा", "नाम", 90);
        addHiBigram("मुझे", "पता", 80);
        addHiBigram("मुझे", "नहीं", 75);
        addHiBigram("जन्मदिन", "की", 90);
        addHiBigram("की", "हार्दिक", 60);
        addHiBigram("हार्दिक", "शुभकामनाएँ", 95);
        addHiBigram("हार्दिक", "बधाई", 90);

        // Urdu bigrams come from the UR_BIGRAMS array
        addUrBigrams();
    }

    // UR_BIGRAMS is a flat list of (first word, next word, score) triples.
    private void addUrBigrams() {
        // The i + 2 < length guard ignores a trailing incomplete triple instead of reading past
        // the array.
        for (int i = 0; i + 2 < UR_BIGRAMS.length; i += 3) {
            // Only the first word is folded, matching how getThreeSuggestions looks up
            // fold(previous word).
            String word1 = fold(UR_BIGRAMS[i]);
            String word2 = UR_BIGRAMS[i + 1];
            // Throws NumberFormatException, out of the constructor, for a non-numeric score entry.
            int weight = Integer.parseInt(UR_BIGRAMS[i + 2]);
            Map<String, Integer> w1_map = baseUrBigrams.get(word1);
            if (w1_map == null) {
                w1_map = new HashMap<>();
                baseUrBigrams.put(word1, w1_map);
            }
            // A repeated pair replaces the earlier score, so the last occurrence in UR_BIGRAMS
            // wins.
            w1_map.put(word2, weight);
        }
    }

    private void addHiWord(String word, int frequency) {
        baseHiWords.put(word, frequency);
    }

    private void addHiBigram(String word1, String word2, int score) {
        String w1 = fold(word1);
        Map<String, Integer> w1_map = baseHiBigrams.get(w1);
        if (w1_map == null) {
            w1_map = new HashMap<>();
            baseHiBigrams.put(w1, w1_map);
        }
        w1_map.put(word2, score);
    }

    private void addArWord(String w, int f) { baseArWords.put(w, f); }
    private void addEnWord(String w, int f) { baseEnWords.put(w, f); }
    /**
     * Folds the first word so it matches fold(previous) at lookup; creates the inner map on first
     * use.
     */
    private void addArBigram(String p, String nxt, int f) {
        String pk = fold(p);
        Map<String, Integer> m = baseArBigrams.get(pk);
        if (m == null) { m = new HashMap<>(); baseArBigrams.put(pk, m); }
        m.put(nxt, f);
    }
    private void addEnBigram(String p, String nxt, int f) {
        String pk = fold(p);
        Map<String, Integer> m = baseEnBigrams.get(pk);
        if (m == null) { m = new HashMap<>(); baseEnBigrams.put(pk, m); }
        m.put(nxt, f);
    }

    /*
     * Normalizes a word for storage and lookup.
     *
     * A token with an '@' after its first character keeps its inner dots and
     * only loses punctuation from its outer edges; everything else loses all
     * listed punctuation.
     */
    private String normalize(String word) {
        // Null becomes "", which callers treat as "no word"; isLearnable rejects it for being
        // shorter than 2 chars.
        if (word == null) return "";
        String t = word.trim();
        // indexOf > 0 means an '@' after the first char. A leading '@' (a mention) takes the
        // all-punctuation path instead.
        if (t.indexOf('@') > 0) return EMAIL_EDGE_PUNCT.matcher(t).replaceAll("");
        return ALL_PUNCT.matcher(t).replaceAll("");
    }

    static boolean looksLikeEmail(String token) {
        if (token == null || token.length() > 64) return false;
        int at = token.indexOf('@');
        if (at < 1) return false;
        if (!token.matches("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$")) return false;
        String localPart = token.substring(0, at);
        String domain = token.substring(at + 1).toLowerCase(Locale.ROOT);
        // The regex allows dots anywhere in the local part, so leading, trailing and doubled dots
        // are refused separately.
        if (localPart.startsWith(".") || localPart.endsWith(".") || localPart.contains("..")) return false;
        if (domain.startsWith(".") || domain.startsWith("-") || domain.contains("..")
                || domain.contains(".-") || domain.contains("-.")) return false;
        // A domain on the typo list is refused, so a misspelled address is neither learned nor
        // treated as an address.
        if (TYPO_DOMAINS.contains(domain)) return false;
        String tld = domain.substring(domain.lastIndexOf('.') + 1);
        return tld.length() == 2 || COMMON_TLDS.contains(tld);
    }

    /**
     * Re-reads the persisted tables from storage. Does nothing until the engine
     * is ready.
     */
    public synchronized void reloadFromStorage() {
        // Before the constructor finishes there is nothing loaded to replace, so the call is
        // ignored.
        if (!ready) return;
        loadFromPrefs();
        dirty = false;
    }

    /**
     * Convenience form with no second previous word, so no trigram is learned.
     */
    public void learnWordAndTransition(String currentWord, String previousWord, boolean isArabic) {
        learnWordAndTransition(currentWord, previousWord, "", isArabic);
    }

    /**
     * Adds one use of the current word, of the previous-to-current transition, and, given a second
     * previous word, of the trigram. It then prunes the tables and schedules a save.
     */
    public synchronized void learnWordAndTransition(
            String currentWord,
            String previousWord,
            String secondPreviousWord,
            boolean isArabic) {
        // Learning stops when switched off here or in the keyboard settings, and while incognito
        // mode is on.
        if (!ready || !learningAllowed || !keyboardPrefs.isAutoLearnEnabled()
                || keyboardPrefs.isIncognitoMode()) return;

        String clean = normalize(currentWord);
        if (!isLearnable(clean)) return;

        // Scripts must never mix in the learned data; this is the single entry
        // point where every word is learned, so the check lives here.
        if (!scriptOk(clean, isArabic)) return;
        // On the Arabic layout, words with Urdu-only letters are refused, so Urdu text does not
        // enter the Arabic vocabulary.
        if (isArabic && hasUrduOnlyLetters(clean)) return;

        // Example: with "Hello" stored, typing "hello" gives finalKey "Hello", and its count goes
        // from n to n + 1 instead of creating a second entry.
        String existingEntry = findExistingKey(clean);
        String finalKey = (existingEntry != null) ? existingEntry : clean;
        boolean existedBefore = learnedWords.containsKey(finalKey);
        int freq = existedBefore ? learnedWords.get(finalKey) : 0;
        learnedWords.put(finalKey, freq + 1);
        // The tag is written before the fold index is updated; latinWordAllowed and arabicTagOk
        // read it when suggesting.
        tagLatinWord(finalKey, isArabic, existedBefore);
        // Only a brand-new spelling is added to learnedByFold. An existing one is already in its
        // bucket, and adding it again would duplicate it.
        if (existingEntry == null) {
            String fold = fold(finalKey);
            List<String> bucket = learnedByFold.get(fold);
            if (bucket == null) { bucket = new ArrayList<>(1); learnedByFold.put(fold, bucket); }
            bucket.add(finalKey);
        }

        String prev = normalize(previousWord);
        // The bigram step runs only when the previous token is itself learnable, so "" at sentence
        // start or a number adds no transition.
        if (isLearnable(prev)) {
            String prevFold = fold(prev);
            Map<String, Integer> innerMap = learnedBigrams.get(prevFold);
            if (innerMap == null) { innerMap = new HashMap<>(); learnedBigrams.put(prevFold, innerMap); }
            // Reuses any inner key whose fold equals this word's, keeping one spelling per folded
            // next word. The scan is linear in the inner map, which pruning holds to 32 entries.
            String existing = innerMap.keySet().stream()
                    .filter(k -> fold(k).equals(fold(clean))).findFirst().orElse(null);
            String bigKey = existing != null ? existing : finalKey;
            int bigFreq = innerMap.containsKey(bigKey) ? innerMap.get(bigKey) : 0;
            innerMap.put(bigKey, bigFreq + 1);
            // Once a map passes 32 entries, one lowest-count entry is dropped. This can be the
            // entry just added with count 1 when it ties the minimum and the hash order reaches it
            // first.
            pruneTransitions(innerMap);
            String prev2 = normalize(secondPreviousWord);
            if (isLearnable(prev2)) {
                // U+001F cannot come from typed words after normalization, so the two folded words
                // cannot run together into another pair's key.
                String trigramKey = fold(prev2) + "\u001F" + prevFold;
                Map<String, Integer> triInner = learnedTrigrams.get(trigramKey);
                if (triInner == null) {
                    // Eviction happens before a new outer key is inserted, so the table stays at
                    // 1500 keys or fewer.
                    if (learnedTrigrams.size() >= 1500) evictWeakestTrigram();
                    triInner = new HashMap<>();
                    learnedTrigrams.put(trigramKey, triInner);
                }
                String triExisting = triInner.keySet().stream()
                        .filter(k -> fold(k).equals(fold(clean))).findFirst().orElse(null);
                String triKey = triExisting != null ? triExisting : finalKey;
                int triFreq = triInner.containsKey(triKey) ? triInner.get(triKey) : 0;
                triInner.put(triKey, triFreq + 1);
                pruneTransitions(triInner);
            }
        }

        // Word pruning and the save come after all three tables change, so the scheduled snapshot
        // holds the complete update.
        pruneWords();
        scheduleSave();
    }

    /**
     * Removes the trigram context whose next-word counts sum lowest; on a tie the first one met in
     * HashMap order goes. Each call scans the whole table.
     */
    private void evictWeakestTrigram() {
        String weakestKey = null;
        int weakestTotal = Integer.MAX_VALUE;
        for (Map.Entry<String, Map<String, Integer>> entry : learnedTrigrams.entrySet()) {
            int total = 0;
            for (int c : entry.getValue().values()) total += c;
            if (total < weakestTotal) { weakestTotal = total; weakestKey = entry.getKey(); }
        }
        if (weakestKey != null) learnedTrigrams.remove(weakestKey);
    }

    /**
     * One removal per call is enough because each learning call adds at most one entry per inner
     * map.
     */
    private void pruneTransitions(Map<String, Integer> inner) {
        if (inner.size() <= 32) return;
        String weakest = null;
        int minFreq = Integer.MAX_VALUE;
        for (Map.Entry<String, Integer> e : inner.entrySet()) {
            if (e.getValue() < minFreq) { minFreq = e.getValue(); weakest = e.getKey(); }
        }
        if (weakest != null) inner.remove(weakest);
    }

    /**
     * Above 8000 words, keeps the 6000 most used and drops the rest. The cut is made in one step,
     * so pruning runs only after roughly 2000 new words. Tags of dropped words are discarded and
     * the fold index is rebuilt.
     */
    private void pruneWords() {
        if (learnedWords.size() <= 8000) return;
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(learnedWords.entrySet());
        Collections.sort(entries, (a, b) -> Integer.compare(b.getValue(), a.getValue()));
        Map<String, Integer> kept = new HashMap<>();
        for (int i = 0; i < 6000 && i < entries.size(); i++)
            kept.put(entries.get(i).getKey(), entries.get(i).getValue());
        learnedWords.clear(); learnedWords.putAll(kept);
        learnedWordLatinTag.keySet().retainAll(kept.keySet());
        rebuildLearnedIndex();
    }

    /**
     * True when any char is one of a fixed set of letters written in Urdu but not in Arabic; used
     * to keep Urdu text off the Arabic tables.
     */
    private static boolean hasUrduOnlyLetters(String w) {
        for (int i = 0; i < w.length(); i++) {
            if ("\u0679\u0688\u0691\u06ba\u06d2\u06be\u06c1\u06af\u0686\u067e\u06a9\u06cc\u0698".indexOf(w.charAt(i)) >= 0) return true;
        }
        return false;
    }

    /** Learns host / IME-sent text. Text with Urdu-only letters is learned only
     *  when the active layout is Urdu. */
    public synchronized void learnFullSentence(String fullSentence) {
        // Splits host text on whitespace, normalizes each token, drops tokens that become empty,
        // and learns each word with the one before it; no trigrams are learned on this path.
        if (fullSentence == null || !ready) return;
        boolean hasUrdu = hasUrduOnlyLetters(fullSentence);
        // Text with Urdu-only letters is ignored unless Urdu is the active Latin language.
        if (hasUrdu && !latinIsUrdu) return;
        String[] words = fullSentence.trim().split("\\s+");
        List<String> seq = new ArrayList<>();
        for (String w : words) {
            String clean = normalize(w);
            if (!clean.isEmpty()) seq.add(clean);
        }
        for (int i = 0; i < seq.size(); i++) {
            String prev = i > 0 ? seq.get(i - 1) : "";
            String word = seq.get(i);
            // A word counts as Arabic only when scriptOf returns SC_ARABIC and the sentence has no
            // Urdu-only letters.
            boolean arabic = scriptOf(word) == SC_ARABIC ? !hasUrdu : false;
            learnWordAndTransition(word, prev, arabic);
        }
    }

    /**
     * Train from curated corpus text. Temporarily activates the given language
     * while the sentence is learned.
     */
    public synchronized void learnTrainingSentence(String fullSentence, String langCode) {
        // Learns corpus text as if the given language were active, including trigrams, then
        // restores the caller's language even if learning throws.
        if (fullSentence == null || !ready || langCode == null) return;
        // setActiveLatinLanguage is called again on this same monitor; Java monitors are
        // reentrant, so the nested calls do not block.
        String previousLang = activeLangCode;
        setActiveLatinLanguage(langCode);
        boolean arabic = "ar".equals(langCode);
        String[] words = fullSentence.trim().split("\\s+");
        List<String> seq = new ArrayList<>();
        for (String w : words) {
            String clean = normalize(w);
            if (!clean.isEmpty()) seq.add(clean);
        }
        // Set only for the loop, so words the user already tagged keep their tags while the corpus
        // is learned.
        keepKnownTags = true;
        try {
            for (int i = 0; i < seq.size(); i++) {
                String prev = i > 0 ? seq.get(i - 1) : "";
                String prev2 = i > 1 ? seq.get(i - 2) : "";
                learnWordAndTransition(seq.get(i), prev, prev2, arabic);
            }
        } finally {
            keepKnownTags = false;
            setActiveLatinLanguage(previousLang);
        }
    }

    /**
     * Unlike the one-argument form, this one has no Urdu-letter filter; the caller's flag applies
     * to every word.
     */
    public synchronized void learnFullSentence(String fullSentence, boolean isArabic) {
        if (fullSentence == null || !ready) return;

        String[] words = fullSentence.trim().split("\\s+");
        List<String> seq = new ArrayList<>();
        for (String w : words) {
            String clean = normalize(w);
            if (!clean.isEmpty()) seq.add(clean);
        }
        for (int i = 0; i < seq.size(); i++) {
            String prev = i > 0 ? seq.get(i - 1) : "";
            learnWordAndTransition(seq.get(i), prev, isArabic);
        }
    }

    /**
     * Convenience form without a second previous word, so the trigram path is skipped.
     */
    public List<String> getThreeSuggestions(String rawPrefix, String previousWord, boolean isArabic) {
        return getThreeSuggestions(rawPrefix, previousWord, "", isArabic);
    }

    /**
     * Returns three slots with the best guess in the middle. With an empty prefix it predicts the
     * next word from trigrams and bigrams. Otherwise it collects completions from learned and base
     * tables and falls back to near-misses, then adds the typed prefix and an inline fix.
     */
    public synchronized List<String> getThreeSuggestions(
            String rawPrefix, String previousWord, String secondPreviousWord, boolean isArabic) {
        if (!ready) return placeholderSlots(isArabic);
        // A prefs change made elsewhere is picked up here, before any learned table is read.
        if (dirty) { loadFromPrefs(); dirty = false; }
        String prefix = normalize(rawPrefix);
        String prev = normalize(previousWord);

        if (!prefix.isEmpty() && looksLikeLinkOrHasNoLetters(rawPrefix == null ? "" : rawPrefix.trim())) {
            // Typing guard: never offer corrections for plain addresses/numbers.
            // A configured shortcut for the exact prefix supersedes it.
            if (keyboardPrefs == null || keyboardPrefs.findShortcutExpansion(prefix) == null) {
                return Arrays.asList("", "", "");
            }
        }

        // French elision: suggest for the part after the apostrophe and put the
        // elided part back in front of each result. The recursion runs on the
        // Latin path and noSlotPadding guards against re-entry.
        if (!isArabic && latinIsFrench && !noSlotPadding) {
            // Example: "l'ami" splits into "l'" and "ami"; suggestions for "ami" such as "amis"
            // come back as "l'amis". Typographic apostrophes are turned to ASCII before the guard
            // folds the prefix.
            String[] fp = splitFrenchElision(prefix);
            if (fp != null && !fp[1].isEmpty()
                    && !hasWordStartingWith(fold(prefix.replace('\u2019', '\''))))
            // Skip splitting when a known word starts with the whole apostrophe prefix.
            {
                // The flag is cleared in finally, so an exception in the inner call cannot leave
                // padding and elision off for later calls.
                noSlotPadding = true;
                List<String> rightSlots;
                try { rightSlots = getThreeSuggestions(fp[1], previousWord, secondPreviousWord, false); }
                finally { noSlotPadding = false; }
                List<String> joined = new ArrayList<>(rightSlots.size());
                for (String r : rightSlots)
                    joined.add(r == null || r.isEmpty() ? "" : fp[0] + r);
                return joined;
            }
        }

        // The Arabic layout always uses the Arabic base; otherwise the active Latin flag chooses,
        // with English as default.
        Map<String, Integer> baseWords = isArabic ? baseArWords : currentLatinWords();
        Map<String, Map<String, Integer>> baseBigrams = isArabic ? baseArBigrams : currentLatinBigrams();

        Map<String, Integer> candidateFreq = new HashMap<>();

        if (prefix.isEmpty()) {
            // An empty prefix without a previous word, or with next-word prediction off, shows the
            // default words instead.
            if (prev.isEmpty() || !keyboardPrefs.isNextWordPredictionEnabled()) return placeholderSlots(isArabic);
            String prevFold = fold(prev);

            String trigramMatch = null;
            int bestTriScore = -1;
            String prev2 = normalize(secondPreviousWord);
            // Learned trigram matches score 80 per use plus 400, so two uses give 560 and usually
            // outrank bigram-only candidates.
            if (!prev2.isEmpty()) {
                String trigramKey = fold(prev2) + "\u001F" + prevFold;
                Map<String, Integer> triInner = personalOff() ? null : learnedTrigrams.get(trigramKey);
                if (triInner != null) {
                    for (Map.Entry<String, Integer> e : triInner.entrySet()) {
                        String word = e.getKey();
                        if (!isTrustedWord(word) || !learnedAllowed(word, isArabic)) continue;
                        candidateFreq.put(word, (candidateFreq.containsKey(word) ? candidateFreq.get(word) : 0) + 80 * e.getValue() + 400);
                        // Records the trigram follower with the highest count for the chained
                        // two-word suggestion below; on a tie the first met in HashMap order is
                        // kept.
                        if (e.getValue() > bestTriScore) { bestTriScore = e.getValue(); trigramMatch = word; }
                    }
                }
            }

            Map<String, Integer> inner;
            if (personalOff()) {
                inner = null;
            } else {
                // learnedBigrams is keyed by fold(previous word).
                inner = learnedBigrams.get(prevFold);
            }
            if (inner == null && !personalOff()) {
                // Fallback for tables whose first word was stored unfolded; importBackup merges
                // keys without folding them.
                inner = learnedBigrams.get(prev);
            }
            if (inner != null) {
                for (Map.Entry<String, Integer> e : inner.entrySet()) {
                    String word = e.getKey();
                    if (!isTrustedWord(word) || !learnedAllowed(word, isArabic)) continue;
                    // Learned bigrams score 40 per use plus 200. Example: three uses give 320,
                    // ahead of any base bigram score below 320.
                    candidateFreq.put(word, (candidateFreq.containsKey(word) ? candidateFreq.get(word) : 0) + 40 * e.getValue() + 200);
                }
            }
            Map<String, Integer> baseNext = baseBigrams.get(prevFold);
            if (baseNext != null) {
                for (Map.Entry<String, Integer> e : baseNext.entrySet()) {
                    String word = e.getKey();
                    // Base bigram scores are added as given, so a learned bigram usually outranks
                    // them; a word found in both gets the sum.
                    candidateFreq.put(word, (candidateFreq.containsKey(word) ? candidateFreq.get(word) : 0) + e.getValue());
                }
            }

            // Offers a two-word phrase: the best trigram follower plus its own most frequent
            // learned follower, if that follower has at least 3 uses. The fixed 100000 puts it
            // first.
            if (trigramMatch != null) {
                Map<String, Integer> chainInner = learnedBigrams.get(fold(trigramMatch));
                if (chainInner != null && !chainInner.isEmpty()) {
                    String bestChain = null; int bestChainScore = -1;
                    for (Map.Entry<String, Integer> ce : chainInner.entrySet()) {
                        if (ce.getValue() > bestChainScore) { bestChainScore = ce.getValue(); bestChain = ce.getKey(); }
                    }
                    if (bestChain != null && bestChainScore >= 3 && isTrustedWord(bestChain) && learnedAllowed(bestChain, isArabic))
                        candidateFreq.put(trigramMatch + " " + bestChain, 100000);
                }
            }
            // formatToThreeSlots dedupes and pads, and moves the first entry to the middle slot.
            return formatToThreeSlots(sortKeysByScoreDesc(candidateFreq), isArabic);
        }

        String prefixFold = fold(prefix);

        // A shortcut expansion for the exact prefix outranks every other candidate.
        String shortcutWord = keyboardPrefs.findShortcutExpansion(prefix);
        if (shortcutWord != null && !shortcutWord.isEmpty())
            candidateFreq.put(shortcutWord, 999999);

        // With a previous word, completions that follow it are favoured: learned ones get 60 per
        // use plus 250, base ones three times their bigram score.
        if (!prev.isEmpty()) {
            String prevFold = fold(prev);
            Map<String, Integer> learnedNext = personalOff() ? null : learnedBigrams.get(prevFold);
            if (learnedNext == null && !personalOff()) learnedNext = learnedBigrams.get(prev);
            if (learnedNext != null) {
                for (Map.Entry<String, Integer> e : learnedNext.entrySet()) {
                    String cw = e.getKey();
                    // A candidate equal to the prefix is skipped, because the prefix itself is
                    // added later as its own slot.
                    if (fold(cw).startsWith(prefixFold) && !cw.equals(prefix) && isTrustedWord(cw) && learnedAllowed(cw, isArabic)) {
                        // Prefixes shorter than 3 characters never complete to e-mail addresses.
                        if (prefixFold.length() >= 3 || cw.indexOf('@') < 0) {
                        candidateFreq.put(cw, (candidateFreq.containsKey(cw) ? candidateFreq.get(cw) : 0) + 60 * e.getValue() + 250);
                        }
                    }
                }
            }
            Map<String, Integer> baseNext = baseBigrams.get(prevFold);
            if (baseNext != null) {
                for (Map.Entry<String, Integer> e : baseNext.entrySet()) {
                    String cw = e.getKey();
                    if (fold(cw).startsWith(prefixFold) && !cw.equals(prefix)) {
                        // Base bigram completions are tripled so a likely follower beats plain
                        // unigram completions; base unigram scores start near 80 to 150.
                        candidateFreq.put(cw, (candidateFreq.containsKey(cw) ? candidateFreq.get(cw) : 0) + 3 * e.getValue());
                    }
                }
            }
        }

        // [prefixFold, prefixFold + U+FFFF) holds every key that starts with prefixFold.
        String upperFold = prefixFold + '\uFFFF';
        // Learned (personal) vocabulary.
        for (List<String> bucket : (personalOff() ? Collections.<List<String>>emptyList() : learnedByFold.subMap(prefixFold, upperFold).values())) {
            for (String word : bucket) {
                if (!isTrustedWord(word) || !learnedAllowed(word, isArabic) || (prefixFold.length() < 3 && word.indexOf('@') >= 0)) continue;
                Integer frequency = learnedWords.get(word);
                if (frequency == null) continue;
                candidateFreq.put(word, (candidateFreq.containsKey(word) ? candidateFreq.get(word) : 0) + 40 * frequency + 200);
            }
        }

        // Base dictionary.
        TreeMap<String, List<String>> baseIndex = (isArabic ? baseArByFold : currentLatinByFold());
        // Only the 14 best base completions by combined score are added, so a short prefix with
        // many matches costs only a heap of that size.
        addTopBaseCandidates(baseIndex.subMap(prefixFold, upperFold).values(), baseWords, candidateFreq);

        // For an accentless prefix, also offer base forms found through the
        // accent-stripped index whose own fold does not already start with the
        // prefix (those were offered above).
        TreeMap<String, List<String>> bareIndex = isArabic ? null : currentBareIndex();
        // Runs only when the prefix has no accents: "cancio" reaches the bucket "cancion" and
        // offers "canción", whose own fold does not start with "cancio". A prefix that already has
        // an accent skips this step.
        if (bareIndex != null && stripLatinAccents(prefixFold).equals(prefixFold)) {
            List<List<String>> pretty = new ArrayList<>();
            for (List<String> bucket : bareIndex.subMap(prefixFold, upperFold).values()) {
                List<String> forms = null;
                for (String w : bucket) {
                    if (fold(w).startsWith(prefixFold)) continue; // already offered above
                    if (forms == null) forms = new ArrayList<>();
                    forms.add(w);
                }
                if (forms != null) pretty.add(forms);
            }
            if (!pretty.isEmpty()) addTopBaseCandidates(pretty, baseWords, candidateFreq);
        }

        // Records whether any real completion exists before near-misses are added; the inline fix
        // below is offered only then.
        boolean foundMainPrefixMatches = !candidateFreq.isEmpty();

        // Near-miss search runs only when nothing completes the prefix and it has at least 3
        // chars; shorter prefixes match too many words.
        if (candidateFreq.isEmpty() && prefixFold.length() >= 3) {
            // NEAR-MISS: no key starts with the typed prefix — suggest the
            // closest-spelled words instead of an empty row. Learned vocabulary
            // is tried first, the base only when that finds nothing.
            if (!personalOff())
        collectNearMissCandidates(prefixFold, learnedByFold, learnedWords, candidateFreq, 30,
                    !isArabic);
            if (candidateFreq.isEmpty())
                collectNearMissCandidates(prefixFold, baseIndex, baseWords, candidateFreq, 1);
        }

        List<String> sortedWords = sortKeysByScoreDesc(candidateFreq);
        List<String> finalCandidates = new ArrayList<>();

        String foldedPrefix = fold(prefix);
        // The top candidate is taken before the inline fix and the typed prefix, so after
        // formatting it takes the middle slot.
        if (!sortedWords.isEmpty()) finalCandidates.add(sortedWords.get(0));

        // add inline auto-fix if available and it's not the first suggestion anyway
        if (foundMainPrefixMatches) {
            // Example: typing "hte" where "htex" completes gives the swap fix "the" as the second
            // entry, unless it equals the top candidate by fold.
            String inlineFix = findInlineFix(prefix, prefixFold, isArabic);
            if (inlineFix != null && (finalCandidates.isEmpty() || !fold(inlineFix).equals(fold(finalCandidates.get(0))))) {
                finalCandidates.add(inlineFix);
            }
        }

        // The typed text is offered verbatim unless the top candidate already equals it by fold,
        // so the user can always keep what they typed.
        if (sortedWords.isEmpty() || !fold(sortedWords.get(0)).equals(foldedPrefix)) finalCandidates.add(prefix);

        // Fills up to three entries from the remaining ranked words, skipping any that fold to the
        // typed prefix, which is already present.
        for (int i = 1; i < sortedWords.size() && finalCandidates.size() < 3; i++) {
            String curr = sortedWords.get(i);
            String currFold = fold(curr);
            if (!currFold.equals(foldedPrefix)) finalCandidates.add(curr);
        }

        if (finalCandidates.isEmpty()) finalCandidates.add(prefix);
        // Example: entries [best, fix, prefix] come out as slots [fix, best, prefix].
        return formatToThreeSlots(finalCandidates, isArabic);
    }

    /**
     * Keeps the BASE_TOP_K highest combined scores (base frequency plus any bonus already in out)
     * with a min-heap; a new word replaces the heap's minimum only when strictly higher. The
     * survivors are written back with the combined score, replacing their earlier entry.
     */
    private void addTopBaseCandidates(Collection<List<String>> lists, Map<String, Integer> baseFreq, Map<String, Integer> out) {
        PriorityQueue<Map.Entry<String, Integer>> topK = new PriorityQueue<>(15, (a, b) -> Integer.compare(a.getValue(), b.getValue()));
        for (List<String> l : lists) {
            for (String w : l) {
                Integer f = baseFreq.get(w);
                // Words that are in an index bucket but absent from the frequency map are skipped.
                if (f == null) continue;
                Integer bump = out.get(w);
                int score = f + (bump != null ? bump : 0);
                if (topK.size() < BASE_TOP_K) {
                    topK.add(new AbstractMap.SimpleEntry<>(w, score));
                } else if (score > topK.peek().getValue()) {
                    topK.poll();
                    topK.add(new AbstractMap.SimpleEntry<>(w, score));
                }
            }
        }
        for (Map.Entry<String, Integer> e : topK) {
            out.put(e.getKey(), e.getValue());
        }
    }

    /**
     * Tokens that are probably not plain words are never autocorrected: hashtags and mentions,
     * anything with a digit or underscore, and camelCase (a capital after the first char).
     */
    static boolean isProtectedToken(String w) {
        if (w == null || w.isEmpty()) return false;
        char first = w.charAt(0);
        if (first == '#' || first == '@') return true;
        for (int i = 0; i < w.length(); i++) {
            char c = w.charAt(i);
            if (Character.isDigit(c) || c == '_') return true;
            if (i > 0 && Character.isUpperCase(c)) return true;
        }
        return false;
    }

    /**
     * True for URL-like text and for tokens with no letter code point at all, such as "42", "---"
     * or "+1". Empty input gives false so callers treat it as a normal empty prefix.
     */
    static boolean looksLikeLinkOrHasNoLetters(String token) {
        if (token == null || token.isEmpty()) {
            return false;
        }
        String lower = token.toLowerCase(Locale.ROOT);
        if (lower.contains("://") || lower.startsWith("www.")) {
            return true;
        }
        // Iterates by code point so letters outside the Basic Multilingual Plane are tested as
        // whole characters.
        for (int i = 0; i < token.length(); ) {
            int cp = token.codePointAt(i);
            if (Character.isLetter(cp)) {
                return false;
            }
            i += Character.charCount(cp);
        }
        return true;
    }

    /**
     * Convenience form for normal typing: keyboardCorrection is false, so the stricter ranking
     * margin applies.
     */
    public synchronized String findAutoCorrection(String token, boolean ar) {
        return findAutoCorrection(token, ar, false);
    }

    
    /**
     * Returns the elided part with its apostrophe and the remainder, or null when the word does
     * not start with an elision. Example: "qu'il" gives ["qu'", "il"]. "l'" alone gives ["l'",
     * ""], so callers check the tail.
     */
    private static String[] splitFrenchElision(String word) {
        if (word == null) {
            return null;
        }
        Matcher matcher = FR_ELISION.matcher(word);
        if (!matcher.matches()) {
            return null;
        }
        return new String[]{matcher.group(1) + matcher.group(2), matcher.group(3)};
    }

    /**
     * ceilingKey returns the smallest key at or after prefix. If any key starts with prefix, that
     * smallest one does, so one lookup per index decides.
     */
    private boolean hasWordStartingWith(String prefix) {
        String k = currentLatinByFold().ceilingKey(prefix);
        if (k != null && k.startsWith(prefix)) {
            return true;
        }
        k = learnedByFold.ceilingKey(prefix);
        return k != null && k.startsWith(prefix);
    }

/**
 * Returns a replacement for a finished token, or null. It tries the fixed typo table of the active
 * language, then accent restoration for Spanish and French, then near-miss candidates. A near-miss
 * is accepted only when it clearly beats the runner-up, unless keyboardCorrection asks for the top
 * one.
 */
public synchronized String findAutoCorrection(String token, boolean ar, boolean keyboardCorrection) {
        if (!ready) {
            return null;
        }
        if (isProtectedToken(token)) {
            return null;
        }
        String w = normalize(token);
        // Tokens shorter than 3 chars after normalization are never corrected.
        if (w.length() < 3) {
            return null;
        }
        if (!ar && latinIsFrench) {
            String[] elision = splitFrenchElision(w);
            if (elision != null) {
                // A whole word such as "aujourd'hui" that is known with its apostrophe is left
                // alone instead of being split.
                if (isTrustedWord(w.replace('\u2019', '\'')) || isTrustedWord(w)) {
                    return null;
                }
                String tail = elision[1];
                if (tail.length() < 3) {
                    return null;
                }
                // Only the tail is corrected, then rejoined: "j'aimme" would give "j'" + the
                // tail's fix, and an unfixed tail gives null.
                String fixedTail = findAutoCorrection(tail, false, keyboardCorrection);
                return fixedTail != null ? elision[0] + fixedTail : null;
            }
        }
        String tf = fold(w);
        String common;
        // One table is chosen by language precedence: Arabic layout, then Urdu, Hindi, French,
        // Spanish, Bangla, Indonesian, and English last.
        if (ar) {
            common = COMMON_AR_TYPOS.get(tf);
        } else {
            if (latinIsUrdu) {
                common = COMMON_UR_TYPOS.get(tf);
            } else if (latinIsHindi) {
                common = COMMON_HI_TYPOS.get(tf);
            } else if (latinIsFrench) {
                common = COMMON_FR_TYPOS.get(tf);
            } else if (latinIsSpanish) {
                common = COMMON_ES_TYPOS.get(tf);
            } else if (latinIsBangla) {
                common = BanglaTypos.get(tf);
            } else if (latinIsIndonesian) {
                common = IndonesianTypos.get(tf);
            } else {
                // EN_NOT_SURE keys skip this direct table hit.
                common = EN_NOT_SURE.contains(tf) ? null : COMMON_EN_TYPOS.get(tf);
            }
        }
        if (common != null) {
            // Arabic script has no case, so its correction is returned as stored; Latin ones copy
            // the token's case ("Teh" gives "The").
            return ar ? common : matchCase(w, common);
        }
        // Words that are already trusted are never corrected.
        if (isTrustedWord(w)) {
            return null;
        }
        // For these languages only the fixed typo table is used; no accent or near-miss guessing
        // follows.
        if ((latinIsHindi || latinIsUrdu || latinIsBangla || latinIsIndonesian) && !ar) {
            return null;
        }
        if (!ar) {
            // Example: "cancion" with Spanish active finds "canción" through the bare index.
            String accentFix = accentRestoration(tf);
            if (accentFix != null) {
                return matchCase(w, accentFix);
            }
        }
        // Only the English path reaches this lookup; every other Latin flag has returned above or
        // is excluded here.
        if (!ar && !latinIsSpanish && !latinIsHindi && !latinIsFrench && !latinIsIndonesian) {
            String typoFix = COMMON_EN_TYPOS.get(tf);
            if (typoFix != null) {
                return matchCase(w, typoFix);
            }
        }
        Map<String, Integer> scores = new HashMap<>();
        // Learned near-misses carry a base of 30 and base-dictionary ones a base of 1. The value
        // is kept so the margin test can take it back out.
        int nearBonus = 30;
        if (!personalOff()) {
            collectNearMissCandidates(tf, learnedByFold, learnedWords, scores, 30, !ar);
        }
        if (scores.isEmpty()) {
            nearBonus = 1;
            collectNearMissCandidates(tf, ar ? baseArByFold : currentLatinByFold(), ar ? baseArWords : currentLatinWords(), scores, nearBonus);
        }
        if (scores.isEmpty()) {
            return null;
        }
        List<String> ranked = sortKeysByScoreDesc(scores);
        String best = ranked.get(0);
        // Three-letter tokens have too many distance-1 neighbours. Only an adjacent swap or a
        // single neighbour-key slip is accepted: "tge" becomes "the" on QWERTY because g and h are
        // side by side.
        if (tf.length() == 3) {
            String bestFold = fold(best);
            if (isAdjacentSwap(tf, bestFold)) {
                return best;
            }
            if (!ar && isNeighborKeySlip(tf, bestFold)) {
                return best;
            }
            return null;
        }
        // With a single candidate, or when the caller asks for keyboard correction, the top
        // candidate is returned without the margin test.
        if (ranked.size() == 1 || keyboardCorrection) {
            return best;
        }
        String bestFold = fold(best);
        if (isAdjacentSwap(tf, bestFold)) {
            return best;
        }
        int topScore = scores.get(best);
        int score2 = scores.get(ranked.get(1));
        boolean topDist1 = topScore >= 100000;
        boolean secondDist1 = score2 >= 100000;
        // The top candidate at distance 1 beats a runner-up at distance 2 outright.
        if (topDist1 && !secondDist1) {
            return best;
        }
        if (topDist1) {
            // Subtracting the bonuses leaves roughly each word's frequency. Example: learned
            // scores 100120 and 100070 give 90 and 40; 90 >= 80, so the fix is made. A runner-up
            // of 50 would give 90 < 100 and no fix.
            topScore -= nearBonus + 100000;
            score2 -= nearBonus + 100000;
        } else {
            topScore -= nearBonus;
            score2 -= nearBonus;
        }
        // Clamping at 1 keeps the doubling test meaningful when a score minus its bonus is zero or
        // below.
        topScore = Math.max(topScore, 1);
        score2 = Math.max(score2, 1);
        return topScore >= score2 * 2 ? best : null;
    }

    /**
     * Two lowercase letters count as adjacent when they are in rows at most one apart and at most
     * one column apart; rows are not staggered. Example: 'w' (0,1) and 's' (1,1) are adjacent; 'q'
     * (0,0) and 'x' (2,1) are not. Letters missing from the layout and identical letters give
     * false.
     */
    private boolean keysAdjacent(char a, char b) {
        String[] layout;
        if (latinIsFrench && keyboardPrefs != null && keyboardPrefs.isFrenchAzerty()) {
            layout = AZERTY_ROWS;
        } else if (latinIsSpanish) {
            layout = SPANISH_ROWS;
        } else {
            layout = QWERTY_ROWS;
        }
        int rowA = -1;
        int colA = -1;
        int rowB = -1;
        int colB = -1;
        for (int row = 0; row < layout.length; row++) {
            int index = layout[row].indexOf(a);
            if (index >= 0) {
                rowA = row;
                colA = index;
            }
            index = layout[row].indexOf(b);
            if (index >= 0) {
                rowB = row;
                colB = index;
            }
        }
        if (rowA < 0 || rowB < 0 || a == b) {
            return false;
        }
        if (Math.abs(rowA - rowB) > 1) {
            return false;
        }
        return Math.abs(colA - colB) <= 1;
    }

    /**
     * True when the two strings have equal length and differ at exactly one position, and the two
     * letters there are adjacent keys.
     */
    private boolean isNeighborKeySlip(String token, String word) {
        if (token.length() != word.length()) {
            return false;
        }
        int diff = -1;
        for (int i = 0; i < token.length(); i++) {
            if (token.charAt(i) != word.charAt(i)) {
                if (diff >= 0) {
                    return false;
                }
                diff = i;
            }
        }
        return diff >= 0 && keysAdjacent(token.charAt(diff), word.charAt(diff));
    }

    /**
     * All-caps tokens longer than one char give an all-caps correction ("TEH" gives "THE"). A
     * leading capital is copied to the first char, and anything else returns the replacement
     * unchanged.
     */
    private static String matchCase(String original, String replacement) {
        if (original.length() > 1 && original.equals(original.toUpperCase(Locale.ROOT))) {
            return replacement.toUpperCase(Locale.ROOT);
        }
        if (Character.isUpperCase(original.charAt(0))) {
            return Character.toUpperCase(replacement.charAt(0)) + replacement.substring(1);
        }
        return replacement;
    }

    /**
     * Finds a correction to offer next to the completions. Plain completions of the typed text are
     * dropped because they are already offered. For 3-char input only adjacent swaps remain, so
     * "hte" can give "the" but a 3-char prefix with a one-letter change gives nothing.
     */
    private String findInlineFix(String token, String w, boolean ar) {
        if (w.length() < 3 || isProtectedToken(token) || isTrustedWord(token)) {
            return null;
        }
        Map<String, Integer> scores = new HashMap<>();
        if (!personalOff()) {
            collectNearMissCandidates(w, learnedByFold, learnedWords, scores, 30, !ar);
        }
        if (scores.isEmpty()) {
            collectNearMissCandidates(w, ar ? baseArByFold : currentLatinByFold(), ar ? baseArWords : currentLatinWords(), scores, 1);
        }
        // Drop plain completions; for three-letter words keep only adjacent swaps.
        Iterator<String> it = scores.keySet().iterator();
        while (it.hasNext()) {
            String candFold = fold(it.next());
            if (candFold.startsWith(w) || (w.length() == 3 && !isAdjacentSwap(w, candFold))) {
                it.remove();
            }
        }
        if (scores.isEmpty()) {
            return null;
        }
        return sortKeysByScoreDesc(scores).get(0);
    }

    /**
     * True when the strings differ only by one pair of neighbouring chars swapped. Example
     * "hte"/"the": the first mismatch is at 0, the chars cross over, and the rest "e" matches.
     * Equal strings, or a first mismatch at the last position, give false.
     */
    private static boolean isAdjacentSwap(String a, String b) {
        if (a.length() != b.length()) {
            return false;
        }
        int len = a.length();
        int i = 0;
        while (i < len && a.charAt(i) == b.charAt(i)) {
            i++;
        }
        if (i >= len - 1) {
            return false;
        }
        return a.charAt(i) == b.charAt(i + 1) && a.charAt(i + 1) == b.charAt(i) && a.regionMatches(i + 2, b, i + 2, len - i - 2);
    }

    /**
     * Mode 0 applies no script or tag filter to candidates.
     */
    private void collectNearMissCandidates(String input, TreeMap<String, List<String>> index, Map<String, Integer> frequencies, Map<String, Integer> scores, int baseScore) {
        collectNearMissImpl(input, index, frequencies, scores, baseScore, 0);
    }

    /**
     * Mode 1 keeps words the active Latin layout allows; mode 2 keeps Arabic-script words tagged
     * Arabic or untagged.
     */
    private void collectNearMissCandidates(String input, TreeMap<String, List<String>> index, Map<String, Integer> frequencies, Map<String, Integer> scores, int baseScore, boolean requireLatinScript) {
        collectNearMissImpl(input, index, frequencies, scores, baseScore, requireLatinScript ? 1 : 2);
    }

    /**
     * Scans every key of the index. It keeps those within edit distance 1, or 2 for inputs of 5+
     * chars, and adds each candidate's frequency plus a large bonus at distance 1. The scan is
     * linear in the index, so it runs only when prefix lookup found nothing or for a finished
     * token.
     */
    private void collectNearMissImpl(String input, TreeMap<String, List<String>> index, Map<String, Integer> frequencies, Map<String, Integer> scores, int baseScore, int scriptMode) {
        int len = input.length();
        int maxDistance = len >= 5 ? 2 : 1;
        for (Map.Entry<String, List<String>> entry : index.entrySet()) {
            String candKey = entry.getKey();
            if (Math.abs(candKey.length() - len) > maxDistance) {
                continue;
            }
            int dist;
            // With a different first letter only distance 1 is allowed, even for long inputs;
            // distance-2 matches must share the first char.
            if (maxDistance == 2 && candKey.charAt(0) != input.charAt(0)) {
                if (Math.abs(candKey.length() - len) > 1) {
                    continue;
                }
                dist = editDistance(input, candKey, 1);
                if (dist != 1) {
                    continue;
                }
            } else {
                dist = editDistance(input, candKey, maxDistance);
                // Distance 0 is the input itself, so it is never a near-miss.
                if (dist < 1 || dist > maxDistance) {
                    continue;
                }
                if (dist == 2 && candKey.charAt(0) != input.charAt(0)) {
                    continue;
                }
            }
            for (String candidate : entry.getValue()) {
                Integer freq = frequencies.get(candidate);
                // Frequencies come from the same table as the index; unknown or untrusted
                // spellings are skipped.
                if (freq == null || !isTrustedWord(candidate)) {
                    continue;
                }
                if (scriptMode == 1 && !latinWordAllowed(candidate)) {
                    continue;
                }
                if (scriptMode == 2 && (!scriptOk(candidate, true) || !arabicTagOk(candidate))) {
                    continue;
                }
                int prior = scores.containsKey(candidate) ? scores.get(candidate) : 0;
                // Distance-1 candidates get a large bonus so they always outrank distance-2 ones.
                int bonus = dist == 1 ? 100000 : 0;
                // Frequency is capped at 99999 so it can never reach the 100000 distance-1 bonus.
                // Example: "helo" against "hello" with frequency 90 from the base scores 1 +
                // 100000 + 90.
                scores.put(candidate, prior + baseScore + bonus + Math.min(freq, 99999));
            }
        }
    }

    /**
     * Edit distance counting insertions, deletions, substitutions and swaps of adjacent chars, so
     * "teh" and "the" are 1 apart. It keeps three rolling rows (pp is two rows back, used for
     * swaps) and returns maxDist + 1 as soon as a whole row exceeds maxDist or the lengths differ
     * by more.
     */
    private static int editDistance(String a, String b, int maxDist) {
        int la = a.length();
        int lb = b.length();
        if (Math.abs(la - lb) > maxDist) {
            return maxDist + 1;
        }
        int[] pp = new int[lb + 1];
        int[] prev = new int[lb + 1];
        int[] curr = new int[lb + 1];
        for (int j = 0; j <= lb; j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= la; i++) {
            curr[0] = i;
            char ai = a.charAt(i - 1);
            int rowMin = curr[0];
            for (int j = 1; j <= lb; j++) {
                int cost = ai == b.charAt(j - 1) ? 0 : 1;
                int best = Math.min(curr[j - 1] + 1, Math.min(prev[j] + 1, prev[j - 1] + cost));
                if (i > 1 && j > 1 && ai == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
                    best = Math.min(best, pp[j - 2] + 1);
                }
                curr[j] = best;
                if (best < rowMin) {
                    rowMin = best;
                }
            }
            if (rowMin > maxDist) {
                return maxDist + 1;
            }
            // Rotation: the row just computed becomes prev, the old prev becomes pp, and the
            // oldest row is reused as the next scratch row.
            int[] tmp = pp;
            pp = prev;
            prev = curr;
            curr = tmp;
        }
        return prev[lb];
    }

    /**
     * Orders by score descending, then shorter word first, then natural string order, so equal
     * scores always sort the same way.
     */
    private List<String> sortKeysByScoreDesc(Map<String, Integer> scores) {
        List<String> keys = new ArrayList<>(scores.keySet());
        Collections.sort(keys, (a, b) -> {
            int sa = scores.containsKey(a) ? scores.get(a) : 0;
            int sb = scores.containsKey(b) ? scores.get(b) : 0;
            if (sa != sb) {
                return Integer.compare(sb, sa);
            }
            if (a.length() != b.length()) {
                return Integer.compare(a.length(), b.length());
            }
            return a.compareTo(b);
        });
        return keys;
    }

    /**
     * Returns up to limit learned words used at least twice, most used first, leaving out
     * addresses and words the current layout may not show. It sorts the whole vocabulary on each
     * call.
     */
    private List<String> getTopLearnedWords(boolean ar, int limit) {
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(learnedWords.entrySet());
        Collections.sort(entries, (e1, e2) -> Integer.compare(e2.getValue(), e1.getValue()));
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : entries) {
            if (result.size() >= limit) {
                break;
            }
            String word = entry.getKey();
            if (entry.getValue() >= 2 && word.indexOf('@') < 0 && scriptOk(word, ar) && learnedAllowed(word, ar)) {
                result.add(word);
            }
        }
        return result;
    }

    /**
     * Fixed starter words for an empty field, chosen in the order Arabic, Hindi, Bangla, Urdu,
     * French, Indonesian, Spanish, English. Words the user dismissed for that language tag are
     * removed.
     */
    private List<String> activeDefaultWords(boolean ar) {
        List<String> defaults;
        if (ar) {
            defaults = Arrays.asList("\u0627\u0644\u0633\u0644\u0627\u0645", "\u0628\u0633\u0645",
                    "\u0645\u0631\u062d\u0628\u0627", "\u0625\u0646", "\u0635\u0628\u0627\u062d",
                    "\u0627\u0644\u062d\u0645\u062f");
        } else if (latinIsHindi) {
            defaults = Arrays.asList("\u092e\u0948\u0902", "\u0906\u092a",
                    "\u0928\u092e\u0938\u094d\u0924\u0947", "\u0927\u0928\u094d\u092f\u0935\u093e\u0926",
                    "\u0915\u094d\u092f\u093e", "\u0920\u0940\u0915");
        } else if (latinIsBangla) {
            defaults = Arrays.asList("\u0986\u09ae\u09bf", "\u0986\u09aa\u09a8\u09bf",
                    "\u09a8\u09ae\u09b8\u09cd\u0995\u09be\u09b0", "\u09a7\u09a8\u09cd\u09af\u09ac\u09be\u09a6",
                    "\u0995\u09bf", "\u09a0\u09bf\u0995");
        } else if (latinIsUrdu) {
            defaults = Arrays.asList("\u0645\u06cc\u06ba", "\u0622\u067e",
                    "\u0627\u0644\u0633\u0644\u0627\u0645", "\u0634\u06a9\u0631\u06cc\u06c1", "\u06a9\u06cc\u0627",
                    "\u0679\u06be\u06cc\u06a9");
        } else if (latinIsFrench) {
            defaults = Arrays.asList("Le", "Je", "Et", "Bonjour", "Merci", "Salut");
        } else if (latinIsIndonesian) {
            defaults = Arrays.asList("Saya", "Aku", "Ini", "Halo", "Terima", "Selamat");
        } else if (latinIsSpanish) {
            defaults = Arrays.asList("El", "Yo", "En", "Hola", "Gracias", "Bueno");
        } else {
            defaults = Arrays.asList("The", "I", "On", "Hello", "Thanks", "Good");
        }
        // Dismissals are stored per language, so hiding a word in one language leaves the others'
        // defaults as they were.
        String dismissLang = ar ? "ar" : activeLatinTag();
        Set<String> dismissed = keyboardPrefs.getDismissedDefaultWords(dismissLang);
        if (dismissed.isEmpty()) {
            return defaults;
        }
        List<String> visible = new ArrayList<>();
        for (String word : defaults) {
            if (!dismissed.contains(word)) {
                visible.add(word);
            }
        }
        return visible;
    }

    /**
     * Exact, case-sensitive match against the defaults now visible for this layout.
     */
    public boolean isDefaultPlaceholderWord(String word, boolean ar) {
        if (word == null) {
            return false;
        }
        for (String candidate : activeDefaultWords(ar)) {
            if (candidate.equals(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Goes through formatToThreeSlots, so defaults are deduped, padded with frequent learned words
     * when allowed, and the first default takes the middle slot.
     */
    private List<String> placeholderSlots(boolean ar) {
        return formatToThreeSlots(activeDefaultWords(ar), ar);
    }

    /**
     * Storage keys for the four JSON strings; all four are written together in
     * writeSnapshotToPrefs.
     */
    private static final String KEY_WORDS    = "words_v1";
    private static final String KEY_BIGRAMS  = "bigrams_v1";
    private static final String KEY_TRIGRAMS = "trigrams_v1";
    private static final String KEY_WORD_LANG = "word_lang_v1";

    /**
     * Limits applied by importBackup: at most this many words merged and this many first words
     * read per nested table.
     */
    private static final int NATIVE_MAX_WORDS   = 20_000;
    private static final int NATIVE_MAX_BIGRAMS = 20_000;
    /**
     * Fixed delay from the first change to the save in normal (non-idle) mode.
     */
    private static final int DEBOUNCE_MS = 900;
    /**
     * Longest time, in ms, an idle-mode batch of changes waits before it is written.
     */
    private static final int SAVE_MAX_LATENCY_MS = 60_000;

    /**
     * Equal in value to SC_LATIN through SC_BANGLA. scriptOk compares the two families directly,
     * so a change to either must keep them equal.
     */
    private static final int SCRIPT_LATIN = 1;
    private static final int SCRIPT_ARABIC = 2;
    private static final int SCRIPT_HINDI = 3;
    private static final int SCRIPT_BANGLA = 4;

    /**
     * Accent-stripped index for the active language, or null when neither Spanish nor French is
     * active.
     */
    private TreeMap<String, List<String>> currentBareIndex() {
        if (latinIsSpanish) return baseEsByBare;
        // French is used only when no other Latin flag is raised.
        if (latinIsFrench && !latinIsHindi && !latinIsUrdu && !latinIsBangla && !latinIsIndonesian) return baseFrByBare;
        return null;
    }

    /**
     * Tag stored with learned Latin-path words and used for dismissed defaults; the order of
     * checks decides the tag if several flags were raised.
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

    /**
     * Switches scheduleSave between a fixed 900 ms debounce and idle mode, which re-arms on each
     * change up to the 60 s limit.
     */
    public void setIdleSave(boolean idle) {
        idleSave = idle;
    }

    /**
     * Learning on or off from the caller. Suggestions from data already learned are not affected.
     */
    public void setLearningAllowed(boolean allowed) {
        learningAllowed = allowed;
    }

    /**
     * Dedupes candidates by fold, keeping the first spelling. Free slots are filled from up to
     * eight frequent learned words, unless personal data is hidden or elision recursion is
     * running. The result is [second, best, third], with "" for missing slots. Example: ["hello",
     * "help"] padded with "home" gives ["help", "hello", "home"].
     */
    private List<String> formatToThreeSlots(List<String> candidates, boolean isArabic) {
        List<String> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String s : candidates) {
            if (seen.add(fold(s))) out.add(s);
        }
        // Pad the remaining slots with the most frequent learned words
        List<String> padding = (!personalOff() && !noSlotPadding)
                ? getTopLearnedWords(isArabic, 8) : Collections.emptyList();
        for (String s : padding) {
            if (out.size() >= 3) break;
            if (seen.add(fold(s))) out.add(s);
        }
        String best = out.size() > 0 ? out.get(0) : "";
        // The best candidate goes in the middle slot
        return Arrays.asList(out.size() > 1 ? out.get(1) : "", best, out.size() > 2 ? out.get(2) : "");
    }

    /**
     * Reloads first, so the count reflects stored data including changes made elsewhere.
     */
    public synchronized int getLearnedWordCount() { reloadFromStorage(); return learnedWords.size(); }

    public synchronized List<Map.Entry<String, Integer>> getLearnedWordsSorted() {
        reloadFromStorage();
        List<Map.Entry<String, Integer>> list = new ArrayList<>(learnedWords.entrySet());
        Collections.sort(list, (a, b) -> Integer.compare(b.getValue(), a.getValue()));
        return list;
    }

    /**
     * One line per learned first word (its folded key), listing its top four next words with
     * counts. Entries are joined with an Arabic comma and set after an arrow.
     */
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
            int take = Math.min(4, sorted.size());
            for (int i = 0; i < take; i++) {
                if (i > 0) sb.append(" ، ");
                sb.append(sorted.get(i).getKey()).append(" (×").append(sorted.get(i).getValue()).append(")");
            }
            res.add(first + "  ⬅  " + sb.toString());
        }
        return res;
    }

    /**
     * One learned word with its use count and a summary of its three most common next words.
     */
    public static class LearnedEntry {
        public final String word;
        public final int count;
        public final String nextSummary;
        LearnedEntry(String w, int c, String s) { word = w; count = c; nextSummary = s; }
    }

    /**
     * Reloads even before the engine is ready. Next words are looked up under the folded key
     * first, then the raw key; the list is ordered by count, highest first.
     */
    public synchronized List<LearnedEntry> getLearnedEntries() {
        loadFromPrefs();
        dirty = false;
        List<LearnedEntry> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : learnedWords.entrySet()) {
            Map<String, Integer> nexts = learnedBigrams.get(fold(e.getKey()));
            if (nexts == null) nexts = learnedBigrams.get(e.getKey());
            String summary = "";
            if (nexts != null && !nexts.isEmpty()) {
                List<Map.Entry<String, Integer>> sorted = new ArrayList<>(nexts.entrySet());
                Collections.sort(sorted, (a, b) -> Integer.compare(b.getValue(), a.getValue()));
                StringBuilder sb = new StringBuilder();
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
     * Removes the exact spelling from words and tags. It also removes bigram tables keyed by its
     * fold or spelling, and every next-word entry with that spelling or fold. The index is then
     * rebuilt and the result written synchronously on the calling thread.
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

    /**
     * Reloads first, so the export matches storage. The JSON has four objects: words and tags map
     * word to value, and bigrams and trigrams map key to next word to count.
     */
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
     * Forces imported counts into 1..99999; 0 becomes 1 and 250000 becomes 99999.
     */
    private static int clampCount(int c) { return Math.max(1, Math.min(99_999, c)); }
    /**
     * Valid backup key: non-null, non-empty and at most BACKUP_MAX_KEY chars.
     */
    private static boolean okKey(String k) { return k != null && !k.isEmpty() && k.length() <= BACKUP_MAX_KEY; }

    /**
     * Merges an imported nested table into dstRoot by taking the larger count, not the sum:
     * existing 5 and imported 3 stay 5. First-word keys are merged as given, without folding.
     */
    private void mergeNested(JSONObject srcRoot, Map<String, Map<String, Integer>> dstRoot) {
        if (srcRoot == null) return;
        int firsts = 0;
        Iterator<String> fi = srcRoot.keys();
        // The counter goes up for every key read, including skipped ones, so at most
        // NATIVE_MAX_BIGRAMS keys are examined.
        while (fi.hasNext() && firsts++ < NATIVE_MAX_BIGRAMS) {
            String p = fi.next();
            JSONObject nested = srcRoot.optJSONObject(p);
            if (!okKey(p) || nested == null) continue;
            Map<String, Integer> nexts = dstRoot.get(p);
            if (nexts == null) { nexts = new HashMap<>(); dstRoot.put(p, nexts); }
            int nx = 0;
            Iterator<String> ni = nested.keys();
            while (ni.hasNext() && nx++ < BACKUP_MAX_NEXT) {
                String n = ni.next();
                if (!okKey(n)) continue;
                int c = clampCount(nested.optInt(n, 1));
                Integer ex = nexts.get(n);
                nexts.put(n, (ex == null) ? c : Math.max(ex, c));
            }
        }
    }

    /**
     * Loads current storage, merges imported words by maximum count, merges the nested tables, and
     * adds tags only for words with no tag yet. It then saves and reloads so the fold index
     * matches. Returns how many words were accepted, at most NATIVE_MAX_WORDS.
     */
    public synchronized int importBackup(JSONObject root) {
        if (root == null) return 0;
        loadFromPrefs();
        int merged = 0;
        JSONObject words = root.optJSONObject("words");
        if (words != null) {
            Iterator<String> it = words.keys();
            while (it.hasNext() && merged < NATIVE_MAX_WORDS) {
                String w = it.next();
                if (!okKey(w)) continue;
                int c = clampCount(words.optInt(w, 1));
                Integer ex = learnedWords.get(w);
                learnedWords.put(w, (ex == null) ? c : Math.max(ex, c));
                // Only accepted words count toward the limit; skipped keys do not.
                merged++;
            }
        }
        mergeNested(root.optJSONObject("bigrams"), learnedBigrams);
        mergeNested(root.optJSONObject("trigrams"), learnedTrigrams);
        JSONObject tags = root.optJSONObject("tags");
        if (tags != null) {
            int tagCount = 0;
            Iterator<String> it = tags.keys();
            while (it.hasNext() && tagCount++ < NATIVE_MAX_WORDS) {
                String w = it.next();
                String tg = tags.optString(w, null);
                if (!okKey(w) || tg == null || tg.length() > 24) continue;
                if (!learnedWordLatinTag.containsKey(w)) learnedWordLatinTag.put(w, tg);
            }
        }
        saveToPrefs();
        // Reloading after the save rebuilds learnedByFold from the merged words, which the merge
        // itself does not update.
        loadFromPrefs();
        dirty = false;
        return merged;
    }

    /**
     * Empties every learned table, cancels a posted save so it cannot write the old data back, and
     * clears the whole prefs file.
     */
    public synchronized void clearAllLearnedData() {
        learnedWords.clear();
        learnedWordLatinTag.clear();
        learnedBigrams.clear();
        learnedTrigrams.clear();
        learnedByFold.clear();
        saveHandler.removeCallbacks(saveRunnable);
        saveScheduled = false;
        prefs.edit().clear().apply();
    }

    /**
     * Builds and writes the snapshot on the calling thread; the copies keep the JSON step from
     * seeing later changes.
     */
    private void saveToPrefs() {
        writeSnapshotToPrefs(new HashMap<>(learnedWords), deepCopyBigrams(learnedBigrams), deepCopyBigrams(learnedTrigrams), new HashMap<>(learnedWordLatinTag));
    }

    /**
     * Copies each inner map so the snapshot does not change under later learning. The strings are
     * shared, which is harmless because Java strings are immutable.
     */
    private Map<String, Map<String, Integer>> deepCopyBigrams(Map<String, Map<String, Integer>> m) {
        Map<String, Map<String, Integer>> out = new HashMap<>();
        for (Map.Entry<String, Map<String, Integer>> e : m.entrySet()) out.put(e.getKey(), new HashMap<>(e.getValue()));
        return out;
    }

    /**
     * Normal mode posts one save 900 ms after the first change; changes during that time join it.
     * Idle mode re-posts on each change with delay min(8000, time left before 60 s since the batch
     * began). Example: first change at 0 and another at 55000 gives a 5000 ms delay, so the save
     * runs at 60000.
     */
    private void scheduleSave() {
        long now = SystemClock.uptimeMillis();
        if (!idleSave) {
            if (saveScheduled) return;
            saveScheduled = true;
            saveHandler.postDelayed(saveRunnable, DEBOUNCE_MS);
            return;
        }
        if (!saveScheduled) {
            saveScheduled = true;
            firstPendingSaveAt = now;
        } else if (now - firstPendingSaveAt >= SAVE_MAX_LATENCY_MS) {
            // Past the latency limit a post is already pending with a delay that ends by then, so
            // it is not pushed further.
            return;
        }
        saveHandler.removeCallbacks(saveRunnable);
        long delay = Math.min(IDLE_SAVE_DELAY_MS,
                Math.max(0L, firstPendingSaveAt + SAVE_MAX_LATENCY_MS - now));
        saveHandler.postDelayed(saveRunnable, delay);
    }

    /**
     * Runs on the main looper; the flag is cleared first, so a change during the write schedules a
     * new save.
     */
    private void performScheduledSave() {
        saveScheduled = false;
        saveToPrefsAsync();
    }

    /**
     * Copies the tables under the instance lock on the worker thread, then builds JSON and writes
     * outside that lock, so typing is not held up by serialization.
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

    /**
     * Converts a nested table to JSON with the same shape that loadFromPrefs and mergeNested read.
     */
    private JSONObject bigramsToJson(Map<String, Map<String, Integer>> map) throws JSONException {
        JSONObject root = new JSONObject();
        for (Map.Entry<String, Map<String, Integer>> e : map.entrySet()) {
            JSONObject nested = new JSONObject();
            for (Map.Entry<String, Integer> e2 : e.getValue().entrySet()) nested.put(e2.getKey(), e2.getValue());
            root.put(e.getKey(), nested);
        }
        return root;
    }

    /**
     * Serializes the snapshot to four JSON strings and writes them in one prefs commit with apply.
     * The lastSaved* strings are set before the write, so the change listener sees this engine's
     * own values and leaves dirty alone. A serialization failure is logged and nothing is written.
     */
    private void writeSnapshotToPrefs(Map<String, Integer> words,
                                      Map<String, Map<String, Integer>> bigrams,
                                      Map<String, Map<String, Integer>> trigrams,
                                      Map<String, String> tags) {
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
                AppLogger.log("PredictionEngine", "writeSnapshotToPrefs()", e);
            }
        }
    }

    /**
     * Sends a pending save to the background writer now instead of waiting for the timer; nothing
     * happens if none is pending.
     */
    public synchronized void flushPendingSave() {
        if (!saveScheduled) return;
        saveHandler.removeCallbacks(saveRunnable);
        saveScheduled = false;
        saveToPrefsAsync();
    }

    /**
     * Builds the snapshot and hands it to prefs before returning. apply still writes the file to
     * disk in the background.
     */
    public synchronized void flushPendingSaveBlocking() {
        if (!saveScheduled) return;
        saveHandler.removeCallbacks(saveRunnable);
        saveScheduled = false;
        saveToPrefs();
    }

    /**
     * Replaces the learned tables with stored contents; a missing or empty string leaves that
     * table empty. Non-numeric counts read as 1. On a parse error the tables keep what was read so
     * far, and the fold index is rebuilt either way.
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
     * The Arabic layout or the Urdu Latin mode outranks Hindi and Bangla.
     */
    private int expectedScript(boolean isArabic) {
        if (isArabic || latinIsUrdu) return SCRIPT_ARABIC;
        if (latinIsHindi) return SCRIPT_HINDI;
        if (latinIsBangla) return SCRIPT_BANGLA;
        return SCRIPT_LATIN;
    }

    /** foldUncached through FOLD_CACHE. */
    private static String fold(String s) {
        String f = FOLD_CACHE.get(s);
        if (f == null) {
            f = foldUncached(s);
            FOLD_CACHE.put(s, f);
        }
        return f;
    }

    /**
     * The lookup key of a word: lower case, without Arabic harakat and tatweel, and with the hamza
     * and madda alefs written as a bare alef. Latin accents stay. It reads no static field of this
     * class, so the static blocks can call it before the fields below them are set.
     */
    private static String foldUncached(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= '\u064B' && c <= '\u065F') || c == '\u0670' || c == '\u0640') continue;
            sb.append(c == '\u0623' || c == '\u0625' || c == '\u0622' || c == '\u0671' ? '\u0627' : c);
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * The script class (SC_*) of a word's letters and marks; SC_NEUTRAL when it has none, -1 when
     * two scripts mix. Urdu is written in the Arabic class.
     */
    private static int scriptOf(String w) {
        int sc = SC_NEUTRAL;
        for (int i = 0; i < w.length(); ) {
            int cp = w.codePointAt(i);
            i += Character.charCount(cp);
            int c;
            switch (Character.UnicodeScript.of(cp)) {
                case LATIN: c = SC_LATIN; break;
                case ARABIC: c = SC_ARABIC; break;
                case DEVANAGARI: c = SC_DEVA; break;
                case BENGALI: c = SC_BANGLA; break;
                default: continue;
            }
            if (sc == SC_NEUTRAL) sc = c;
            else if (sc != c) return -1;
        }
        return sc;
    }

    /** True when the whole word is in the script the active layout writes; scripts never mix. */
    private boolean scriptOk(String w, boolean isArabic) {
        return scriptOf(w) == expectedScript(isArabic);
    }

    /**
     * Sets the language Latin-path input is treated as. "es", "hi", "fr", "ur", "id" and "bn" raise
     * their flag; "en", "ar", null and anything else leave every flag down.
     */
    public synchronized void setActiveLatinLanguage(String code) {
        activeLangCode = code;
        latinIsSpanish = "es".equals(code);
        latinIsHindi = "hi".equals(code);
        latinIsFrench = "fr".equals(code);
        latinIsUrdu = "ur".equals(code);
        latinIsIndonesian = "id".equals(code);
        latinIsBangla = "bn".equals(code);
    }

    /**
     * Tags a learned word "ar" or with the active Latin tag; during training a word that already
     * had a tag keeps it.
     */
    private void tagLatinWord(String word, boolean isArabic, boolean existedBefore) {
        if (existedBefore && keepKnownTags && learnedWordLatinTag.containsKey(word)) return;
        learnedWordLatinTag.put(word, isArabic ? "ar" : activeLatinTag());
    }

    /** Whether a learned word may be offered on the Arabic layout or on the active Latin one. */
    private boolean learnedAllowed(String word, boolean isArabic) {
        return isArabic ? scriptOk(word, true) && arabicTagOk(word) : latinWordAllowed(word);
    }

    /** In the active Latin layout's script and learned untagged or under the active Latin tag. */
    private boolean latinWordAllowed(String word) {
        String tag = learnedWordLatinTag.get(word);
        return scriptOk(word, false) && (tag == null || tag.equals(activeLatinTag()));
    }

    /** Learned untagged or on the Arabic layout, so Urdu-layout words stay out of Arabic. */
    private boolean arabicTagOk(String word) {
        String tag = learnedWordLatinTag.get(word);
        return tag == null || "ar".equals(tag);
    }

    /**
     * A word the engine knows: learned, in the Arabic or the active Latin base dictionary, or, in
     * Spanish and French, one AccentExceptions lists as a real word that keeps no accent.
     */
    private boolean isTrustedWord(String word) {
        String f = fold(word);
        return learnedByFold.containsKey(f) || baseArByFold.containsKey(f) || currentLatinByFold().containsKey(f)
                || (latinIsSpanish && AccentExceptions.isRealSpanish(f)) || (latinIsFrench && AccentExceptions.isRealFrench(f));
    }

    /** Learned data stays out of suggestions in incognito mode while hiding it there is on. */
    private boolean personalOff() {
        return keyboardPrefs.isIncognitoMode() && keyboardPrefs.isHideLearnedInIncognito();
    }

    /** Drops the combining accents that NFD splits off, so "canción" gives "cancion". */
    private static String stripLatinAccents(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[\\u0300-\\u036f]", "");
    }

    /**
     * Spanish and French only: the most frequent dictionary word whose accent-stripped fold is the
     * typed fold. The words AccentExceptions lists never get here: isTrustedWord knows them.
     */
    private String accentRestoration(String tf) {
        TreeMap<String, List<String>> bare = currentBareIndex();
        List<String> forms = bare == null ? null : bare.get(tf);
        if (forms == null) return null;
        String best = null;
        int bestFreq = 0;
        for (String w : forms) {
            Integer f = currentLatinWords().get(w);
            if (f != null && f > bestFreq) { best = w; bestFreq = f; }
        }
        return best;
    }
}
