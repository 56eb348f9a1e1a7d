package org.briverel.utils;

/**
 * 1xx codes are connection events, 100x friend events, 200x group events. Fields are not final.
 */
public class NotifyCode {

	/**  被踢下线 */
	public static int OTHER_LOGIN = 100;

	/**  网络失败,无法重新连接 */
	public static int NETWORK_ERROR=101;
	
	//好友触发
	public static int ADD_FRIEND = 1001;//申请加好友
	public static int DISAGREE_FRIEND = 1002;//拒绝加好友
	public static int AGREE_FRIEND = 1003;//同意加好友
	public static int DEL_FRIEND = 1004;//解除好友关系
	
	//群相关提示
	public static int CREATE_GROUP = 2000;//创建群
	public static int JOIN_GROUP = 2001;//加入群
	public static int DEL_GROUP = 2002;//解散群
	public static int EXIT_GROUP = 2003;//退群

}
