package com.zenterel.keyboard;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Learns personal words, bigrams and trigrams, and ranks them against the built-in Arabic and
 * Latin dictionaries. Most public methods synchronize on the engine.
 */
public class PredictionEngine {

    // ==========================================
    //  1. DATABASE MEMORY STRUCTURES
    // ==========================================
    private final Map<String, Integer> learnedWords = new HashMap<>();
    /**
     * The outer key is the fold of the previous word. Inner keys keep the learned spelling.
     */
    private final Map<String, Map<String, Integer>> learnedBigrams = new HashMap<>();
    // Trigrams: fold(w1) + unit separator + fold(w2) -> next word -> frequency.
    private final Map<String, Map<String, Integer>> learnedTrigrams = new HashMap<>();

    private final Map<String, Integer> baseArWords = new HashMap<>();
    private final Map<String, Map<String, Integer>> baseArBigrams = new HashMap<>();

    private final Map<String, Integer> baseEnWords = new HashMap<>();
    private final Map<String, Map<String, Integer>> baseEnBigrams = new HashMap<>();

    // Fold-keyed sorted indexes: a prefix match is subMap(prefix, prefix + U+FFFF).
    private final TreeMap<String, List<String>> baseArByFold = new TreeMap<>();
    /**
     * This pattern is anchored to the start and the end, so inner dots in an address survive.
     */
    private static final Pattern EMAIL_EDGE_PUNCT =
            Pattern.compile("^[،.؟!؛:\\\",()।॥]+|[،.؟!؛:\\\",()।॥]+$");
    private static final Pattern ALL_PUNCT =
            Pattern.compile("[،.؟!؛:\\\",()।॥¿¡«»۔]");
    private static final Set<String> COMMON_TLDS = new HashSet<>(Arrays.asList(
            "com", "net", "org", "edu", "gov", "mil", "int",
            "info", "biz", "name", "pro", "io", "co", "me",
            "app", "dev", "xyz", "online", "site", "tech",
            "cloud", "ai", "store", "shop"));

    /**
     * This index maps a fold to the learned spellings that share it. It must be rebuilt whenever
     * learnedWords is rewritten.
     */
    private final TreeMap<String, List<String>> learnedByFold = new TreeMap<>(); // learned words by fold

    // Language code of the active Latin layout.
    private volatile String activeLangCode;
    /** Whether the active Latin layout is French. */
    private volatile boolean latinIsFrench = false; // enables French elision splitting
    private volatile boolean latinIsUrdu = false; // allows learning text with Urdu-only letters
    /** Learned word -> language tag. */
    private final Map<String, String> learnedWordLatinTag = new HashMap<>();

    // Raised during curated training (learnTrainingSentence).
    private boolean keepKnownTags = false;

    private volatile boolean learningAllowed = true;
    private volatile boolean dirty = true;
    private volatile boolean ready = false;
    // Raised while the French elision path recurses into getThreeSuggestions.
    private boolean noSlotPadding = false;
    private final KeyboardPreferences keyboardPrefs;

    private void addArWord(String w, int f) { baseArWords.put(w, f); }
    private void addEnWord(String w, int f) { baseEnWords.put(w, f); }
    /**
     * A repeated pair overwrites the earlier frequency instead of adding to it.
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
        if (word == null) return "";
        String t = word.trim();
        // indexOf > 0 means an '@' at index 0 does not count, so "@name" loses all listed
        // punctuation.
        if (t.indexOf('@') > 0) return EMAIL_EDGE_PUNCT.matcher(t).replaceAll("");
        return ALL_PUNCT.matcher(t).replaceAll("");
    }

    /**
     * A token of 64 characters passes the length check and 65 does not. A leading '@' is rejected
     * before the regex runs.
     */
    static boolean looksLikeEmail(String token) {
        if (token == null || token.length() > 64) return false;
        int at = token.indexOf('@');
        if (at < 1) return false;
        if (!token.matches("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$")) return false;
        int atIdx = token.indexOf('@');
        String localPart = token.substring(0, atIdx);
        String domain = token.substring(atIdx + 1).toLowerCase(Locale.ROOT);
        if (localPart.startsWith(".") || localPart.endsWith(".") || localPart.contains("..")) return false;
        if (domain.startsWith(".") || domain.startsWith("-") || domain.contains("..")
                || domain.contains(".-") || domain.contains("-.")) return false;
        if (TYPO_DOMAINS.contains(domain)) return false;
        String tld = domain.substring(domain.lastIndexOf('.') + 1);
        return tld.length() == 2 || COMMON_TLDS.contains(tld);
    }

