/*
 * Converts romanized phonetic text to Bangla script in two stages. transliterate peels off
 * backslash escape runs and passes the remaining text to parse. parse splits the text into keys
 * with tokens and tokenAt, then walks the keys once and appends output to a ParseState. That state
 * records what kind of output came last, the last consonant glyph, and whether a conjunct was just
 * formed, so each key's branch can choose between a standalone vowel and a vowel sign, or add a
 * hasant to build a conjunct. All lookup tables are built once into static unmodifiable
 * collections.
 */
package com.zenterel.keyboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Transliterates romanized phonetic input into Bangla script. */
public final class BanglaPhoneticEngine {
    private BanglaPhoneticEngine() {}

    /**
     * Handles only the first backslash run, then recurses on the text after it, so later runs are
     * handled the same way and the text after the last run is parsed.
     */
    public static String transliterate(String input) {
        int escapeStart = input.indexOf('\\');
        if (escapeStart < 0) return parse(input);

        int escapeEnd = escapeStart;
        while (escapeEnd < input.length() && input.charAt(escapeEnd) == '\\') {
            escapeEnd++;
        }
        int count = escapeEnd - escapeStart;
        String before = input.substring(0, escapeStart);
        // The length of the backslash run decides whether the preceding text stays raw and how many backslashes remain.
        boolean keepBefore = count <= 4 ? count == 2 || count == 3 : count % 2 == 1;
        // Worked results for a run of length n: 1 parses the text before it and keeps one
        // backslash; 2 keeps it raw with none; 3 keeps it raw with one; 4 parses it and keeps two;
        // 5 keeps it raw with two; 6 parses it and keeps three.
        int emit = count == 1 ? 1 : count == 2 ? 0 : count == 3 ? 1 : count == 4 ? 2 : count / 2;
        return (keepBefore ? before : parse(before)) + "\\".repeat(emit)
                + transliterate(input.substring(escapeEnd));
    }

