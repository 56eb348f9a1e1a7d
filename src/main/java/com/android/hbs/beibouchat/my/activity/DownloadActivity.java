/*
 * Works from the intent extras app_url and app_version. One click queues a single NoHttp download
 * under what 0, and the listener's callbacks update the progress bar and status text. The button
 * stays disabled while the download runs and is enabled again only on an error. When the file is
 * complete, the install screen opens only for a package that passes
 * DownloadService.hasOwnSignature; any other package is deleted.
 */
package com.android.hbs.beibouchat.my.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.service.DownloadService;
import com.android.hbs.beibouchat.utils.PathUtil;
import com.android.hbs.beidouchat.im.R;
import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.download.DownloadListener;

import java.io.File;

/**
 * A forced update, downloaded in the front: the button starts the download of app_url, the bar and
 * text show how far it has come, and the finished package is installed if it carries this app's
 * signature, as DownloadService does for an update in the back.
 */
public class DownloadActivity extends BaseActivity {

	private ProgressBar progressBar;
	private TextView statusText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bd_download_activity);
		progressBar = (ProgressBar) findViewById(R.id.pb_progress);
		statusText = (TextView) findViewById(R.id.tv_status);
		findViewById(R.id.btn_start_download).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled first so that a second tap cannot queue a second download of the same
				// file.
				v.setEnabled(false);
				download();
			}
		});
	}

	private void download() {
		// The package is saved in the BeidouChat folder under the root path, named BeidouChat plus
		// the version. For example, version 2.3 gives BeidouChat2.3.apk. A missing version extra
		// is concatenated as the text null.
		String folder = PathUtil.getRootPath().getAbsolutePath() + File.separator + "BeidouChat";
		String name = "BeidouChat" + getIntent().getStringExtra("app_version") + ".apk";
		CallServer.getDownloadInstance().add(0, NoHttp.createDownloadRequest(getIntent().getStringExtra("app_url"), folder, name, true, false),
				new DownloadListener() {
					@Override
					public void onDownloadError(int what, Exception exception) {
						statusText.setText(R.string.load_failed);
						// Enabled again so the user can retry from the start.
						findViewById(R.id.btn_start_download).setEnabled(true);
					}

					@Override
					public void onStart(int what, boolean isResume, long beforeLenght, Headers headers, long allCount) {
						statusText.setText(R.string.is_downloading);
					}

					@Override
					public void onProgress(int what, int progress, long fileCount) {
						// progress is treated as a percent. For example, 45 moves the bar to 45
						// and makes the text end in 45%.
						progressBar.setProgress(progress);
						statusText.setText("已经下载了" + progress + "%");
					}

					@Override
					public void onFinish(int what, String filePath) {
						// The check runs on the finished file on disk. On a mismatch, no install
						// is offered.
						if (DownloadService.hasOwnSignature(DownloadActivity.this, filePath)) {
							startActivity(PathUtil.getFileIntent(filePath, "application/vnd.android.package-archive"));
						} else {
							new File(filePath).delete();
							statusText.setText(R.string.load_failed);
						}
					}

					@Override
					public void onCancel(int what) {
					}
				});
	}
}
