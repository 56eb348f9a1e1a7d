/*
 * Converts ids between an inner alphabet and an outer one by replacing each character through two
 * index-paired 14-entry tables. toABC and toID are inverses for strings made only of their own
 * table's characters, for example "10" becomes "qh" and "qh" becomes "10".
 */
package com.android.hbs.beibouchat.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于转换id工具类
 *
 */
public class IdConversionUtils {
	// 内部ID与外部ID的字符对照表
	private static final String[] WORDBOOK_INSIDE_ID = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "#", "b", "d", "x" };
	/**
	 * Entry i here replaces entry i of WORDBOOK_INSIDE_ID, so both arrays must stay the same
	 * length with no repeated entries.
	 */
	private static final String[] WORDBOOK_OUTER_ID = new String[] { "h", "q", "r", "s", "p", "n", "u", "z", "w", "k", "j", "m", "v", "f" };

	/**
	 * 
	 *内部ID转换成外部ID
	 */
	public static String toABC(String id) {
		String result = "";

		// The map is rebuilt on every call.
		Map<String,String> map = getMap(true);
		
		char[] chars = id.toCharArray();

		for (int i = 0; i < chars.length; i++) {
			// A character missing from the table makes map.get return null, which is appended as
			// the text "null".
			result += map.get(chars[i] + "");
		}

		return result;
	}
	
	

	/**
	 * 通过外部ID获取内部ID 
	 */
	public static String toID(String strABC) {
		String result = "";

		Map<String,String> map = getMap(false);
		
		
		char[] chars = strABC.toCharArray();

		for (int i = 0; i < chars.length; i++) {
			result += map.get(chars[i] + "");
		}

		return result;
	}
	
	/**
	 * 获取要替换的字符与被替换字符 key被替换字符,value替换字符
	 */
	public static Map<String,String> getMap(boolean toAbc){
		Map<String, String> map = new HashMap<String, String>();
		
		if(toAbc){
			for (int i = 0; i < WORDBOOK_OUTER_ID.length; i++) {
				map.put(WORDBOOK_INSIDE_ID[i],WORDBOOK_OUTER_ID[i]);
			}
			return map;
		}else{
			for (int i = 0; i < WORDBOOK_OUTER_ID.length; i++) {
				map.put(WORDBOOK_OUTER_ID[i],WORDBOOK_INSIDE_ID[i]);
			}
			return map;
		}
		
		
	}
	
}
