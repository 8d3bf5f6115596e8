/*
 * Turns a label into a sort key by spelling its Chinese characters in toneless lowercase pinyin
 * through pinyin4j, with one shared output format set up once.
 */
package com.selsavan.point.shortcut;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Spells Chinese characters in pinyin so app labels sort by their sound.
 */
public class PinyinUtils {

    /**
     * Shared by every call and configured only in the static block below; toPinyin never changes
     * it.
     */
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    /**
     * Each Chinese character becomes its first reading ("微信" gives "weixin"); every other
     * character is kept. Null gives "".
     */
    public static String toPinyin(String text) {
        StringBuilder sb = new StringBuilder();
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // Stays null for characters pinyin4j has no reading for, such as Latin letters and
                // digits, so those are copied unchanged.
                String[] readings = null;
                try {
                    readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                }
                if (readings != null && readings.length > 0) {
                    // A character with several readings always takes the first one listed, so the
                    // key may not match how the label is spoken.
                    sb.append(readings[0]);
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
