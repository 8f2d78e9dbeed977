package com.zenterel.keyboard;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PredictionEngine {

    /**
     * Group 2 accepts both the straight and the typographic apostrophe. (?i) lets prefixes match
     * in any case, and (.*) may be empty.
     */
    private static final Pattern FR_ELISION = Pattern.compile(
            "^(?i)(jusqu|lorsqu|puisqu|quoiqu|quelqu|aujourd|qu|c|j|l|d|n|m|t|s)(['\u2019])(.*)$");

    private static final String[] QWERTY_ROWS = {"qwertyuiop", "asdfghjkl", "zxcvbnm"};
    private static final String[] AZERTY_ROWS = {"azertyuiop", "qsdfghjklm", "wxcvbn"};
    private static final String[] SPANISH_ROWS = {"qwertyuiop", "asdfghjkl\u00f1", "zxcvbnm"};

    private static final Map<String, String> COMMON_EN_TYPOS = new HashMap<>();
    private static final Map<String, String> COMMON_ES_TYPOS;
    private static final Map<String, String> COMMON_AR_TYPOS;
    private static final Map<String, String> COMMON_HI_TYPOS;
    private static final Map<String, String> COMMON_FR_TYPOS;
    private static final Map<String, String> COMMON_UR_TYPOS;
    private static final Set<String> EN_NOT_SURE;

    private final Map<String, Integer> learnedWords = new HashMap<>();
    private final Map<String, Integer> baseArWords = new HashMap<>();
    /**
     * Maps a folded key to the words that share it. The sorted order lets prefix lookups use
     * ceilingKey.
     */
    private final TreeMap<String, List<String>> baseArByFold = new TreeMap<>();
    private final TreeMap<String, List<String>> learnedByFold = new TreeMap<>();

    private volatile boolean latinIsSpanish = false;
    private volatile boolean latinIsHindi = false;
    private volatile boolean latinIsFrench = false;
    private volatile boolean latinIsUrdu = false;
    private volatile boolean latinIsIndonesian = false;
    private volatile boolean latinIsBangla = false;
    private volatile boolean ready = false;
    private final KeyboardPreferences keyboardPrefs;

    private void addTopBaseCandidates(Collection<List<String>> lists, Map<String, Integer> baseFreq, Map<String, Integer> out) {
        // The comparator is ascending, so the head is the lowest kept score and is evicted when a
        // better one arrives. At most 14 words are kept.
        PriorityQueue<Map.Entry<String, Integer>> pqMax = new PriorityQueue<>(15, (a, b) -> Integer.compare(((Map.Entry<String, Integer>) a).getValue(), ((Map.Entry<String, Integer>) b).getValue()));
        for (List<String> l : lists) {
            for (String w : l) {
                Integer f = baseFreq.get(w);
                if (f == null) continue;
                Integer bump = out.get(w);
                // A word's existing score in out is added to its base frequency, and the sum is
                // written back over it.
                int score = f + (bump != null ? bump : 0);
                if (pqMax.size() < 14) {
                    pqMax.add(new AbstractMap.SimpleEntry<>(w, score));
                } else if (score > pqMax.peek().getValue()) {
                    pqMax.poll();
                    pqMax.add(new AbstractMap.SimpleEntry<>(w, score));
                }
            }
        }
        for (Map.Entry<String, Integer> e : pqMax) {
            out.put(e.getKey(), e.getValue());
        }
    }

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

    static boolean looksLikeLinkOrHasNoLetters(String token) {
        if (token == null || token.isEmpty()) {
            return false;
        }
        String lower = token.toLowerCase(Locale.ROOT);
        if (lower.contains("://") || lower.startsWith("www.")) {
            return true;
        }
        // Walk by code point so a character outside the BMP counts once. A token with no letter,
        // such as "123!", returns true.
        for (int i = 0; i < token.length(); ) {
            int cp = token.codePointAt(i);
            if (Character.isLetter(cp)) {
                return false;
            }
            i += Character.charCount(cp);
        }
        return true;
    }

    public synchronized String findAutoCorrection(String token, boolean ar) {
        return findAutoCorrection(token, ar, false);
    }

    
    private static String[] splitFrenchElision(String word) {
        if (word == null) {
            return null;
        }
        Matcher matcher = FR_ELISION.matcher(word);
        if (!matcher.matches()) {
            return null;
        }
        // Returns the prefix with its apostrophe, then the rest: "J'aime" gives "J'" and "aime".
        // Returns null when there is no elision.
        return new String[]{matcher.group(1) + matcher.group(2), matcher.group(3)};
    }

    private boolean hasWordStartingWith(String prefix) {
        // ceilingKey gives the smallest key not below the prefix; if any key starts with the
        // prefix, this one does.
        String k = currentLatinByFold().ceilingKey(prefix);
        if (k != null && k.startsWith(prefix)) {
            return true;
        }
        k = learnedByFold.ceilingKey(prefix);
        return k != null && k.startsWith(prefix);
    }

public synchronized String findAutoCorrection(String token, boolean ar, boolean keyboardCorrection) {
        if (!ready) {
            return null;
        }
        if (isProtectedToken(token)) {
            return null;
        }
        String w = normalize(token);
        // Tokens shorter than three characters after normalising are never corrected.
        if (w.length() < 3) {
            return null;
        }
        if (!ar && latinIsFrench) {
            String[] elision = splitFrenchElision(w);
            if (elision != null) {
                // Check both apostrophe forms, so an entry stored with a straight apostrophe also
                // matches a typed U+2019.
                if (isTrustedWord(w.replace('\u2019', '\'')) || isTrustedWord(w)) {
                    return null;
                }
                String tail = elision[1];
                if (tail.length() < 3) {
                    return null;
                }
                // Only the part after the apostrophe is corrected, and the prefix is reattached as
                // typed.
                String fixedTail = findAutoCorrection(tail, false, keyboardCorrection);
                return fixedTail != null ? elision[0] + fixedTail : null;
            }
        }
        String tf = fold(w);
        String common;
        if (ar) {
            common = COMMON_AR_TYPOS.get(tf);
        } else {
            // When several language flags are set, the first in this order picks the table: Urdu,
            // Hindi, French, Spanish, Bangla, Indonesian, then English.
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
                common = EN_NOT_SURE.contains(tf) ? null : COMMON_EN_TYPOS.get(tf);
            }
        }
        // A typo-table hit wins before the trusted-word check, so a listed typo is corrected even
        // if it is also a known word. Arabic replacements are returned as is; Latin ones copy the
        // token's capitalisation.
        if (common != null) {
            return ar ? common : matchCase(w, common);
        }
        // Words that are already trusted are never corrected.
        if (isTrustedWord(w)) {
            return null;
        }
        // These languages stop after the table lookup; no accent or fuzzy correction is tried for
        // them.
        if ((latinIsHindi || latinIsUrdu || latinIsBangla || latinIsIndonesian) && !ar) {
            return null;
        }
        if (!ar) {
            String accentFix = accentRestoration(tf);
            if (accentFix != null) {
                return matchCase(w, accentFix);
            }
        }
        // Only English gets here, since the other languages return above or are excluded. This
        // lets EN_NOT_SURE entries through once the word is known to be untrusted and has no
        // accent fix.
        if (!ar && !latinIsSpanish && !latinIsHindi && !latinIsFrench && !latinIsIndonesian) {
            String typoFix = COMMON_EN_TYPOS.get(tf);
            if (typoFix != null) {
                return matchCase(w, typoFix);
            }
        }
        Map<String, Integer> scores = new HashMap<>();
        // nearBonus must equal the base score of the pass that filled scores (30 for learned
        // words, 1 for the base dictionary), because the margin check below subtracts it.
        int nearBonus = 30;
        if (!personalOff()) {
            // Learned words are searched first, and the base dictionary only when they give
            // nothing, so scores never mix the two passes.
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
        // Three-letter tokens are corrected only for a swapped pair or a single slip onto a
        // neighbouring key.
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
        // A lone candidate, or a correction the keyboard itself asked for, skips the margin test.
        if (ranked.size() == 1 || keyboardCorrection) {
            return best;
        }
        String bestFold = fold(best);
        if (isAdjacentSwap(tf, bestFold)) {
            return best;
        }
        int topScore = scores.get(best);
        int score2 = scores.get(ranked.get(1));
        // Scores of 100000 and up are treated as carrying the distance-1 bonus.
        boolean topDist1 = topScore >= 100000;
        boolean secondDist1 = score2 >= 100000;
        if (topDist1 && !secondDist1) {
            return best;
        }
        if (topDist1) {
            // Strip the bonuses so only frequencies are compared. With nearBonus 30, a top score
            // of 100530 and a runner-up of 100230 become 500 and 200; 500 >= 2 * 200, so the top
            // word is returned.
            topScore -= nearBonus + 100000;
            score2 -= nearBonus + 100000;
        } else {
            topScore -= nearBonus;
            score2 -= nearBonus;
        }
        // Clamp to 1 so a zero or negative remainder still gives a usable ratio; with the
        // runner-up at 1 the top needs at least 2.
        topScore = Math.max(topScore, 1);
        score2 = Math.max(score2, 1);
        // Correct only when the top candidate is at least twice as strong as the runner-up; a
        // closer race leaves the token alone.
        return topScore >= score2 * 2 ? best : null;
    }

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
        // Uppercase letters and characters missing from the layout give false, as does a == b.
        if (rowA < 0 || rowB < 0 || a == b) {
            return false;
        }
        if (Math.abs(rowA - rowB) > 1) {
            return false;
        }
        // Columns are compared by index in the row string with no stagger, so 'q' and 'a' (both
        // column 0) count as adjacent, as do 'p' and 'l'.
        return Math.abs(colA - colB) <= 1;
    }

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
        // Exactly one position may differ, and its two letters must sit on neighbouring keys.
        return diff >= 0 && keysAdjacent(token.charAt(diff), word.charAt(diff));
    }

    private static String matchCase(String original, String replacement) {
        // All-caps tokens of two or more characters get an all-caps replacement. A single capital
        // letter falls through to the capitalise-first rule.
        if (original.length() > 1 && original.equals(original.toUpperCase(Locale.ROOT))) {
            return replacement.toUpperCase(Locale.ROOT);
        }
        if (Character.isUpperCase(original.charAt(0))) {
            return Character.toUpperCase(replacement.charAt(0)) + replacement.substring(1);
        }
        return replacement;
    }

    private String findInlineFix(String token, String w, boolean ar) {
        // Trust is checked on the raw token here, not on the folded w.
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
     * True only when the strings differ by one swap of neighbouring characters, e.g. "teh" and
     * "the"; identical strings give false.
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

    private void collectNearMissCandidates(String input, TreeMap<String, List<String>> index, Map<String, Integer> frequencies, Map<String, Integer> scores, int baseScore) {
        collectNearMissImpl(input, index, frequencies, scores, baseScore, 0);
    }

    private void collectNearMissCandidates(String input, TreeMap<String, List<String>> index, Map<String, Integer> frequencies, Map<String, Integer> scores, int baseScore, boolean requireLatinScript) {
        collectNearMissImpl(input, index, frequencies, scores, baseScore, requireLatinScript ? 1 : 2);
    }

    private void collectNearMissImpl(String input, TreeMap<String, List<String>> index, Map<String, Integer> frequencies, Map<String, Integer> scores, int baseScore, int scriptMode) {
        int len = input.length();
        // Tokens of five or more characters allow distance 2; shorter ones allow only 1.
        int maxDistance = len >= 5 ? 2 : 1;
        for (Map.Entry<String, List<String>> entry : index.entrySet()) {
            String candKey = entry.getKey();
            if (Math.abs(candKey.length() - len) > maxDistance) {
                continue;
            }
            int dist;
            // A candidate whose first letter differs is held to distance 1, so two-edit matches
            // must keep the first letter.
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
                // Distance 0 is an exact match, not a correction.
                if (dist < 1 || dist > maxDistance) {
                    continue;
                }
                if (dist == 2 && candKey.charAt(0) != input.charAt(0)) {
                    continue;
                }
            }
            for (String candidate : entry.getValue()) {
                Integer freq = frequencies.get(candidate);
                // A candidate needs both a frequency and trusted status.
                if (freq == null || !isTrustedWord(candidate)) {
                    continue;
                }
                // scriptMode 0 applies no filter, 1 keeps Latin-allowed words, and 2 keeps words
                // passing the Arabic script and tag checks.
                if (scriptMode == 1 && !latinWordAllowed(candidate)) {
                    continue;
                }
                if (scriptMode == 2 && (!scriptOk(candidate, true) || !arabicTagOk(candidate))) {
                    continue;
                }
                int prior = scores.containsKey(candidate) ? scores.get(candidate) : 0;
                // Distance-1 candidates get a large bonus so they always outrank distance-2 ones.
                int bonus = dist == 1 ? 100000 : 0;
                scores.put(candidate, prior + baseScore + bonus + Math.min(freq, 99999));
            }
        }
    }

    /**
     * Restricted Damerau-Levenshtein: insert, delete, substitute and adjacent transposition each
     * cost 1, so "teh" to "the" is 1. Any result above maxDist comes back as maxDist + 1.
     */
    private static int editDistance(String a, String b, int maxDist) {
        int la = a.length();
        int lb = b.length();
        if (Math.abs(la - lb) > maxDist) {
            return maxDist + 1;
        }
        // Three rows are kept because a transposition looks back two rows; pp holds row i-2.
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
            // Once every cell in a row exceeds maxDist, the final distance cannot come back under
            // it, so stop early.
            if (rowMin > maxDist) {
                return maxDist + 1;
            }
            // Rotate buffers so the oldest row is reused as the next current row.
            int[] tmp = pp;
            pp = prev;
            prev = curr;
            curr = tmp;
        }
        return prev[lb];
    }

    private List<String> sortKeysByScoreDesc(Map<String, Integer> scores) {
        List<String> keys = new ArrayList<>(scores.keySet());
        // Ties go to the shorter word, then to alphabetical order, so the ranking is
        // deterministic.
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

    private List<String> getTopLearnedWords(boolean ar, int limit) {
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(learnedWords.entrySet());
        Collections.sort(entries, (e1, e2) -> Integer.compare(e2.getValue(), e1.getValue()));
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : entries) {
            if (result.size() >= limit) {
                break;
            }
            String word = entry.getKey();
            // Only words seen at least twice qualify. limit counts accepted words, not entries
            // scanned.
            if (entry.getValue() >= 2 && word.indexOf('@') < 0 && scriptOk(word, ar) && learnedAllowed(word, ar)) {
                result.add(word);
            }
        }
        return result;
    }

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
        String dismissLang = ar ? "ar" : activeLatinTag();
        // Dismissals are stored per language tag, either "ar" or the active Latin tag.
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

    public boolean isDefaultPlaceholderWord(String word, boolean ar) {
        if (word == null) {
            return false;
        }
        // This is an exact, case-sensitive match against the defaults still visible, so a
        // dismissed default is not a placeholder.
        for (String candidate : activeDefaultWords(ar)) {
            if (candidate.equals(word)) {
                return true;
            }
        }
        return false;
    }

    private List<String> placeholderSlots(boolean ar) {
        return Arrays.asList("", "", "");
    }
}
