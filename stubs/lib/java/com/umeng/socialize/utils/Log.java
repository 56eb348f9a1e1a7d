package com.umeng.socialize.utils;

/** Stand-in for Umeng's share SDK (not served): its log switch. */
public class Log {
	public static boolean LOG = false;
}
