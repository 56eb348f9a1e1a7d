package com.yolanda.nohttp.download;

import android.os.Handler;
import android.os.Looper;

import com.yolanda.nohttp.Headers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the unavailable NoHttp library, written from the app's calls: fetches files one at
 * a time on a background thread, each written anew, and posts every listener call to the main
 * thread.
 */
public class DownloadQueue {

	private static final int CONNECT_TIMEOUT_MILLIS = 10000;
	private static final int READ_TIMEOUT_MILLIS = 30000;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "NoHttp-download");
			thread.setDaemon(true);
			return thread;
		}
	});

	public DownloadQueue() {
	}

	/**
	 * Queues the download; the listener hears onStart, onProgress, then onFinish, or onDownloadError.
	 * Once the request is canceled it hears onCancel and nothing else.
	 */
	public void add(int what, DownloadRequest request, DownloadListener listener) {
		executor.execute(new Task(what, request, listener));
	}

	private final class Task implements Runnable {

		final int what;
		final DownloadRequest request;
		final DownloadListener listener;
		final AtomicBoolean cancelDelivered = new AtomicBoolean();

		Task(int what, DownloadRequest request, DownloadListener listener) {
			this.what = what;
			this.request = request;
			this.listener = listener;
		}

		@Override
		public void run() {
			if (request.isCanceled()) {
				deliverCancel();
				return;
			}
			HttpURLConnection connection = null;
			try {
				File folder = new File(request.getFileFolder());
				if (!folder.isDirectory() && !folder.mkdirs()) {
					throw new IOException("Cannot create the folder " + folder);
				}
				File file = new File(folder, request.getFileName());
				connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
				connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
				connection.setReadTimeout(READ_TIMEOUT_MILLIS);
				connection.setUseCaches(false);
				int code = connection.getResponseCode();
				if (code < 200 || code > 299) {
					throw new IOException("HTTP status " + code + " from " + request.getUrl());
				}
				long total = connection.getContentLengthLong();
				long allCount = Math.max(total, 0);
				// The listener gets a newly made Headers object that is given nothing from the
				// connection, whereas NoHttp hands onStart the response's header fields.
				deliverStart(new Headers(), allCount);
				long count = 0;
				int lastPercent = -1;
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1) {
						if (request.isCanceled()) {
							break;
						}
						out.write(buffer, 0, read);
						count += read;
						if (total > 0) {
							int percent = (int) Math.min(100, count * 100 / total);
							if (percent != lastPercent) {
								lastPercent = percent;
								deliverProgress(percent, allCount);
							}
						}
					}
				} finally {
					out.close();
					in.close();
				}
				if (request.isCanceled()) {
					deliverCancel();
					return;
				}
				if (total > 0 && count != total) {
					throw new IOException("The download ended at " + count + " of " + total + " bytes");
				}
				if (lastPercent != 100) {
					deliverProgress(100, allCount);
				}
				deliverFinish(file.getAbsolutePath());
			} catch (final Exception exception) {
				if (request.isCanceled()) {
					deliverCancel();
				} else {
					post(new Runnable() {
						@Override
						public void run() {
							listener.onDownloadError(what, exception);
						}
					});
				}
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		private void deliverStart(final Headers headers, final long allCount) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onStart(what, false, 0, headers, allCount);
				}
			});
		}

		private void deliverProgress(final int percent, final long fileCount) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onProgress(what, percent, fileCount);
				}
			});
		}

		private void deliverFinish(final String filePath) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onFinish(what, filePath);
				}
			});
		}

		/**
		 * Posts onCancel, which the listener hears once.
		 */
		private void deliverCancel() {
			if (listener == null) {
				return;
			}
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					cancelOnce();
				}
			});
		}

		/**
		 * Posts a call; when the request was canceled before it runs, the listener hears onCancel
		 * (once) instead.
		 */
		private void post(final Runnable call) {
			if (listener == null) {
				return;
			}
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (request.isCanceled()) {
						cancelOnce();
					} else {
						call.run();
					}
				}
			});
		}

		private void cancelOnce() {
			if (cancelDelivered.compareAndSet(false, true)) {
				listener.onCancel(what);
			}
		}
	}
}
