package com.umeng.socialize.media;

import android.content.Context;

/** Stand-in for Umeng's share SDK (not served): an image to share, by its address. */
public class UMImage {
	/**
	 * Both arguments are ignored here; Umeng's class keeps the image to share.
	 */
	public UMImage(Context context, String url) {
	}
}
