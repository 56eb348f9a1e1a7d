package org.briverel.utils;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

public class UrlConn {
	/**
	 * 发送get请求
	 *
	 * @param url
	 */
	public static String sendGet(String url) throws Exception {
		// Returns the body whatever the HTTP status, and releases the connection. Failures are
		// printed with the URL and rethrown, with the original as cause.
		try {
			HttpClient hc = new HttpClient();
			GetMethod get = new GetMethod(url);
			try {
				hc.executeMethod(get);
				return get.getResponseBodyAsString();
			} finally {
				get.releaseConnection();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("========发送GET请求出现异常！" + e.getMessage());
			System.out.println("========资源服务器未开启!");
			System.out.println(url);
			throw new Exception("请求资源服务器异常:" + e.getMessage(), e);
		}
	}


	/**
	 * Manual entry point: one GET, with the body printed.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(sendGet("http://203.0.113.30:8080/smallSecretary/api/v1/getImageToken?appName=ResImageDispatchSDK&path=/aaa"));
	}
}
