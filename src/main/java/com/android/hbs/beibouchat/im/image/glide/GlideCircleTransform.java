/*
 * Cuts the centre square of a bitmap, paints it as a filled circle through a shader and, when
 * border is above 0, strokes a white ring just inside its edge.
 */
package com.android.hbs.beibouchat.im.image.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Crops an avatar to a circle, with a white border of the given width in px.
 */
public class GlideCircleTransform extends BitmapTransformation {

	private final int border;

	public GlideCircleTransform(Context context, int border) {
		// With no context it falls back to a BitmapPoolAdapter instead of asking Glide for the
		// app's pool.
		super(context == null ? new BitmapPoolAdapter() : Glide.get(context).getBitmapPool());
		this.border = border;
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
		// The result is always a square of the shorter side, whatever outWidth and outHeight ask
		// for.
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Centre crop: a 200x100 source gives size 100 and a crop starting at x 50, y 0.
		paint.setShader(new BitmapShader(Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
				(source.getHeight() - size) / 2, size, size), BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
		float r = size / 2f;
		canvas.drawCircle(r, r, r, paint);
		if (border > 0) {
			Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
			ring.setStyle(Paint.Style.STROKE);
			ring.setColor(Color.WHITE);
			ring.setStrokeWidth(border);
			// A stroke is centred on its path, so pulling the radius in by half the border keeps
			// the ring inside the bitmap; border 10 on size 100 draws radius 45.
			canvas.drawCircle(r, r, r - border / 2f, ring);
		}
		return result;
	}

	@Override
	public String getId() {
		// Glide keys cached results by this id, so adding border keeps circles of different border
		// widths apart.
		return getClass().getName() + border;
	}
}
