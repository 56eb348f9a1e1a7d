/*
 * Resolves folders under the app's external files folder, falling back to internal storage, and
 * creates subfolders when they are asked for. It also builds an intent that opens a file for
 * viewing.
 */
package com.android.hbs.beibouchat.utils;

import android.content.Intent;
import android.net.Uri;

import com.android.hbs.beibouchat.Application;

import java.io.File;

/**
 * Folders of the app's files: received images and voices, and downloads.
 */
public class PathUtil {

	private static PathUtil instance;

	private PathUtil() {
	}

	public static synchronized PathUtil getInstance() {
		if (instance == null) {
			instance = new PathUtil();
		}
		return instance;
	}

	/** The app's own folder on the phone's storage. */
	public static File getRootPath() {
		File root = Application.getInstance().getExternalFilesDir(null);
		// getExternalFilesDir returns null when shared storage is not available, in which case the
		// internal files folder is used instead.
		return root != null ? root : Application.getInstance().getFilesDir();
	}

	public File getImagePath() {
		return folder("image");
	}

	public File getVoicePath() {
		return folder("voice");
	}

	private File folder(String name) {
		File folder = new File(getRootPath(), name);
		// mkdirs runs on every lookup and has no effect when the folder already exists, so callers
		// can write into the returned folder right away.
		folder.mkdirs();
		return folder;
	}

	/** An intent that opens the file with the app for its type. */
	public static Intent getFileIntent(String path, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)), type);
		return intent;
	}
}
