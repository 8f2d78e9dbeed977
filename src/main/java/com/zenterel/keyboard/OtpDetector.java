package com.zenterel.keyboard;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds a verification code in a notification's text. Only a line that speaks of a code (in one
 * of the keyboard's languages) counts, so chat messages and a sender's number in the title give
 * nothing; on such a line the first number shaped like a code wins.
 */
final class OtpDetector {
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    private static final Pattern KEYWORD = Pattern.compile(
            "code|otp|\\bpin\\b|v[eé]rif|c[oó]digo|clave|kode|कोड|ओटीपी|सत्यापन"
            + "|کوڈ|تصدیق|رمز|كود|تحقق|تفعيل|কোড|ওটিপি|যাচাই", FLAGS);
    // A number with what joins its parts (space - . / : , the Arabic separators, a phone's
    // brackets), not glued to letters.
    private static final Pattern NUMBER = Pattern.compile(
            "(?<![\\p{L}\\d])[+(]?\\d+(?:(?:[ \\-./:,\u066b\u066c]|\\) ?)\\d+)*(?![\\p{L}\\d])");
    // A code as shown: 4 to 8 digits, or two groups of 3 or of 4 joined by a space or hyphen.
    // Anything else (a +, brackets, / . : , or more digits) is a phone number, date, time or amount.
    private static final Pattern CODE = Pattern.compile("\\d{4,8}|\\d{3}[ \\-]\\d{3}|\\d{4}[ \\-]\\d{4}");
    private static final String MONEY = "\\p{Sc}|\\b(?:rs|rp|usd|eur|sar|aed|egp|pkr|inr|bdt|idr)\\b\\.?"
            + "|ريال|جنيه|درهم|روپے|টাকা|रुपये";
    private static final Pattern MONEY_BEFORE = Pattern.compile("(?:" + MONEY + ") ?$", FLAGS);
    private static final Pattern MONEY_AFTER = Pattern.compile("^ ?(?:" + MONEY + ")", FLAGS);
    // The day and month before a year: "12 May " or "May 12, ".
    private static final Pattern DAY_MONTH = Pattern.compile(
            "(?:(?<!\\d)\\d{1,2} [\\p{L}\\p{M}]+\\.?|[\\p{L}\\p{M}]+\\.? \\d{1,2},?) $");

    private OtpDetector() {}

    /** The code as the user types it (ASCII digits, no separators), or null. */
    static String extract(String text) {
        if (text == null) return null;
        for (String line : normalize(text).split("\n")) {
            if (!KEYWORD.matcher(line).find()) continue;
            Matcher m = NUMBER.matcher(line);
            while (m.find()) {
                String number = m.group();
                String before = line.substring(0, m.start());
                if (CODE.matcher(number).matches() && !MONEY_BEFORE.matcher(before).find()
                        && !MONEY_AFTER.matcher(line.substring(m.end())).find()
                        && !(number.matches("(19|20)\\d\\d") && DAY_MONTH.matcher(before).find())) {
                    return number.replaceAll("\\D", "");
                }
            }
        }
        return null;
    }

    // Digits of every script become ASCII, every space ' '; invisible marks (the direction marks
    // around numbers in Arabic text) go.
    private static String normalize(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.getType(c) == Character.FORMAT) continue;
            sb.append(Character.isDigit(c) ? (char) ('0' + Character.digit(c, 10))
                    : Character.isSpaceChar(c) ? ' ' : c);
        }
        return sb.toString();
    }
}
