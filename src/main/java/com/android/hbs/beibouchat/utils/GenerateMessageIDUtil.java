/*
 * Builds string ids from the current millisecond clock, appending a counter when a call lands in
 * the same millisecond as the previous one so the ids differ. Voice file names are built the same
 * way with a separate counter and time. md5 hashes text into lowercase hex through bytesToHex.
 */
package com.android.hbs.beibouchat.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * 生成消息id工具类
 *
 */
public class GenerateMessageIDUtil {

	private static String lastTime = null;
	private static String lastVoiceTime = null;
	private static int repeatCount = 1;
	private static int voiceRepeatCount = 0;
	
	
	public static String codeGenerate(){
		String id = "";
		
		Date date = new Date();
		id = date.getTime()+"";
		
		// Take a 13-digit time T. The very first call returns T0. Further calls in the same
		// millisecond return T1, T2 and so on. A new millisecond resets the counter to 1 and
		// returns plain T, which is then padded below.
		if(lastTime == null){
			lastTime = id;
			id = id+"0";
		}else if(lastTime.equals(id)){
			id = id+""+repeatCount;
			repeatCount ++;
		}else{
			lastTime = id;
			repeatCount = 1;
		}
		
		// A bare 13-digit time is padded to 14 characters. Once the counter reaches 10, ids are 15
		// characters long.
		if(id.length() < 14){
			id = id+"0";
		}
		return id;
	}
	
	public static String voiceFileName(){
		String id = "";
		
		Date date = new Date();
		id = date.getTime()+"";
		
		// The first name is T.amr, repeats in the same millisecond give T0.amr, T1.amr and so on,
		// and a new millisecond resets the counter to 0.
		if(lastVoiceTime == null){
			lastVoiceTime = id;
		}else if(lastVoiceTime.equals(id)){
			id = id+""+voiceRepeatCount;
			voiceRepeatCount ++;
		}else{
			lastVoiceTime = id;
			voiceRepeatCount = 0;
		}
		
		return id+".amr";
	}
	
	/**
	 * The text is encoded with the platform default charset, and the result is 32 hex characters.
	 * The method returns null if MD5 is unavailable.
	 */
	public static String md5(String plainText) {
	    //定义一个字节数组
	    byte[] secretBytes = null;
	    try {
	        // 获取MD5摘要算法
	        MessageDigest md = MessageDigest.getInstance("md5");
	        //对字符串计算摘要
	        md.update(plainText.getBytes());
	        //获得摘要数据
	        secretBytes = md.digest();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	        return null;
	    }

	    //将摘要转换为16进制字符串
	    return bytesToHex(secretBytes);
	}

	/** 
	 * 字节数组转16进制字符串
	 * @param bytes 
	 * @return 
	 */ 
	public static String bytesToHex(byte[] bytes) 
	{ 
	    StringBuilder sb = new StringBuilder(); 
	    String tmp = null; 
	    for (byte b : bytes) 
	    {     
	        // 与0xFF进行与运算 - 将byte（1字节8位）转为int（1字节8位，但int为4字节32位）高24位归零。
	        tmp = Integer.toHexString(0xFF & b); 
	        // Values below 0x10 get a leading zero, so every byte contributes exactly two
	        // characters.
	        if (tmp.length() == 1)
	        {// 每个字节8位，转为2个16进制位
	            tmp = "0" + tmp; 
	        } 
	        sb.append(tmp); 
	    }     

	    return sb.toString(); 
	}
	
	
	
}
