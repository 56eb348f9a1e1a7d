/*
 * Opens the back camera while the activity is in front and feeds its preview frames to a ZXing
 * MultiFormatReader until one decodes. The camera is held from onResume to onPause, and the
 * surface from surfaceCreated to surfaceDestroyed. The preview starts only when both are present,
 * so whichever of onResume and surfaceCreated runs second starts it. A decoded frame ends the
 * activity with RESULT_OK. Leaving through the header's left button finishes without setting a
 * result, so the caller gets RESULT_CANCELED.
 */
package com.android.hbs.beibouchat.my.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beidouchat.im.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Scans a QR code with the camera: each preview frame is decoded until one holds a code, whose
 * text goes back to the caller as "result".
 */
public class CaptureZxingActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback,
		HbsHeader.OnChildClickedListener, HbsHeader.TitleCreator {

	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * One reader serves every frame. It is reset after each attempt so that nothing from one frame
	 * carries into the next.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bd_capture_zxing_activity);
		((HbsHeader) findViewById(R.id.head_title_bar)).create(this, this);
		setImmerseLayout(findViewById(R.id.head_title_bar_il));
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		// If the surface came first, surfaceCreated found no camera and did nothing, so the
		// preview has to start here.
		if (holder != null) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before stopping and releasing, so no frame reaches
			// onPreviewFrame for a released camera. Setting the field to null keeps surfaceCreated
			// from starting a preview on the released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	/**
	 * Needs both camera and holder to be non-null; each caller checks the one it did not just set.
	 */
	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		// The camera is null while paused. In that case onResume starts the preview later with
		// this holder.
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Cleared so that onResume does not attach a preview to a surface that is gone.
		holder = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames come at the preview size, e.g. 640x480. The default NV21 layout puts the 640*480
		// luminance bytes first, and the source reads only those, with no crop and no mirroring.
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			// With no hints set, the reader tries every format it supports, not only QR. A frame
			// without a readable code throws ReaderException.
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			Intent intent = new Intent();
			intent.putExtra("result", text);
			setResult(RESULT_OK, intent);
			// The scan ends at the first successful decode.
			finish();
		} catch (ReaderException e) {
			// no code in this frame: wait for the next
		} finally {
			reader.reset();
		}
	}

	@Override
	public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
		obj.style = 552;
		obj.mTitle = context.getString(R.string.scan);
		obj.mListener = this;
	}

	@Override
	public void getTitle(HbsHeader title) {
	}

	@Override
	public boolean OnChildClick(View v) {
		// The tag is unboxed to compare it with LEFT_ID. Other header children are ignored, and
		// false is returned in every case.
		if ((Integer) v.getTag() == HbsHeader.LEFT_ID) {
			finish();
		}
		return false;
	}
}
