/*
 * Turns each char of a string into its first pinyin reading through pinyin4j, with the format set
 * once to lowercase, no tone marks and v for ü. The static pinyin helper is shared with
 * HanziToPinyin, which passes its own format.
 */
package com.android.hbs.beibouchat.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Turns Chinese text into its pinyin, for sorting names by letter.
 */
public class CharacterParser {

	private static CharacterParser characterParser;

	/**
	 * Fixed in the constructor and never changed afterwards, so the single instance gives the same
	 * output on every call.
	 */
	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	private CharacterParser() {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static synchronized CharacterParser getInstance() {
		if (characterParser == null) {
			characterParser = new CharacterParser();
		}
		return characterParser;
	}

	/**
	 * The pinyin of each Chinese character, without tones (the name Zhang San gives "zhangsan"); other
	 * characters stay as they are.
	 */
	public String getSpelling(String chs) {
		StringBuilder sb = new StringBuilder();
		// A null chs throws here, and an empty string gives an empty result.
		for (char c : chs.toCharArray()) {
			sb.append(pinyin(c, format));
		}
		return sb.toString();
	}

	static String pinyin(char c, HanyuPinyinOutputFormat format) {
		try {
			String[] all = PinyinHelper.toHanyuPinyinStringArray(c, format);
			// A character with several readings gets only the first one pinyin4j lists.
			if (all != null && all.length > 0) {
				return all[0];
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		// A null or empty array, as for letters, digits and punctuation, or a bad format
		// combination, returns the char itself; for example 'A' gives "A".
		return String.valueOf(c);
	}
}
