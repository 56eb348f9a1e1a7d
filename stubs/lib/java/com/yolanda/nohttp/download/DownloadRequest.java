package com.yolanda.nohttp.download;

import java.util.Objects;

/**
 * Stand-in for the unavailable NoHttp library, written from the app's calls: a file to fetch from
 * a URL into fileFolder/fileName.
 */
public class DownloadRequest {

	private final String url;
	private final String fileFolder;
	private final String fileName;
	private volatile boolean canceled;

	public DownloadRequest(String url, String fileFolder, String fileName) {
		this.url = Objects.requireNonNull(url, "url");
		this.fileFolder = Objects.requireNonNull(fileFolder, "fileFolder");
		this.fileName = Objects.requireNonNull(fileName, "fileName");
	}

	/**
	 * Cancels the download: it stops at the next block read, keeps what it wrote and delivers
	 * onCancel. The argument is accepted as callers pass it.
	 */
	public void cancel(boolean interrupt) {
		canceled = true;
	}

	String getUrl() {
		return url;
	}

	String getFileFolder() {
		return fileFolder;
	}

	String getFileName() {
		return fileName;
	}

	boolean isCanceled() {
		return canceled;
	}
}
