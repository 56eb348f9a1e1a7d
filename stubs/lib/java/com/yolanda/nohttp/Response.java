package com.yolanda.nohttp;

/**
 * Stand-in for the unavailable NoHttp library, written from the app's calls: the result of a
 * successful request.
 */
public class Response<T> {

	private final T result;

	Response(T result) {
		this.result = result;
	}

	/**
	 * @return the parsed body; for a string request the body read as UTF-8.
	 */
	public T get() {
		return result;
	}
}
