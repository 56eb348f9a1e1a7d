/*
 * Gives the app's working image folder under PathUtil's root, and writes a bitmap to the public
 * pictures folder, announcing it to the gallery and the user.
 */
package com.android.hbs.beibouchat.im.image.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.android.hbs.beibouchat.utils.PathUtil;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files of the app's images.
 */
public class FileUtil {

	/** The folder of the app's own images on their way: photos taken, cropped and compressed. */
	public static File getCacheDir() {
		File folder = new File(PathUtil.getRootPath(), "cache");
		// Creates the folder and any missing parents; an existing one is left as it is.
		folder.mkdirs();
		return folder;
	}

	/** Saves the image as a JPEG in the phone's pictures, tells the gallery of it and says so. */
	public static void saveImageLocal(Context context, Bitmap bitmap) {
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		folder.mkdirs();
		// Named by the current time in ms.
		File file = new File(folder, System.currentTimeMillis() + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 100, the highest JPEG setting.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
			// On a write failure the broadcast and toast are skipped and the caller is not told.
			return;
		}
		// Asks the media scanner to add the file, so gallery apps list it.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		ToastUtil.show(context, context.getString(R.string.save_image) + file.getPath(), ToastUtil.LENGTH_LONG);
	}
}
