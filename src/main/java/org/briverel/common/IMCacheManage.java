/*
 * Static, process-wide key-value store in which each read consumes its entry, so the second
 * getCache for the same key returns null.
 */
package org.briverel.common;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class IMCacheManage {
	private final static Logger log = Logger.getLogger(IMCacheManage.class);
	private static Map<String, Object> cache = new HashMap<String, Object>();

	public static void initcache() {
		// Replaces the map, which drops every entry stored so far.
		cache = new HashMap<String, Object>();
	}

	/**
	 * 缓存
	 * 
	 * @param key
	 * @param object
	 * @return
	 */
	public static boolean saveCache(String key, Object object) {
		cache.put(key, object);
		log.info("加入缓存....key:"+key);
		// Always true; an existing entry under the same key is overwritten.
		return true;
	}

	/**
	 * 获取缓存
	 * 
	 * @param key
	 * @return
	 */
	public static Object getCache(String key) {
		log.info("获取缓存....key:"+key);
		if (isKeyInCache(key)) {
			Object object = cache.get(key);
			// Removal after the get makes each stored value retrievable only once.
			cache.remove(key);
			return object;
		} else {
			return null;
		}
	}

	/**
	 * 是否存在
	 * 
	 * @param key
	 * @return
	 */
	public static boolean isKeyInCache(String key) {
		return cache.containsKey(key);
	}

	/**
	 * 清空缓存
	 * 
	 * @param key
	 */
	public static void clearCache(String key) {
		cache.remove(key);
		log.info("缓存清空....."+key);
	}
}
