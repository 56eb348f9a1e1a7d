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
 * a time on a background thread and posts every listener call to the main thread.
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

	/**
	 * @return the whole size from a Content-Range value such as "bytes 100-199/200" (a 416 answer has
	 * an asterisk in place of the range), or -1 when it does not say.
	 */
	private static long totalFromContentRange(String contentRange) {
		if (contentRange == null) {
			return -1;
		}
		int slash = contentRange.lastIndexOf('/');
		if (slash < 0) {
			return -1;
		}
		try {
			return Long.parseLong(contentRange.substring(slash + 1).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static HttpURLConnection open(String url, long rangeStart) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
		connection.setReadTimeout(READ_TIMEOUT_MILLIS);
		connection.setUseCaches(false);
		if (rangeStart > 0) {
			connection.setRequestProperty("Range", "bytes=" + rangeStart + "-");
		}
		return connection;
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
				final File file = new File(folder, request.getFileName());
				if (request.isDeleteOld() && file.exists() && !file.delete()) {
					throw new IOException("Cannot delete the old file " + file);
				}
				long rangeStart = request.isRange() && file.isFile() ? file.length() : 0;
				connection = open(request.getUrl(), rangeStart);
				int code = connection.getResponseCode();
				Headers headers = new Headers(connection.getHeaderFields());
				if (rangeStart > 0 && code == 416) {
					final long total = totalFromContentRange(headers.get("Content-Range"));
					if (total == rangeStart) {
						// The file is already whole.
						deliverStart(true, rangeStart, headers, total);
						deliverProgress(100, total);
						deliverFinish(file.getAbsolutePath());
						return;
					}
					connection.disconnect();
					rangeStart = 0;
					connection = open(request.getUrl(), 0);
					code = connection.getResponseCode();
					headers = new Headers(connection.getHeaderFields());
				}
				boolean resume = rangeStart > 0 && code == 206;
				if (code < 200 || code > 299 || (code == 206 && !resume)) {
					throw new IOException("HTTP status " + code + " from " + request.getUrl());
				}
				if (!resume) {
					rangeStart = 0;
				}
				long length = connection.getContentLengthLong();
				long total = resume ? totalFromContentRange(headers.get("Content-Range")) : length;
				if (resume && total < 0 && length >= 0) {
					total = rangeStart + length;
				}
				long allCount = Math.max(total, 0);
				deliverStart(resume, rangeStart, headers, allCount);
				long count = rangeStart;
				int lastPercent = -1;
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file, resume);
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

		private void deliverStart(final boolean resume, final long rangeSize, final Headers headers, final long allCount) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onStart(what, resume, rangeSize, headers, allCount);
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
