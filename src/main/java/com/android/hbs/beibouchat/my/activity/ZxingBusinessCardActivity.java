/*
 * Builds everything in onCreate from Global's current UserInfo. It shows the nickname and a
 * circular avatar loaded by Glide, with default_photo shown while loading or on error. It also
 * draws a QR image from a ZXing BitMatrix whose text is the share link with the user's id passed
 * through IdConversionUtils.toABC. The code is encoded on the device each time the card opens; no
 * request is made for it.
 */
package com.android.hbs.beibouchat.my.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.image.glide.GlideCircleTransform;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.my.model.UserInfo;
import com.android.hbs.beibouchat.utils.DataUtil;
import com.android.hbs.beibouchat.utils.IdConversionUtils;
import com.android.hbs.beidouchat.im.R;
import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * The user's card: name, avatar and a QR code of the user's share link, which the scan of the
 * conversations tab reads back as this user.
 */
public class ZxingBusinessCardActivity extends BaseActivity implements HbsHeader.OnChildClickedListener,
		HbsHeader.TitleCreator {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bd_zxing_businesscard_activity);
		((HbsHeader) findViewById(R.id.head_title_bar)).create(this, this);
		setImmerseLayout(findViewById(R.id.head_title_bar_il));
		UserInfo user = Global.getInstance().getUserInfo();
		((TextView) findViewById(R.id.zxing_name_tv)).setText(user.getNickname());
		Glide.with(this).load(user.getAvatarUrl()).transform(new GlideCircleTransform(this, 0))
				.placeholder(R.drawable.default_photo).error(R.drawable.default_photo)
				.into((ImageView) findViewById(R.id.zxing_head_ImageView));
		String link = "http://www.share.example/shares?id=" + IdConversionUtils.toABC(user.getId());
		// The code is a square, 220 dp on each side. For example, if dp2px gives 660 px, the
		// matrix is 660x660 and the pixel array holds 435600 ints.
		int size = DataUtil.dp2px(220, this);
		try {
			BitMatrix matrix = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, size, size);
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					// Pixels are stored row by row at index y*size+x. Set modules become opaque
					// black and all others opaque white, matching the ARGB_8888 bitmap built
					// below.
					pixels[y * size + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
				}
			}
			((ImageView) findViewById(R.id.zxing_businesscard_ImageView))
					.setImageBitmap(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888));
		} catch (WriterException e) {
			// If encoding fails, the image view is left without a QR image.
			e.printStackTrace();
		}
	}

	@Override
	public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
		obj.style = 552;
		obj.mTitle = getString(R.string.zxing_businesscard);
		obj.mListener = this;
	}

	@Override
	public void getTitle(HbsHeader title) {
	}

	@Override
	public boolean OnChildClick(View v) {
		if ((Integer) v.getTag() == HbsHeader.LEFT_ID) {
			finish();
		}
		return false;
	}
}
