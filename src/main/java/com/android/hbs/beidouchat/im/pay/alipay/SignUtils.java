/*
 * Decodes the Base64 key into an RSA private key, signs the UTF-8 bytes of content, and returns
 * the signature as single-line Base64. Any failure is printed and turns into null.
 */
package com.android.hbs.beidouchat.im.pay.alipay;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Signs Alipay order info with the merchant's RSA key (PKCS#8, Base64), SHA1withRSA, as Alipay
 * checks it against the merchant's public key.
 */
public class SignUtils {

	/** The Base64 signature of content, or null when the key can't be read. */
	public static String sign(String content, String privateKey) {
		try {
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			// NO_WRAP keeps the Base64 on one line; DEFAULT would insert line breaks into a long
			// signature.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
