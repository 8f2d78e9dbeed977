package com.zenterel.keyboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PredictionEngine {

    private final Map<String, Integer> learnedWords = new HashMap<>();
    private final Map<String, Integer> baseHiWords = new HashMap<>();
    private final Map<String, Map<String, Integer>> baseHiBigrams = new HashMap<>();
    private final Map<String, Map<String, Integer>> baseUrBigrams = new HashMap<>();
    private final TreeMap<String, List<String>> learnedByFold = new TreeMap<>();

    /**
     * Accepts only words worth remembering. Null is rejected. Anything passing looksLikeEmail is
     * accepted before the length and character checks, so an email address of any length, with '@'
     * or digits, is still learnable.
     */
    private static boolean isLearnable(String w) {
        if (w == null) return false;
        if (looksLikeEmail(w)) return true;
        int len = w.length();
        // Single characters and anything longer than 24 chars are rejected, so "a" and a pasted
        // long token are never learned.
        if (len < 2 || len > 24) return false;
        for (int i = 0; i < len; i++) {
            char c = w.charAt(i);
            // A single digit anywhere rejects the word, so "abc1" and "2day" are not learned.
            if (Character.isDigit(c)) return false;
            if (c == '@' || c == '/' || c == '\\' || c == ':' || c == '_' ||
                    c == '#' || c == '=' || c == '+' || c == '*') return false;
            if (c >= '\u0660' && c <= '\u0669') return false;
        }
        return true;
    }

    /**
     * Returns the stored spelling for a word: an exact match first, then the first key sharing its
     * folded form, else null. This relies on learnedByFold being rebuilt after every change to
     * learnedWords; a stale index can return a key that no longer exists.
     */
    private String findExistingKey(String word) {
        if (learnedWords.containsKey(word)) return word;
        String folded = fold(word);
        List<String> keys = learnedByFold.get(folded);
        // With several spellings under one fold, get(0) is whichever was listed first. The lists
        // are filled in HashMap iteration order, so which spelling wins is not defined by
        // insertion order.
        if (keys != null && !keys.isEmpty()) return keys.get(0);
        return null;
    }

    /**
     * Clears target and regroups every key of source under foldUncached(key). Two keys that fold
     * alike share one list, e.g. two spellings of the same word produce one entry with a list of
     * size 2.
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
     * Must run after learnedWords changes so findExistingKey sees current keys. Unlike
     * buildFoldIndex, this groups by fold rather than foldUncached.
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

    /**
     * A repeated unigram keeps its last frequency, and a repeated bigram pair keeps its last
     * score, because each add is a map put.
     */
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
        // Only complete triples are read. With length 7, i takes 0 and 3, then stops at 6 because
        // 8 < 7 fails, so a trailing partial triple is ignored.
        for (int i = 0; i + 2 < UR_BIGRAMS.length; i += 3) {
            // Only the first word is folded, matching how addHiBigram keys its map. The next word
            // keeps its original spelling.
            String word1 = fold(UR_BIGRAMS[i]);
            String word2 = UR_BIGRAMS[i + 1];
            // A score that is not a plain integer throws NumberFormatException and aborts loading
            // of the remaining triples.
            int weight = Integer.parseInt(UR_BIGRAMS[i + 2]);
            Map<String, Integer> w1_map = baseUrBigrams.get(word1);
            if (w1_map == null) {
                w1_map = new HashMap<>();
                baseUrBigrams.put(word1, w1_map);
            }
            // A repeated (word1, word2) pair keeps the last score. Pairs whose first words fold
            // alike merge into one inner map.
            w1_map.put(word2, weight);
        }
    }

    private void addHiWord(String word, int frequency) {
        // Stored under the exact spelling, not folded, unlike the bigram keys.
        baseHiWords.put(word, frequency);
    }

    /**
     * The previous word is stored folded, so lookups must fold it too. The suggested word2 is kept
     * as written so it is shown unchanged.
     */
    private void addHiBigram(String word1, String word2, int score) {
        String w1 = fold(word1);
        Map<String, Integer> w1_map = baseHiBigrams.get(w1);
        if (w1_map == null) {
            w1_map = new HashMap<>();
            baseHiBigrams.put(w1, w1_map);
        }
        // A second score for the same pair replaces the first rather than adding to it.
        w1_map.put(word2, score);
    }

}
