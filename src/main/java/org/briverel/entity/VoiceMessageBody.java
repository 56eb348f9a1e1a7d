/*
 * Voice message body that adds two plain bean properties, with getters and setters, to
 * MessageBody.
 */
package org.briverel.entity;

public class VoiceMessageBody extends MessageBody {

	// 语音时长
	private int voiceSec;

	// 语音路径
	private String voiceUrl;

	public int getVoiceSec() {
		return voiceSec;
	}

	public void setVoiceSec(int voiceSec) {
		this.voiceSec = voiceSec;
	}

	public String getVoiceUrl() {
		return voiceUrl;
	}

	public void setVoiceUrl(String voiceUrl) {
		this.voiceUrl = voiceUrl;
	}

}
