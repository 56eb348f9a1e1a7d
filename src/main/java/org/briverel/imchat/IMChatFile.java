package org.briverel.imchat;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.log4j.Logger;
import org.briverel.callbacnk.IMCallBackUpload;

/**
 * @Description: uploads image and voice files over HTTP
 *
 */
public class IMChatFile {

	/**
	 * Public static field, created on the first getInstance call.
	 */
	public static IMChatFile chatFile;

	private static final Logger log = Logger.getLogger(IMChatFile.class);

	private IMChatFile() {
	}

	public static IMChatFile getInstance() {
		if (chatFile == null)
			chatFile = new IMChatFile();
		return chatFile;
	}

	/*
	 * @description: uploads a file with a multipart post
	 */
	private String fileUploadPost(FilePart f, String postUrl, String token, final IMCallBackUpload upload) throws Exception {
		// Sends the token as the "token" part together with the file. Other than a non-200 status,
		// failures propagate as exceptions, and the progress timer is stopped either way.
		PostMethod filePost = new PostMethod(postUrl);
		Part[] parts = { new StringPart("token", token), f };
		filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));
		HttpClient client = new HttpClient();
		// progress reporting
		final Timer timer = new Timer();
		// The first tick comes after one second, then one per second, adding 0.1 each time (0.1,
		// 0.2, ...) until 1 or until the request finishes. The sum of tenths is not exact, so it is
		// not compared with 1 itself.
		timer.schedule(new TimerTask() {
			double sum = 0;

			public void run() {
				if (sum < 0.95)
					if (sum > 8)
						upload.uploading(sum += 0.01);
					else
						upload.uploading(sum += 0.1);
			}
		}, 1000, 1000);
		// Only status 200 counts as success. It reports 1 on success and 0.0 otherwise, then stops
		// the timer.
		try {
			if (client.executeMethod(filePost) == 200) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(filePost.getResponseBodyAsStream(), "UTF-8"));
				StringBuffer stringBuffer = new StringBuffer();
				String line;
				while ((line = rd.readLine()) != null)
					stringBuffer.append(line);
				rd.close();
				upload.uploading(1);
				timer.cancel();
				System.out.println("\u6587\u4ef6\u4e0a\u4f20\u6210\u529f\uff01");
				return stringBuffer.toString();
			} else {
				upload.uploading(0.0);
				timer.cancel();
				return "error";
			}
		} finally {
			timer.cancel();
		}
	}

	/*
	 * @description: uploads an image file from a path
	 */
	private String imageUploadPost(String imagePath, String postUrl, String token, IMCallBackUpload upload) throws Exception {
		FilePart f = new FilePart("file", new File(imagePath));
		return fileUploadPost(f, postUrl, token, upload);
	}

	/*
	 * @description: uploads image bytes
	 */
	private String imageUploadPost(byte[] by, String postUrl, String token, IMCallBackUpload upload) throws Exception {
		// Uploads from bytes are always named temp.jpg.
		FilePart f = new FilePart("file", new ByteArrayPartSource("temp.jpg", by));
		return fileUploadPost(f, postUrl, token, upload);
	}

	public String sendVoice(String voicePath, IMCallBackUpload upload) {
		return sendVoice(voicePath, null, upload);
	}
	
	/*
	 * @description: uploads a voice file and returns its address
	 */
	public String sendVoice(String voicePath, String compress, IMCallBackUpload upload) {
		String address = null;
		try {
			FilePart f = new FilePart("file", new File(voicePath));

			// The token map supplies upUrl, token and doMain. The returned address is doMain once
			// the upload is answered 200; it is null when the upload answered "error" or an
			// exception occurs.
			Map<String, String> map = IMChatManager.getInstance().getTokenByVox(compress);
			if (!"error".equals(fileUploadPost(f, String.valueOf(map.get("upUrl")), String.valueOf(map.get("token")), upload)))
				address = String.valueOf(map.get("doMain"));
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("\u53d1\u9001\u8bed\u97f3\u5f02\u5e38" + voicePath);
		}
		return address;
	}

	public String sendVoice(byte[] b, IMCallBackUpload upload) throws Exception {
		return null;
	}

	/*
	 * @description: uploads an image file and returns its address
	 */
	public String sendImage(String imagePath, IMCallBackUpload upload) {
		String address = null;
		try {
			Map<String, String> map = IMChatManager.getInstance().getTokenByImg();
			if (!"error".equals(imageUploadPost(imagePath, String.valueOf(map.get("upUrl")), String.valueOf(map.get("token")), upload)))
				address = String.valueOf(map.get("doMain"));
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("\u53d1\u9001\u56fe\u7247\u5f02\u5e38" + imagePath);
		}
		return address;
	}
	
	/*
	 * @description: uploads image bytes and returns their address
	 */
	public String sendImage(byte[] b, IMCallBackUpload upload,String compress) {
		// Returns null when the token response has "ok", when the upload answered "error" or when
		// an exception occurs.
		String address = null;
		try {
			Map<String, String> map = IMChatManager.getInstance().getTokenByImg(compress);
			if(map.containsKey("ok")){ // no upload when the token response carries "ok"
				return address;
			}
			if (!"error".equals(imageUploadPost(b, String.valueOf(map.get("upUrl")), String.valueOf(map.get("token")), upload)))
				address = String.valueOf(map.get("doMain"));
			System.out.println(address);
			return address;
		} catch (Exception e) {
			log.error("\u53d1\u9001\u56fe\u7247\u5f02\u5e38");
			e.printStackTrace();
			return address;
			}
	}
}
