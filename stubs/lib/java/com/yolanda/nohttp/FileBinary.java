package com.yolanda.nohttp;

import java.io.File;
import java.util.Objects;

/**
 * Stand-in for the unavailable NoHttp library, written from the app's calls: a file to upload as a
 * part of a multipart/form-data body.
 */
public class FileBinary {

	private final File file;

	public FileBinary(File file) {
		this.file = Objects.requireNonNull(file, "file");
	}

	File getFile() {
		return file;
	}
}
