package org.briverel.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class StrUtils {
	/**
	 * 输出classes文件夹绝对路径
	 */
	public static String getClassPath() {
		// Drops the trailing "system.properties" (17 characters) and keeps the slash. The path is
		// decoded, as it is named on disk. Throws NullPointerException when the file is not on the
		// class path.
		String path = URI.create(StrUtils.class.getClassLoader().getResource("system.properties").toString()).getPath();
		return path.substring(0, path.length() - 17);
	}

	/**
	 * 首字母小写
	 *
	 * @param str
	 */
	public static String firstLC(String str) {
		// An empty string throws StringIndexOutOfBoundsException.
		String first = str.substring(0, 1);
		return str.replaceFirst(first, first.toLowerCase());
	}

	/**
	 * 输出项目根目录绝对路径
	 */
	public static String getWebContentPath() {
		String temp = getClassPath();
		// Drops 16 more characters, the length of "WEB-INF/classes/".
		return temp.substring(0, temp.length() - 16);
	}
	
	
	/**
	 * Literal split that keeps empty pieces, trailing ones included. n separators give n+1 pieces:
	 * ("a,,b,", ",") gives ["a","","b",""].
	 */
	public static String[] split(String str, String chr) {
		List<Integer> list = new ArrayList<Integer>();
		int l = chr.length();
		// Each search starts after the previous separator, so overlapping matches are not counted.
		Integer i = -l;
		boolean is = true;
		while (is) {
			int tmp = str.indexOf(chr, i + l);
			if (tmp >= 0) {
				i = tmp;
				list.add(tmp);
			} else {
				is = false;
			}
		}
		String[] result = new String[list.size() + 1];
		int z = 0;
		for (int j = 0; j < result.length; j++) {
			if (j != result.length - 1) {
				result[j] = str.substring(z, list.get(j));
				z = list.get(j) + l;
			} else {
				result[j] = str.substring(list.size() == 0 ? 0 : list.get(list.size() - 1) + l, str.length());
			}
		}
		return result;
	}

	/**
	 * 将流转换成字符串
	 * skipLines为开头跳过的行数
	 * @param input
	 * @param skipLines
	 */
	public static String inputToStr(InputStream input, int skipLines) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
			// Skipped lines are discarded and the rest are joined with no line breaks. A read
			// failure returns null.
			for (int i = 0; i < skipLines; i++) {
				reader.readLine();
			}
			StringBuffer sb = new StringBuffer();
			String temp;
			while ((temp = reader.readLine()) != null) {
				sb.append(temp);
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return null;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 将流转换成字符串从第一行开始
	 *
	 * @param input
	 */
	public static String inputToStr(InputStream input) {
		return inputToStr(input, 0);
	}
	
	
	public static String getClassPathOnWebSphere(String path){
		String strClassPath="";
		if(path.contains("classes")){
			// Keeps "classes" plus the one character after it: "/app/WEB-INF/classes/x" gives
			// "/app/WEB-INF/classes/". Gives an empty string when absent.
			strClassPath = path.substring(0,path.indexOf("classes")+"classes".length()+1);
		}
		return strClassPath;
	}
	
}
