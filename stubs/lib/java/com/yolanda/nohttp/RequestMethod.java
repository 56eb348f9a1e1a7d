package com.yolanda.nohttp;

/**
 * Stand-in for the unavailable NoHttp library, written from the app's calls: the HTTP methods a
 * request can use. GET and DELETE send their parameters in the query string, POST and PUT in the body.
 */
public enum RequestMethod {
	GET,
	POST,
	PUT,
	DELETE
}