    /**
     * Re-reads the persisted tables from storage. Does nothing until the engine
     * is ready.
     */
    public synchronized void reloadFromStorage() {
        // Reloading clears dirty, so the next suggestion call does not load the tables again.
        if (!ready) return;
        loadFromPrefs();
        dirty = false;
    }

    public void learnWordAndTransition(String currentWord, String previousWord, boolean isArabic) {
        learnWordAndTransition(currentWord, previousWord, "", isArabic);
    }

    public synchronized void learnWordAndTransition(
            String currentWord,
            String previousWord,
            String secondPreviousWord,
            boolean isArabic) {
        // Nothing is learned while not ready, with auto-learn off, in incognito mode, or when
        // learningAllowed is false.
        if (!ready || !learningAllowed || !keyboardPrefs.isAutoLearnEnabled()
                || keyboardPrefs.isIncognitoMode()) return;

        String clean = normalize(currentWord);
        if (!isLearnable(clean)) return;

        // Scripts must never mix in the learned data; this is the single entry
        // point where every word is learned, so the check lives here.
        if (!scriptOk(clean, isArabic)) return;
        // Arabic learning rejects words with Urdu-only letters even when the script check passes.
        if (isArabic && hasUrduOnlyLetters(clean)) return;

        // A new learnedByFold entry is added only when findExistingKey returned null, so repeat
        // learning does not add duplicate spellings to a bucket.
        String existingEntry = findExistingKey(clean);
        String finalKey = (existingEntry != null) ? existingEntry : clean;
        boolean existedBefore = learnedWords.containsKey(finalKey);
        int freq = existedBefore ? learnedWords.get(finalKey) : 0;
        learnedWords.put(finalKey, freq + 1);
        // existedBefore is passed through so tagging can tell a first sighting from a repeat.
        tagLatinWord(finalKey, isArabic, existedBefore);
        if (existingEntry == null) {
            String fold = fold(finalKey);
            List<String> bucket = learnedByFold.get(fold);
            if (bucket == null) { bucket = new ArrayList<>(1); learnedByFold.put(fold, bucket); }
            bucket.add(finalKey);
        }

        String prev = normalize(previousWord);
        if (isLearnable(prev)) {
            String prevFold = fold(prev);
            Map<String, Integer> innerMap = learnedBigrams.get(prevFold);
            if (innerMap == null) { innerMap = new HashMap<>(); learnedBigrams.put(prevFold, innerMap); }
            // Successors are matched by fold, so spelling variants share one count under whichever
            // spelling was stored first. If several keys share the fold, HashMap iteration order
            // picks one.
            String existing = innerMap.keySet().stream()
                    .filter(k -> fold(k).equals(fold(clean))).findFirst().orElse(null);
            String bigKey = existing != null ? existing : finalKey;
            int bigFreq = innerMap.containsKey(bigKey) ? innerMap.get(bigKey) : 0;
            innerMap.put(bigKey, bigFreq + 1);
            // Pruning runs after the increment, so a new successor with count 1 can itself be the
            // entry removed when it ties for the lowest count.
            pruneTransitions(innerMap);
            String prev2 = normalize(secondPreviousWord);
            if (isLearnable(prev2)) {
                // The unit separator keeps the two folds from running together, so "ab"+"c" and
                // "a"+"bc" give different keys.
                String trigramKey = fold(prev2) + "\u001F" + prevFold;
                Map<String, Integer> triInner = learnedTrigrams.get(trigramKey);
                if (triInner == null) {
                    // Eviction happens only before a new context is created, so the table never
                    // grows past 1500 contexts. Existing contexts grow without it.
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

        pruneWords();
        scheduleSave();
    }

    /**
     * Contexts are ranked by the sum of their successor counts, and on ties the first one iterated
     * is removed.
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
     * At most one entry is removed per call. This holds each map at 32 only because every
     * increment is followed by a prune.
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
     * Above 8000 entries, the 6000 highest counts are kept. Among equal counts, HashMap iteration
     * order decides which survive. Tags and the fold index must follow, or they would point at
     * dropped words.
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

    private static boolean hasUrduOnlyLetters(String w) {
        for (int i = 0; i < w.length(); i++) {
            if ("\u0679\u0688\u0691\u06ba\u06d2\u06be\u06c1\u06af\u0686\u067e\u06a9\u06cc\u0698".indexOf(w.charAt(i)) >= 0) return true;
        }
        return false;
    }

    /** Learns host / IME-sent text. Text with Urdu-only letters is learned only
     *  when the active layout is Urdu. */
    public synchronized void learnFullSentence(String fullSentence) {
        if (fullSentence == null || !ready) return;
        boolean hasUrdu = hasUrduOnlyLetters(fullSentence);
        // Text with Urdu-only letters is dropped as a whole unless the Urdu layout is active.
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
            // A word counts as Arabic only when scriptOf returns 2 and the sentence has no
            // Urdu-only letters.
            boolean arabic = scriptOf(word) == 2 ? !hasUrdu : false;
            // No second previous word is passed, so this path never learns trigrams.
            learnWordAndTransition(word, prev, arabic);
        }
    }

    /**
     * Train from curated corpus text. Temporarily activates the given language
     * while the sentence is learned.
     */
    public synchronized void learnTrainingSentence(String fullSentence, String langCode) {
        // The previous language is restored in finally, so a failure while learning cannot leave
        // the training language active.
        if (fullSentence == null || !ready || langCode == null) return;
        String previousLang = activeLangCode;
        setActiveLatinLanguage(langCode);
        boolean arabic = "ar".equals(langCode);
        String[] words = fullSentence.trim().split("\\s+");
        List<String> seq = new ArrayList<>();
        for (String w : words) {
            String clean = normalize(w);
            if (!clean.isEmpty()) seq.add(clean);
        }
        // Training passes the second previous word, so trigrams are learned here, unlike
        // learnFullSentence.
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
     * There is no sentence-level Urdu filter here. learnWordAndTransition still rejects Urdu-only
     * letters when isArabic is true.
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

    public List<String> getThreeSuggestions(String rawPrefix, String previousWord, boolean isArabic) {
        return getThreeSuggestions(rawPrefix, previousWord, "", isArabic);
    }

    public synchronized List<String> getThreeSuggestions(
            String rawPrefix, String previousWord, String secondPreviousWord, boolean isArabic) {
        if (!ready) return placeholderSlots(isArabic);
        // Tables are loaded lazily on the first suggestion after being marked dirty. dirty starts
        // true, so the first call always loads.
        if (dirty) { loadFromPrefs(); dirty = false; }
        String prefix = normalize(rawPrefix);
        String prev = normalize(previousWord);

        // The check uses the raw trimmed text, because normalize may already have removed
        // punctuation that marks a link.
        if (!prefix.isEmpty() && looksLikeLinkOrHasNoLetters(rawPrefix == null ? "" : rawPrefix.trim())) {
            // Typing guard: never offer corrections for plain addresses/numbers.
            // A configured shortcut for the exact prefix supersedes it.
            if (keyboardPrefs == null || keyboardPrefs.findShortcutExpansion(prefix) == null) {
                // Three empty strings clear the row, unlike placeholderSlots or
                // formatToThreeSlots.
                return Arrays.asList("", "", "");
            }
        }

        // French elision: suggest for the part after the apostrophe and put the
        // elided part back in front of each result. The recursion runs on the
        // Latin path and noSlotPadding guards against re-entry.
        if (!isArabic && latinIsFrench && !noSlotPadding) {
            // Example: if the split gives "l'" and "am", a suggestion "ami" comes back as "l'ami".
            // Empty slots stay empty instead of becoming the bare elided part.
            String[] fp = splitFrenchElision(prefix);
            if (fp != null && !fp[1].isEmpty()
                    && !hasWordStartingWith(fold(prefix.replace('\u2019', '\''))))
            // Skip splitting when a known word starts with the whole apostrophe prefix.
            {
                noSlotPadding = true;
                List<String> rightSlots;
                // The recursion passes isArabic false and keeps both previous words, so context
                // scoring still applies to the part after the apostrophe.
                try { rightSlots = getThreeSuggestions(fp[1], previousWord, secondPreviousWord, false); }
                finally { noSlotPadding = false; }
                List<String> mid = new ArrayList<>(rightSlots.size());
                for (String r : rightSlots)
                    mid.add(r == null || r.isEmpty() ? "" : fp[0] + r);
                return mid;
            }
        }

        Map<String, Integer> baseWords = isArabic ? baseArWords : currentLatinWords();
        Map<String, Map<String, Integer>> baseBigrams = isArabic ? baseArBigrams : currentLatinBigrams();

        Map<String, Integer> candidateFreq = new HashMap<>();

        if (prefix.isEmpty()) {
            if (prev.isEmpty() || !keyboardPrefs.isNextWordPredictionEnabled()) return formatToThreeSlots(Collections.emptyList(), isArabic);
            String prevFold = fold(prev);

            String trigramMatch = null;
            int bestTriScore = -1;
            String prev2 = normalize(secondPreviousWord);
            if (!prev2.isEmpty()) {
                String trigramKey = fold(prev2) + "\u001F" + prevFold;
                Map<String, Integer> triInner = personalOff() ? null : learnedTrigrams.get(trigramKey);
                if (triInner != null) {
                    for (Map.Entry<String, Integer> e : triInner.entrySet()) {
                        String word = e.getKey();
                        if (!isTrustedWord(word) || !learnedAllowed(word, isArabic)) continue;
                        // Scores add across sources. Example: a word seen twice after this trigram
                        // scores 80*2+400 = 560. If it was also seen twice after prev, the bigram
                        // pass adds 40*2+200, for 840 in total.
                        candidateFreq.put(word, (candidateFreq.containsKey(word) ? candidateFreq.get(word) : 0) + 80 * e.getValue() + 400);
                        // trigramMatch is the single strongest trigram successor. On ties the
                        // first one iterated is kept. It seeds the two-word chain below.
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
            // If the folded key finds nothing, a table stored under the unfolded previous word is
            // tried.
            if (inner == null && !personalOff()) {
                inner = learnedBigrams.get(prev);
            }
            if (inner != null) {
                for (Map.Entry<String, Integer> e : inner.entrySet()) {
                    String word = e.getKey();
                    if (!isTrustedWord(word) || !learnedAllowed(word, isArabic)) continue;
                    candidateFreq.put(word, (candidateFreq.containsKey(word) ? candidateFreq.get(word) : 0) + 40 * e.getValue() + 200);
                }
            }
            Map<String, Integer> baseNext = baseBigrams.get(prevFold);
            if (baseNext != null) {
                for (Map.Entry<String, Integer> e : baseNext.entrySet()) {
                    String word = e.getKey();
                    candidateFreq.put(word, (candidateFreq.containsKey(word) ? candidateFreq.get(word) : 0) + e.getValue());
                }
            }

            if (trigramMatch != null) {
                Map<String, Integer> chainInner = learnedBigrams.get(fold(trigramMatch));
                if (chainInner != null && !chainInner.isEmpty()) {
                    String bestChain = null; int bestChainScore = -1;
                    for (Map.Entry<String, Integer> ce : chainInner.entrySet()) {
                        if (ce.getValue() > bestChainScore) { bestChainScore = ce.getValue(); bestChain = ce.getKey(); }
                    }
                    // The phrase "trigramMatch bestChain" is offered only when the chained bigram
                    // has been seen at least 3 times. It gets a fixed score of 100000.
                    if (bestChain != null && bestChainScore >= 3 && isTrustedWord(bestChain) && learnedAllowed(bestChain, isArabic))
                        candidateFreq.put(trigramMatch + " " + bestChain, 100000);
                }
            }
            return formatToThreeSlots(sortKeysByScoreDesc(candidateFreq), isArabic);
        }

        String prefixFold = fold(prefix);

        // A shortcut expansion for the exact prefix outranks every other candidate.
        String shortcutWord = keyboardPrefs.findShortcutExpansion(prefix);
        if (shortcutWord != null && !shortcutWord.isEmpty())
            candidateFreq.put(shortcutWord, 999999);

        if (!prev.isEmpty()) {
            String prevFold = fold(prev);
            Map<String, Integer> arrMap = personalOff() ? null : learnedBigrams.get(prevFold);
            if (arrMap == null && !personalOff()) arrMap = learnedBigrams.get(prev);
            if (arrMap != null) {
                for (Map.Entry<String, Integer> e : arrMap.entrySet()) {
                    String cw = e.getKey();
                    // The exact typed word is excluded, because the row adds the raw prefix
                    // separately. Learned successors score 60*count+250, and base successors score
                    // 3*count.
                    if (fold(cw).startsWith(prefixFold) && !cw.equals(prefix) && isTrustedWord(cw) && learnedAllowed(cw, isArabic)) {
                        // Prefixes shorter than 3 characters never complete to e-mail addresses.
                        if (prefixFold.length() >= 3 || cw.indexOf('@') < 0) {
                        candidateFreq.put(cw, (candidateFreq.containsKey(cw) ? candidateFreq.get(cw) : 0) + 60 * e.getValue() + 250);
                        }
                    }
                }
            }
            Map<String, Integer> baseArr = baseBigrams.get(prevFold);
            if (baseArr != null) {
                for (Map.Entry<String, Integer> e : baseArr.entrySet()) {
                    String cw = e.getKey();
                    if (fold(cw).startsWith(prefixFold) && !cw.equals(prefix)) {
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
                // Index entries that have no count in learnedWords are skipped.
                if (!isTrustedWord(word) || !learnedAllowed(word, isArabic) || (prefixFold.length() < 3 && word.indexOf('@') >= 0)) continue;
                Integer frequency = learnedWords.get(word);
                if (frequency == null) continue;
                candidateFreq.put(word, (candidateFreq.containsKey(word) ? candidateFreq.get(word) : 0) + 40 * frequency + 200);
            }
        }

        // Base dictionary.
        TreeMap<String, List<String>> baseIndex = (isArabic ? baseArByFold : currentLatinByFold());
        addTopBaseCandidates(baseIndex.subMap(prefixFold, upperFold).values(), baseWords, candidateFreq);

        // For an accentless prefix, also offer base forms found through the
        // accent-stripped index whose own fold does not already start with the
        // prefix (those were offered above).
        TreeMap<String, List<String>> bareIndex = isArabic ? null : currentBareIndex();
        // The accent-stripped index is used only when the prefix has no accents to strip.
        // Otherwise the folded index above is the only base source.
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

        // This is captured before the near-miss pass, so an inline fix is offered only when real
        // prefix matches existed.
        boolean foundMainPrefixMatches = !candidateFreq.isEmpty();

        // Near-miss search runs only when nothing matched and the prefix has 3 or more characters.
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
        // Row order: the top candidate, then an inline fix whose fold differs from it, then the
        // raw prefix unless the top candidate already folds to it, then the remaining candidates
        // that do not fold to the prefix. Example: prefix "hel" with sorted [hello, help] gives
        // hello, hel, help when no inline fix applies.
        if (!sortedWords.isEmpty()) finalCandidates.add(sortedWords.get(0));

        // add inline auto-fix if available and it's not the first suggestion anyway
        if (foundMainPrefixMatches) {
            String inlineFix = findInlineFix(prefix, prefixFold, isArabic);
            if (inlineFix != null && (finalCandidates.isEmpty() || !fold(inlineFix).equals(fold(finalCandidates.get(0))))) {
                finalCandidates.add(inlineFix);
            }
        }

        if (sortedWords.isEmpty() || !fold(sortedWords.get(0)).equals(foldedPrefix)) finalCandidates.add(prefix);

        // The loop stops at three entries, but the entries added above may already fill the row.
        for (int i = 1; i < sortedWords.size() && finalCandidates.size() < 3; i++) {
            String curr = sortedWords.get(i);
            String currFold = fold(curr);
            if (!currFold.equals(foldedPrefix)) finalCandidates.add(curr);
        }

        if (finalCandidates.isEmpty()) finalCandidates.add(prefix);
        return formatToThreeSlots(finalCandidates, isArabic);
    }

}
