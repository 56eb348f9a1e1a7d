/*
 * Sends a photo to the phone's crop screen through an intent, with the result written to a file
 * path and reported back through onActivityResult as requestCode, so callers later read that same
 * path. It also decodes a file at a power-of-two reduced size and writes a bitmap out as JPEG.
 */
package com.android.hbs.beibouchat.im.image.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Photos for the avatar: cropping a picked or taken photo (the phone's crop screen), reading one
 * scaled down, and saving one compressed.
 */
public class PhotoUtil {

	/** Crops the photo picked from the album into path; the result comes back as requestCode. */
	public static void onPhotoFromPick(Activity activity, int requestCode, String path, Intent data, int outputX,
			int outputY, int aspect) {
		// data is the album's result intent; its URI is the picked photo.
		crop(activity, requestCode, data.getData(), path, outputX, outputY, aspect);
	}

	/** Crops the photo the camera took into path, in its place. */
	public static void onPhotoFromCamera(Activity activity, int requestCode, String path, int outputX, int outputY,
			int aspect) {
		// Source and output are the same file, so the cropped image replaces the photo.
		crop(activity, requestCode, Uri.fromFile(new File(path)), path, outputX, outputY, aspect);
	}

	private static void crop(Activity activity, int requestCode, Uri photo, String path, int outputX, int outputY,
			int aspect) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photo, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspect);
		// aspect goes to both X and Y, so the crop box is always square.
		intent.putExtra("aspectY", aspect);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		// The crop screen writes its result to this file rather than returning it in the intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
		activity.startActivityForResult(intent, requestCode);
	}

	/** The image in file, scaled down by halves until it is no bigger than width x height. */
	public static Bitmap getLocalImage(File file, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size; no pixels are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		options.inSampleSize = 1;
		// Doubles until both sides fit: 4000x3000 into 1000x1000 tries 1, 2, then 4, giving
		// 1000x750.
		while (options.outWidth / options.inSampleSize > width || options.outHeight / options.inSampleSize > height) {
			options.inSampleSize *= 2;
		}
		// The second pass decodes the pixels at that sample size.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	/** Saves the bitmap into file as a JPEG of this quality (0 to 100). */
	public static void compressImage(Bitmap bitmap, File file, int quality) {
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			// A write failure is only printed; the caller is not told and the file may be
			// incomplete.
			e.printStackTrace();
		}
	}
}
