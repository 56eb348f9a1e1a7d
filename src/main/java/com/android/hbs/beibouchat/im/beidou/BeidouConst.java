/*
 * Directive names matched against the 6-byte directive field of received frames and written into
 * outgoing ones; each value is six ASCII characters starting with '$'.
 */
package com.android.hbs.beibouchat.im.beidou;

public interface BeidouConst {
	public static final String RXACK = "$RXACK";// 消息回执
	public static final String TXACK = "$TXACK" ; //未知
	public static final String BDCAD = "$BDCAD" ; //绑定卡号
	public static final String BDTYE = "$BDTYE" ; //查询账户余额
	public static final String BDRMC = "$BDRMC" ; //北斗导航定位数据
	public static final String BDSTU = "$BDSTU" ; //北斗状态信息
	public static final String TXMSG = "$TXMSG";//短信
	public static final String BDBYE = "$BDBYE" ; //账户余额及充值结果
	public static final String BDRAD = "$BDRAD"; //绑定卡号结果

}
