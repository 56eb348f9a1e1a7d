/*
 * Keeps sent messages by id in a process-wide singleton until a send callback arrives, then
 * records the result. sendMessage must come first, because updateMessage does nothing for an
 * unknown id. On a callback it sets SUCCESS or FAIL and stores the returned URLs on image and
 * voice bodies. It then saves the message through DhDB and drops it from the map.
 */
package com.android.hbs.beibouchat.im.callback;

import com.android.hbs.beibouchat.im.model.IMMessage;
import com.android.hbs.beibouchat.im.model.ImageMessageBody;
import com.android.hbs.beibouchat.im.model.VoiceMessageBody;
import com.yolanda.db.DhDB;

import java.util.HashMap;
import java.util.Map;

import org.briverel.entity.CBData;

public class CallBackSendUpdata {
	Map<String,IMMessage> map=new HashMap<String, IMMessage>();
	
	private CallBackSendUpdata(){}
	private static class LazyHolder{
		private static final CallBackSendUpdata INSTANCE=new CallBackSendUpdata();
	}
	
	public final static CallBackSendUpdata getInstance(){
		return LazyHolder.INSTANCE;
	}
	
	public void sendMessage(IMMessage imMessage){
		map.put(imMessage.getMsgId(),imMessage);
	}
	
	public void updateMessage(String msgid,CBData cbData){
		IMMessage imMessage=map.get(msgid);
		if (imMessage==null) {
			return;
		}
		if(cbData.isStatus()){
			imMessage.setStatus(IMMessage.Status.SUCCESS.toString());
			
			switch (imMessage.getType()) {
				case IMAGE:
					ImageMessageBody img=(ImageMessageBody) imMessage.getBody();
					img.setThumbnailUrl(cbData.getMsg());
					// The remote URL is the callback text with every "_100X_" removed, so
					// "a_100X_b.jpg" becomes "ab.jpg".
					img.setRemoteUrl(cbData.getMsg().replaceAll("_100X_",""));
					imMessage.addBody(img);
					break;
				case VOICE:
					VoiceMessageBody vmb=(VoiceMessageBody) imMessage.getBody();
					vmb.setRemoteUrl(cbData.getMsg());
					imMessage.addBody(vmb);
					break;
				default:
					break;
			}
		}else{
			imMessage.setStatus(IMMessage.Status.FAIL.toString());
		}
		if (imMessage!=null) {
			DhDB.getInstance().update(imMessage);
			map.remove(msgid);
		}
	}
}
