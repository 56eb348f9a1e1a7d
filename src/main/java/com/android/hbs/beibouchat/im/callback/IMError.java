/*
 * Integer codes for connection errors and for friend, group and presence notifications. Most codes
 * fall into ranges: the 100s for connection, the 1000s for friends, the 2000s for groups and the
 * 6000s for presence.
 */
package com.android.hbs.beibouchat.im.callback;

public interface IMError {

	public final static int CONNECTION_CONFLICT = 100;// 账号已在其他地方登录
	public final static int USER_REMOVED = 10545155;// 用户被删除

	public final static int CONNECTION_CLOSED = 101;// 服务器关闭

	public final static int THE_REQUEST_OF_FRIENDS = 1001;// 好友请求

	public final static int AGREE_WITH_FRIENDS = 1002;// 同意加你为好友

	public final static int REFUSE_TO_FRIENDS = 1003;// 拒绝加你为好友

	public final static int SOMEONE_TO_JOIN_THE_GROUP = 2001;// 有人加入群

	public final static int INFORM_FRIENDS_HAS_ADD_THE_GROUP = 2000;// 通知群已经添加成功

	public final static int PEOPLE_TO_BE_DELETED = 2002;// 被删除

	public final static int REFUND_GROUP_OF_NOTICE = 2003;// 退群的通知

	public final static int GOOD_FRIENDS_ONLINE = 6000;// 好友上线提示

	public final static int FRIENDS_OFFLINE = 6001;// 好友离线提示
	
	public final static int INVALID_FILE = -1011;// 无效文件格式

}
