/*
 * Compresses and measures images by reflection on an ImageUtil class that is loaded only when the
 * runtime name contains "android". On other runtimes it returns the file bytes unchanged and a
 * fixed 100 by 100 size. getInstance creates the single instance on first use.
 */
package org.briverel.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ImgCompress {
	private static ImgCompress instance;
	/**
	 * Both stay null off Android, or when loading the class fails, because the constructor catches
	 * and only prints.
	 */
	private Method compressMethod, getImageMethod;

	private ImgCompress() {
		try {
			if (verifyCompress()) {
				Class<?> cls = ImgCompress.class.getClassLoader().loadClass("org.briverel.utils.ImageUtil");
				Method[] methods = cls.getDeclaredMethods();
				for (Method method : methods) {
					// Methods are picked by name alone, so the parameter types of the invoked
					// methods are not checked here.
					if ("imageCompross".equals(method.getName())) {
						compressMethod = method;
					}
					if ("getImage".equals(method.getName())) {
						getImageMethod = method;
					}
				}
			}
		} catch (Exception e) {
			System.out.println("动态加载class异常");
			e.printStackTrace();
		}
	}

	public static ImgCompress getInstance() {
		if (instance == null) {
			instance = new ImgCompress();
		}
		return instance;
	}

	public static boolean verifyCompress() {
		// 是否在android
		String sys = System.getProperty("java.runtime.name");
		return sys.toLowerCase().indexOf("android") > -1;
	}

	/**
	 * Any failure in the reflective call, including a null method, falls back to the raw file
	 * bytes.
	 */
	public byte[] imageCompress(String imagepath) {
		byte[] by;
		try {
			if (verifyCompress()) {
				by = (byte[]) compressMethod.invoke(instance, imagepath);
			} else {
				by = fileToByte(imagepath);
			}
		} catch (Exception e) {
			by = fileToByte(imagepath);
			System.out.println("=========压缩图片异常" + e.getMessage());
		}
		return by;
	}

	/**
	 * 获取图片高度和宽度
	 */
	public Map<String, Integer> getImage(byte[] data) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		try {
			if (verifyCompress()) {
				// If this call throws, the empty map made above is returned, with no height or
				// width.
				map = (Map<String, Integer>) getImageMethod.invoke(instance, data);
			} else {
				// pc默认高宽度100
				map.put("height", 100);
				map.put("width", 100);
			}
		} catch (Exception e) {
			System.out.println("=========压缩图片异常" + e.getMessage());
		}
		return map;
	}

	private byte[] fileToByte(String imagepath) {
		// If the file cannot be opened or read, an empty array is returned instead of an
		// exception.
		byte[] by = new byte[0];
		try {
			InputStream in = new FileInputStream(imagepath);
			by = new byte[in.available()];
			in.read(by);
			in.close();
		} catch (Exception e) {
			System.out.println("图片压缩，文件转换成byte出错");
		}
		return by;
	}
}
