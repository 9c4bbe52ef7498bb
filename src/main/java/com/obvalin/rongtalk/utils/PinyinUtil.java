/*
 * Turns a display name into lower-case pinyin readings. The name is split into words, each a list
 * of possible syllables, and the readings are the combinations of one syllable per word, in order,
 * up to a cap. A Latin run gives a word with one syllable; a Chinese character gives its distinct
 * toneless readings from pinyin4j.
 */
package com.obvalin.rongtalk.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Spells a name in pinyin for search and the index bar.
 */
public class PinyinUtil {

    /** A name with many polyphonic characters keeps only its first readings. */
    private static final int MAX_READINGS = 16;

    /**
     * One shared, fixed format: lower case, no tones, and ü written as v, so 绿 yields lv and
     * passes the [a-z]+ check below.
     */
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * The readings of a name, the most common first. In each, every Chinese character is a
     * syllable and every run of Latin letters and digits a word, lower case, one space between
     * words; other characters only part words. So a reading holds only a-z, 0-9 and single spaces,
     * and its dialpad digit form has the same length. "张三 Li" gives "zhang san li"; a name with
     * nothing to spell gives an empty list.
     */
    public static List<String> pinyin(String name) {
        List<List<String>> words = new ArrayList<List<String>>();
        StringBuilder latin = new StringBuilder();
        int length = name == null ? 0 : name.length();
        for (int i = 0; i < length; i++) {
            char c = name.charAt(i);
            // Only ASCII letters and digits join a Latin run. Full-width letters and symbols go to
            // syllables, get none, and only split words.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                latin.append(Character.toLowerCase(c));
                continue;
            }
            // The pending Latin run is closed before the Chinese character so the order holds:
            // "abc张" gives the words abc, then zhang.
            addWord(words, latin);
            Set<String> syllables = syllables(c);
            if (!syllables.isEmpty()) {
                words.add(new ArrayList<String>(syllables));
            }
        }
        addWord(words, latin);

        List<String> readings = new ArrayList<String>();
        // The empty seed lets the first word's syllables start the readings. With no words the
        // list stays empty instead of holding one blank reading.
        if (!words.isEmpty()) {
            readings.add("");
        }
        for (List<String> word : words) {
            List<String> next = new ArrayList<String>();
            for (String reading : readings) {
                for (String syllable : word) {
                    // Two characters that each read a or b give a a, a b, b a, b b. Once 16
                    // readings are collected the rest are dropped: five such characters keep 16 of
                    // 32, all starting with the first character's first reading.
                    if (next.size() < MAX_READINGS) {
                        next.add(reading.isEmpty() ? syllable : reading + " " + syllable);
                    }
                }
            }
            readings = next;
        }
        return readings;
    }

    private static void addWord(List<List<String>> words, StringBuilder latin) {
        if (latin.length() > 0) {
            List<String> word = new ArrayList<String>(1);
            word.add(latin.toString());
            words.add(word);
            latin.setLength(0);
        }
    }

    /** The toneless readings of a Chinese character; empty for any other character. */
    private static Set<String> syllables(char c) {
        // The linked set merges readings that differ only by tone, which the format erases, and
        // keeps pinyin4j's order.
        Set<String> result = new LinkedHashSet<String>();
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            if (readings != null) {
                for (String reading : readings) {
                    if (reading.toLowerCase(Locale.US).matches("[a-z]+")) {
                        result.add(reading.toLowerCase(Locale.US));
                    }
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // The format above is a valid combination.
        }
        return result;
    }
}
