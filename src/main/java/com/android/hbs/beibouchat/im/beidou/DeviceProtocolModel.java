package com.android.hbs.beibouchat.im.beidou;

/**
 * One device frame's fields. EncodePack pads or cuts directive to 6 bytes and uuid to 14, and
 * writes lostIds as one raw byte.
 */
public class DeviceProtocolModel {

	public byte[] directive;// 指令
	public byte lostIds;// 提交时候的id长度，0或1，从服务器返回是，啥都没有。是0
	public int myId;// 我的id
	public int otherSideId;// 对方的id
	public byte[] uuid;// 随机号
	public byte[] content;// 内容

}