    /**
     * Capacity is reserved at twice the input length because one romanized key often yields
     * several Bangla code units. The ng and w branches may consume the following vowel key by
     * advancing i.
     */
    private static String parse(String input) {
        ParseState state = new ParseState(new StringBuilder(input.length() * 2));
        List<String> keys = tokens(input);
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i), next = i + 1 < keys.size() ? keys.get(i + 1) : null;
            Vowel vowel = VOWELS.get(key);
            if (vowel != null) {
                // After a consonant the dependent sign is appended, so o adds nothing and leaves
                // the inherent vowel. After another vowel, o becomes ও instead of অ.
                if (state.before == Before.CONSONANT) state.out.append(vowel.sign);
                else if (state.before == Before.VOWEL)
                    state.out.append("o".equals(key) ? "\u0993" : vowel.letter);
                else state.out.append(vowel.letter);
                state.ended(Before.VOWEL);
            } else if (" ".equals(key)) { state.out.append(' '); state.ended(Before.WORD_START); }
            else if ("r".equals(key)) {
                // An r after a consonant becomes ra-phala (hasant plus র) and keeps before at
                // CONSONANT, so a following vowel still takes its sign form. raPhala lets a later
                // y tell this র from a plain one.
                if (state.before == Before.CONSONANT && state.last != null) {
                    state.out.append(HASANT).append('র');
                    state.last = 'র';
                    state.raPhala = true;
                } else state.consonant("র");
                state.before = Before.CONSONANT;
            } else if ("rr".equals(key)) {
                // rr after a consonant joins both র. Before a vowel, r, R or the end of input it
                // stands as রর. Before anything else it becomes র with hasant, which can form a
                // reph with the consonant typed next; ended(OTHER) stops that consonant from
                // adding another hasant.
                if (state.before == Before.CONSONANT && state.last != null) {
                    state.out.append(HASANT).append("রর");
                    state.before = Before.CONSONANT;
                    state.last = 'র';
                }
                else if (next == null || VOWELS.containsKey(next) || "r".equals(next) || "R".equals(next)) state.consonant("রর");
                else { state.out.append("র\u09cd"); state.ended(Before.OTHER); }
            }
            else if ("y".equals(key) || "z".equals(key)) {
                if (state.before == Before.CONSONANT && state.last != null) {
                    // A plain র followed by hasant and য would render as reph; the zero-width
                    // joiner before the hasant keeps it as র with ya-phala.
                    if (state.last == 'র' && !state.raPhala) {
                        state.out.append(ZWJ).append(HASANT).append('য');
                        // last becomes the AFTER_PHALA marker, which has no JOINS entry, so the
                        // next consonant is not joined onto the phala.
                        state.last = AFTER_PHALA;
                    } else {
                        state.out.append(HASANT).append('য');
                        state.last = AFTER_PHALA;
                    }
                }
                else state.consonant("y".equals(key) ? "\u09af\u09bc" : "য");
            }
            else if ("w".equals(key)) {
                // After a consonant, w adds ba-phala. After a mark such as ং it is the consonant
                // ব. Elsewhere it is the vowel-like ও.
                if (state.before == Before.CONSONANT && state.last != null) {
                    state.out.append(HASANT).append('ব');
                    state.last = AFTER_PHALA;
                } else if (state.before == Before.MARK) state.consonant("ব");
                else if ("a".equals(next) || "e".equals(next)) {
                    // wa and we become ওয়া and ওয়ে, and i++ consumes the vowel key so it is not
                    // emitted a second time.
                    state.out.append("a".equals(next) ? "\u0993\u09af\u09bc\u09be" : "\u0993\u09af\u09bc\u09c7");
                    i++;
                    state.ended(Before.VOWEL);
                } else { state.out.append('ও'); state.ended(Before.VOWEL); }
            }
            else if ("x".equals(key)) state.consonant(state.before == Before.WORD_START ? "এক্স" : "ক্স");
            else if ("ng".equals(key)) {
                // ng before a vowel key spells ঙ্গ with that vowel's sign and consumes the vowel;
                // for example, nga gives ঙ্গা. Otherwise ng is the anusvara ং.
                Vowel suffix = next == null ? null : VOWELS.get(next);
                if (suffix != null) {
                    i++;
                    state.out.append("ঙ্গ").append(suffix.sign);
                    state.ended(Before.VOWEL);
                } else { state.out.append('ং'); state.ended(Before.MARK); }
            }
            else if ("./".equals(key) || "/".equals(key)) {
                // After a consonant, either key only adds a nukta and leaves the consonant state
                // untouched; elsewhere the key is copied literally.
                if (state.before == Before.CONSONANT) state.out.append(NUKTA);
                else { state.out.append(key); state.ended(Before.OTHER); }
            }
            else if (BREAKS.containsKey(key)) {
                // A break leaves before at CONSONANT but clears last, so the next consonant gets
                // no automatic hasant or row-nasal change.
                state.out.append(BREAKS.get(key));
                state.before = Before.CONSONANT;
                state.last = null;
                state.joined = false;
            }
            else if (MARKS.containsKey(key)) { state.out.append(MARKS.get(key)); state.ended(Before.MARK); }
            else if (FORCED.containsKey(key)) { state.out.append(FORCED.get(key)); state.ended(Before.VOWEL); }
            else if (CONSONANTS.containsKey(key)) {
                String out = CONSONANTS.get(key);
                // Only the first code unit of a multi-letter output such as ক্ষ decides whether it
                // joins the preceding consonant. previous is 0 when no consonant precedes.
                char symbol = out.charAt(0), previous = state.last == null ? 0 : state.last;
                // A ন before a ka-row or ca-row consonant is rewritten to that row's nasal.
                Character nasal = previous == 'ন' ? ROW_NASAL.get(symbol) : null;
                if (state.last != null && state.before == Before.CONSONANT) {
                    // At most two consonants are joined automatically: once a conjunct has formed,
                    // a third consonant starts fresh unless joinsThird allows it.
                    if (state.joined && !joinsThird(state.out, symbol)) state.joined = false;
                    else if (nasal != null) {
                        // Example: n writes ন, then k replaces it with ঙ and appends hasant, so
                        // consonant("ক") completes ঙ্ক.
                        state.out.setCharAt(state.out.length() - 1, nasal);
                        state.out.append(HASANT);
                        state.joined = true;
                    }
                    else if (joins(state.last, symbol)) {
                        state.out.append(HASANT);
                        state.joined = true;
                    }
                    else state.joined = false;
                } else state.joined = false;
                state.consonant(out);
            }
            else if (PLAIN.containsKey(key)) { state.out.append(PLAIN.get(key)); state.ended(Before.OTHER); }
            else { state.out.append(key); state.ended(Before.OTHER); }
        }
        return state.out.toString();
    }

    /**
     * Kind of output produced by the previous key; WORD_START holds at the beginning and after a
     * space.
     */
    private enum Before { WORD_START, CONSONANT, VOWEL, MARK, OTHER }

    private static final class ParseState {
        final StringBuilder out;
        Before before = Before.WORD_START;
        /**
         * Final code unit of the last consonant output, the AFTER_PHALA marker after a ya- or
         * ba-phala, or null when the previous key was not a consonant.
         */
        Character last;
        /**
         * joined is true when the last consonant was attached to the one before it by a hasant.
         * raPhala is true when the last র came from the ra-phala branch. consonant() resets
         * raPhala, and ended() also clears last and joined.
         */
        boolean joined, raPhala;
        ParseState(StringBuilder out) { this.out = out; }
        void consonant(String value) {
            out.append(value);
            before = Before.CONSONANT;
            last = value.charAt(value.length() - 1);
            raPhala = false;
        }
        void ended(Before value) {
            before = value;
            last = null;
            joined = false;
            raPhala = false;
        }
    }

    private static boolean joins(char left, char right) {
        String rights = JOINS.get(left);
        return rights != null && rights.indexOf(right) >= 0;
    }

    /**
     * Allows a three-consonant conjunct only for ল after স্ক or স্প. For example, skl first gives
     * স্ক, then l passes this test and joins ক, forming স্ক্ল.
     */
    private static boolean joinsThird(CharSequence out, char glyph) {
        return glyph == 'ল' && (endsWith(out, "স্ক") || endsWith(out, "স্প"));
    }

    private static boolean endsWith(CharSequence out, String suffix) {
        int start = out.length() - suffix.length();
        if (start < 0) return false;
        for (int i = 0; i < suffix.length(); i++) {
            if (out.charAt(start + i) != suffix.charAt(i)) return false;
        }
        return true;
    }

    /**
     * Unrecognized characters become single-character keys, so every input character reaches
     * parse.
     */
    private static List<String> tokens(String input) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < input.length();) {
            Token token = tokenAt(input, i);
            if (token == null) { keys.add(String.valueOf(input.charAt(i++))); continue; }
            keys.add(token.key);
            i += token.length;
        }
        return keys;
    }

    /**
     * Greedy longest match: lengths from LONGEST_KEY down to 1 are tried, each first exactly and
     * then lowercased. So Th matches ঠ while TH matches the ৎ mark, and K falls back to k.
     */
    private static Token tokenAt(String input, int start) {
        int max = Math.min(LONGEST_KEY, input.length() - start);
        for (int length = max; length >= 1; length--) {
            String key = input.substring(start, start + length);
            if (known(key)) return new Token(key, length);
            String lower = key.toLowerCase(Locale.ROOT);
            if (!lower.equals(key) && known(lower)) return new Token(lower, length);
        }
        return null;
    }

    private static boolean known(String key) {
        return RULED.contains(key) || VOWELS.containsKey(key) || CONSONANTS.containsKey(key)
                || MARKS.containsKey(key) || BREAKS.containsKey(key)
                || FORCED.containsKey(key) || PLAIN.containsKey(key);
    }

    private static final class Token {
        final String key;
        final int length;
        Token(String key, int length) { this.key = key; this.length = length; }
    }

    private static final String NUKTA = "\u09bc", HASANT = "\u09cd", ZWNJ = "\u200c", ZWJ = "\u200d";
    /**
     * Stored in last after a phala; being a hasant rather than a consonant, it matches neither
     * JOINS nor the ন test.
     */
    private static final char AFTER_PHALA = '\u09cd';
    /**
     * Length of the longest table key, rri`; any key longer than this could never be matched by
     * tokenAt.
     */
    private static final int LONGEST_KEY = 4;

    /**
     * A vowel's standalone letter and the sign used after a consonant.
     */
    private static final class Vowel {
        final String letter, sign;
        Vowel(String letter, String sign) { this.letter = letter; this.sign = sign; }
    }

    private static final Map<String, Vowel> VOWELS = buildVowels();
    private static final Map<String, String> CONSONANTS = buildConsonants(), MARKS = buildMarks(),
            BREAKS = buildBreaks(), FORCED = buildForced(), PLAIN = buildPlain();
    private static final Set<String> RULED = buildRuled();
    private static final Map<Character, String> JOINS = buildJoins();
    private static final Map<Character, Character> ROW_NASAL = buildRowNasal();

    private static Map<String, Vowel> buildVowels() {
        Map<String, Vowel> map = new HashMap<>();
        // The empty sign leaves a consonant with its inherent vowel.
        map.put("o", new Vowel("অ", ""));
        map.put("a", new Vowel("আ", "া"));
        map.put("i", new Vowel("ই", "ি"));
        map.put("I", new Vowel("ঈ", "ী"));
        map.put("ee", new Vowel("ঈ", "ী"));
        map.put("u", new Vowel("উ", "ু"));
        map.put("oo", new Vowel("উ", "ু"));
        map.put("U", new Vowel("ঊ", "ূ"));
        map.put("rri", new Vowel("ঋ", "ৃ"));
        map.put("e", new Vowel("এ", "ে"));
        map.put("OI", new Vowel("ঐ", "ৈ"));
        map.put("O", new Vowel("ও", "ো"));
        map.put("OU", new Vowel("ঔ", "ৌ"));
        return Collections.unmodifiableMap(map);
    }

    private static Map<String, String> buildConsonants() {
        Map<String, String> map = new HashMap<>();
        map.put("k", "ক"); map.put("kh", "খ"); map.put("g", "গ"); map.put("gh", "ঘ"); map.put("Ng", "ঙ");
        map.put("c", "চ"); map.put("ch", "ছ"); map.put("j", "জ"); map.put("jh", "ঝ"); map.put("NG", "ঞ");
        map.put("T", "ট"); map.put("Th", "ঠ"); map.put("D", "ড"); map.put("Dh", "ঢ"); map.put("N", "ণ");
        map.put("t", "ত"); map.put("th", "থ"); map.put("d", "দ"); map.put("dh", "ধ"); map.put("n", "ন");
        map.put("p", "প"); map.put("ph", "ফ"); map.put("f", "ফ"); map.put("b", "ব"); map.put("bh", "ভ"); map.put("v", "ভ");
        map.put("m", "ম"); map.put("l", "ল"); map.put("sh", "শ"); map.put("S", "শ"); map.put("Sh", "ষ"); map.put("SH", "ষ");
        map.put("s", "স"); map.put("h", "হ"); map.put("R", "\u09a1\u09bc"); map.put("Rh", "\u09a2\u09bc"); map.put("Y", "\u09af\u09bc");
        map.put("q", "ক");
        map.put("kkh", "ক্ষ"); map.put("kx", "ক্ষ"); map.put("gg", "জ্ঞ"); map.put("Ngx", "ঙ্ক্ষ");
        map.put("ngh", "ঙ্ঘ"); map.put("ngH", "ংহ");
        return Collections.unmodifiableMap(map);
    }

    private static Map<String, String> buildMarks() {
        Map<String, String> map = new HashMap<>();
        map.put("X", "ৎ"); map.put("TH", "ৎ"); map.put("t``", "ৎ"); map.put("::", "ঃ");
        map.put("ff", "ঃ"); map.put("HH", "ঃ"); map.put("^", "ঁ"); map.put("xx", "ঁ"); map.put("A", "ঁ");
        return Collections.unmodifiableMap(map);
    }

    private static Map<String, String> buildBreaks() {
        Map<String, String> map = new HashMap<>();
        // An explicit hasant, optionally followed by a zero-width non-joiner or joiner to control
        // how the conjunct renders.
        map.put(",,", HASANT); map.put(",.", HASANT + ZWNJ); map.put(",..", HASANT + ZWJ);
        return Collections.unmodifiableMap(map);
    }

    /**
     * Backtick-suffixed keys always emit the vowel sign, even at word start or after a vowel,
     * where parse would otherwise choose the full letter.
     */
    private static Map<String, String> buildForced() {
        Map<String, String> map = new HashMap<>();
        map.put("a`", "া"); map.put("i`", "ি"); map.put("I`", "ী"); map.put("u`", "ু"); map.put("U`", "ূ");
        map.put("e`", "ে"); map.put("o`", ""); map.put("O`", "ো"); map.put("OI`", "ৈ"); map.put("OU`", "ৌ");
        map.put("rri`", "ৃ"); map.put("^`", "^"); map.put(":`", ":");
        return Collections.unmodifiableMap(map);
    }

    private static Map<String, String> buildPlain() {
        Map<String, String> map = new HashMap<>();
        // A lone backtick emits nothing but ends the consonant state, so k`h gives ক and হ
        // unjoined instead of the single key kh's খ.
        map.put("`", ""); map.put("``", "`"); map.put(".", "।"); map.put("..", "।।"); map.put("...", "...");
        map.put("$", "৳"); map.put("$$", "$"); map.put("$%", "₹");
        String digits = "০১২৩৪৫৬৭৮৯";
        for (int i = 0; i < 10; i++) {
            String digit = Integer.toString(i), glyph = String.valueOf(digits.charAt(i));
            // A period before a digit stays a period, so 3.5 gives ৩.৫ rather than a dari.
            map.put(digit, glyph); map.put("." + digit, "." + glyph);
        }
        return Collections.unmodifiableMap(map);
    }

    private static Set<String> buildRuled() {
        Set<String> set = new HashSet<>();
        // Keys handled by dedicated branches in parse; listing them here lets the tokenizer
        // recognize keys such as ng that appear in no table.
        for (String key : new String[]{"r", "rr", "y", "z", "w", "x", "ng", "./", "/"}) set.add(key);
        return Collections.unmodifiableSet(set);
    }

    /**
     * Maps a consonant to every consonant that may follow it in an automatic conjunct.
     */
    private static Map<Character, String> buildJoins() {
        Map<Character, String> joins = new HashMap<>();
        join(joins, "ক", "কটতমলসশষ"); join(joins, "গ", "ধণনমল"); join(joins, "ঘ", "ন"); join(joins, "ঙ", "কখগঘম");
        join(joins, "চ", "চছঞ"); join(joins, "জ", "জঝঞ"); join(joins, "ঞ", "চছজঝ"); join(joins, "ট", "টম");
        join(joins, "ড", "ড"); join(joins, "ণ", "টঠডঢণনম"); join(joins, "ত", "তথনম"); join(joins, "দ", "গঘদধভম");
        join(joins, "ধ", "নম"); join(joins, "ন", "টঠডতথদধনমস"); join(joins, "প", "টতনপলস"); join(joins, "ফ", "ল");
        join(joins, "ব", "জদধবল"); join(joins, "ভ", "ল"); join(joins, "ম", "থনপফবভমল"); join(joins, "ল", "কখগঘটডপফবভধমল");
        join(joins, "শ", "চছতনমল"); join(joins, "ষ", "কটঠণপফম"); join(joins, "স", "কখটতথনপফমল");
        join(joins, "হ", "ণনমল");
        return Collections.unmodifiableMap(joins);
    }

    private static void join(Map<Character, String> map, String left, String rights) { map.put(left.charAt(0), rights); }

    private static Map<Character, Character> buildRowNasal() {
        Map<Character, Character> map = new HashMap<>();
        // Consonants that turn a preceding ন into ঙ or ঞ.
        map.put('ক', 'ঙ'); map.put('খ', 'ঙ'); map.put('চ', 'ঞ'); map.put('ছ', 'ঞ');
        map.put('জ', 'ঞ'); map.put('ঝ', 'ঞ');
        return Collections.unmodifiableMap(map);
    }
}
