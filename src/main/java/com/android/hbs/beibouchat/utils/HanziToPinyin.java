/*
 * Walks the input once, asking CharacterParser.pinyin for each char with an uppercase, toneless
 * format. A char that comes back unchanged joins a pending run; any other char first flushes the
 * run as one token and then becomes a token of its own.
 */
package com.android.hbs.beibouchat.utils;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.util.ArrayList;

/**
 * Splits text into tokens: each Chinese character with its pinyin in capitals, each run of other
 * characters as it is.
 */
public class HanziToPinyin {

	/**
	 * source is the original text; target is the pinyin for a Chinese char, or the same as source
	 * for a run of other chars.
	 */
	public static class Token {
		public String source;
		public String target;

		public Token(String source, String target) {
			this.source = source;
			this.target = target;
		}
	}

	private static HanziToPinyin instance;

	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	private HanziToPinyin() {
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static synchronized HanziToPinyin getInstance() {
		if (instance == null) {
			instance = new HanziToPinyin();
		}
		return instance;
	}

	public ArrayList<Token> get(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		StringBuilder other = new StringBuilder();
		for (char c : input.toCharArray()) {
			String pinyin = CharacterParser.pinyin(c, format);
			// A char counts as "other" when pinyin returns just itself; for example "ab李" gives
			// ("ab","ab") and then ("李","LI").
			if (pinyin.length() == 1 && pinyin.charAt(0) == c) {
				other.append(c);
				continue;
			}
			if (other.length() > 0) {
				tokens.add(new Token(other.toString(), other.toString()));
				other.setLength(0);
			}
			tokens.add(new Token(String.valueOf(c), pinyin));
		}
		// The loop flushes a run only when a Chinese char follows it, so a trailing run is added
		// here; an empty input gives an empty list.
		if (other.length() > 0) {
			tokens.add(new Token(other.toString(), other.toString()));
		}
		return tokens;
	}
}
