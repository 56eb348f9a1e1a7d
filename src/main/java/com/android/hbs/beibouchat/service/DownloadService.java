/*
 * Downloads an app package named by the start intent into a BeidouChat folder, and mirrors
 * progress in a notification and in shared preferences. When the download ends, the file is
 * accepted only if its package name and signing certificates match the running app. An accepted
 * file gets an install notification and the package installer is opened. A rejected file is
 * deleted and the service stops.
 */
package com.android.hbs.beibouchat.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.android.hbs.beibouchat.Application;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.utils.PathUtil;
import com.android.hbs.beibouchat.utils.ProgressNotify;
import com.android.hbs.beidouchat.im.R;
import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.download.DownloadListener;
import com.yolanda.nohttp.download.DownloadRequest;

import java.io.File;
import java.util.Arrays;

public class DownloadService extends Service {

	private DownloadRequest downloadRequest;
	private NotificationCompat.Builder notifyBuilder;
	private ProgressNotify notify;
	private SharedPreferences preferences;
	private String app_url;
	private String app_path;
	private String app_name;
	/**
	 * Last reported percentage, kept across runs for use when the server gives no total size.
	 */
	private static final String PROGRESS_KEY = "download_progress";
	private String app_version;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		 app_version=intent.getStringExtra("app_version");
		 app_url = intent.getStringExtra("app_url");
		 app_path = new StringBuilder(PathUtil.getRootPath().getAbsolutePath()).append(File.separator).append("BeidouChat").toString();
		 // Example: app_version 2.1 gives the file BeidouChat2.1.apk inside the BeidouChat folder
		 // under the root path.
		 app_name = "BeidouChat"+app_version+".apk";
		System.out.println("服务app_version————"+app_version);
		 System.out.println("服务app_url————"+app_url);
		 preferences = Application.getInstance().getSharedPreferences("beidouchat_sample", MODE_PRIVATE);
		/** 创建下载请求 **/
		downloadRequest = NoHttp.createDownloadRequest(app_url, app_path, app_name, true, false);
		notify = new ProgressNotify();
		notifyBuilder = notify.createNotification(0, intent, null, "正在下载", "正在下载", "正在下载文件，请稍候", R.drawable.im_ic_launcher, 0);
		// Uses the shared download queue with what 0, the same id as the notification updated
		// below.
		CallServer.getDownloadInstance().add(0, downloadRequest, new DownloadListener() {

			@Override
			public void onDownloadError(int what, Exception exception) {
				notify.cancel(0);
				stopSelf();
			}

			@Override
			public void onCancel(int what) {
				notify.cancel(0);
				stopSelf();
			}

            @Override
            public void onStart(int what, boolean isResume, long beforeLength, Headers headers, long allCount) {
                /** 软件原本下载的数据 **/
                int progress = preferences.getInt(PROGRESS_KEY, 0);
                // An allCount of 0 means the total is unknown, so the stored percentage is shown
                // instead. Example: 2,500,000 of 10,000,000 bytes already on disk gives 25.
                // Multiplying before dividing keeps the integer result from truncating to 0.
                if (allCount != 0) {
                    /** 已下载的百分比 */
                    progress = (int) (beforeLength*100/allCount);
                }
                notify.update(0, notifyBuilder, "已经下载了" + progress + "%", progress);
            }

            @Override
			public void onProgress(int what, int progress, long fileCount) {
				notify.update(0, notifyBuilder, "已经下载了" + progress + "%", progress);
				// commit() writes synchronously on every progress step.
				preferences.edit().putInt(PROGRESS_KEY, progress).commit();
			}

			@Override
			public void onFinish(int what, String filePath) {
				File apkFile = new File(app_path + "/" + app_name);
				// Both the reported path and the expected path must pass. If either fails, both
				// copies are deleted, so an unverified package is not offered for install.
				if (!hasOwnSignature(DownloadService.this, filePath) || !hasOwnSignature(DownloadService.this, apkFile.getAbsolutePath())) {
					notify.cancel(0);
					new File(filePath).delete();
					apkFile.delete();
					stopSelf();
					return;
				}
				Intent installIntent = PathUtil.getFileIntent(filePath, "application/vnd.android.package-archive");
				notify.finish(0, notifyBuilder, "下载完成", "点击我安装", installIntent, true);


				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The flag is needed because the activity is started from the application context,
				// not from an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
				Application.getInstance().startActivity(intent);
			}
		});
		// The system does not recreate the service after it is killed, so onStartCommand is not
		// re-run with a null intent.
		return START_NOT_STICKY;
	}

	/**
	 * Compares the archive's package name and signing certificates with those of the installed
	 * app. Missing data, a different package name or an unknown own package all give false.
	 * Arrays.equals needs the same certificates in the same order.
	 */
	public static boolean hasOwnSignature(Context context, String archivePath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null checks cover a destroy that happens before onStartCommand has set these fields.
		if (notify != null) {
			notify.cancel(0);
		}
		if (downloadRequest != null) {
			downloadRequest.cancel(true);
		}
	}
}
