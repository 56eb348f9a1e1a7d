/*
 * Shows one chat image full screen in a pinch-zoom view. It prefers a local full-size file named
 * in the intent extras and otherwise loads the remote image, showing a thumbnail request until the
 * full image arrives. A tap closes the screen. A long press opens an action sheet whose save item
 * reloads the same source as a bitmap and hands it to FileUtil for saving. The same
 * local-or-remote choice is made in both places, so what is saved matches what is displayed.
 */
package com.android.hbs.beibouchat.im.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.android.hbs.beibouchat.im.widget.PinchImageView;
import com.android.hbs.beibouchat.im.widget.dialog.ActionSheetDialog;
import com.android.hbs.beibouchat.im.image.util.FileUtil;
import com.android.hbs.beidouchat.im.R;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import java.io.File;

/**
 * 显示大图
 */
public class ShowBigImage extends BaseActivity {

    /**
     * Zoomable target for both load paths; its click and long-click listeners drive closing and
     * saving.
     */
    PinchImageView imageView;
    private ProgressBar loadLocalPb;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, or Android throws,
        // so this call has to stay ahead of the layout.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.im_activity_show_big_image);
        super.onCreate(savedInstanceState);
        setImmerseLayout();
        imageView = (PinchImageView) findViewById(R.id.ImageView);
        loadLocalPb = (ProgressBar) findViewById(R.id.pb_load_local);
        // All three extras are read by key; the local "uri" path may be null or point to a missing
        // file, and both cases fall back to "remotepath".
        final String localFullSizePath = getIntent().getExtras().getString("uri");
        String thumbnailPath = getIntent().getExtras().getString("thumbernailPath");
        final String remotepath = getIntent().getExtras().getString("remotepath");
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imageView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                new ActionSheetDialog(ShowBigImage.this).builder().setCancelable(false).setCanceledOnTouchOutside(false).addSheetItem(getString(R.string.save_pic_local), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {

                    // Picks the local path only when it is non-null and the file exists, else the
                    // remote URL. SOURCE caching lets a remote image already fetched for display
                    // come from disk. The cast is needed because placeholder() returns a builder
                    // without asBitmap().
                    @Override
                    public void onClick(int which) {
                        ((DrawableTypeRequest<String>) Glide.with(ShowBigImage.this)
                                .load(localFullSizePath != null && new File(localFullSizePath).exists() ? localFullSizePath : remotepath)
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .placeholder(R.drawable.im_default_image))
                                .asBitmap()
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap loadedImage, GlideAnimation<? super Bitmap> anim) {
                                        // Runs only after the bitmap is decoded; if the load fails
                                        // this callback never fires and nothing is saved.
                                        FileUtil.saveImageLocal(ShowBigImage.this, loadedImage);
                                    }
                                });
                    }
                }).show();
                // Returning true consumes the long press so the click listener's finish() does not
                // also run.
                return true;
            }
        });

        if (localFullSizePath != null) {
            File file = new File(localFullSizePath);
            if (file.exists()) {
                // SIZE_ORIGINAL keeps the file at full resolution for zooming instead of
                // downsampling to the view size; errors fall back to the default image.
                Glide.with(this)
                        .load(file)
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .placeholder(R.drawable.im_default_image)
                        .error(R.drawable.im_default_image)
                        .crossFade()
                        .into(imageView);
                // Stops here so the remote request below never replaces a local image.
                return;
            }
        }

        // The thumbnail request is shown first and is swapped for the full remote image when that
        // loads; this path sets no placeholder or error image.
        DrawableRequestBuilder<String> thumbnailRequest = Glide.with(this).load(thumbnailPath);
        Glide.with(this)
                .load(remotepath)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .thumbnail(thumbnailRequest)
                .into(imageView);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
