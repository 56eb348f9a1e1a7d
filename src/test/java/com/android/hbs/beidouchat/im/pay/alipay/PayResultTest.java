package com.android.hbs.beidouchat.im.pay.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayResultTest {

	@Test
	public void readsStatusAndResult() {
		PayResult paid = new PayResult("resultStatus={9000};memo={};result={partner=\"2088\"&out_trade_no=\"42\"&success=\"true\"}");
		assertEquals("9000", paid.getResultStatus());
		assertEquals("partner=\"2088\"&out_trade_no=\"42\"&success=\"true\"", paid.getResult());

		PayResult cancelled = new PayResult("resultStatus={6001};memo={操作已经取消。};result={}");
		assertEquals("6001", cancelled.getResultStatus());
		assertEquals("", cancelled.getResult());

		assertNull(new PayResult("").getResultStatus());
		assertNull(new PayResult(null).getResult());
	}

	@Test
	public void signsWithTheMerchantsKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		String order = "partner=\"2088\"&out_trade_no=\"42\"&subject=\"余额充值\"";
		String sign = SignUtils.sign(order, Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));

		Signature check = Signature.getInstance("SHA1WithRSA");
		check.initVerify(pair.getPublic());
		check.update(order.getBytes("UTF-8"));
		assertTrue(check.verify(Base64.getDecoder().decode(sign)));
		assertNull(SignUtils.sign(order, "not a key"));
	}
}
