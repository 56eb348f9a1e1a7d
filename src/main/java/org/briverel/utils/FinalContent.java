/*
 * Holds a Base64 public key string and a dispatch URL as statics. publicKey is not final, so any
 * code may reassign it.
 */
package org.briverel.utils;

public class FinalContent {

	/************************************************************************
	 * 公钥：
	 ************************************************************************/

	public static String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDEu1c+bU/+TGMMT9Hef3J3D+S7Oya1+UlhLHo3pLzNAb2LeyWDPNqLxwcPaGeKi3o6bGlPdfdldmStk56LjUtU+kEf+vNJxM0VlCFFIm4ZQrl3/wYZnpb5pAQKDj61AkBvAdb+nIn1enFfyW0NytFWRu5vI0ub5sfSoP1KYE5lBwIDAQAB";
	
	
	public final static String DISPATCH_URL="http://203.0.113.20:20000/newFrame-resourceMonitor/MonitorInfo";
	

}
