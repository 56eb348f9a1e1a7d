/*
 * Callback for friend data: one method delivers a list of FriendEntity, the other a flag and id.
 */
package org.briverel.callbacnk;

import java.util.List;

import org.briverel.entity.FriendEntity;

public interface IMCallBackFriend {
	/**
	 * 回调数据
	 * 
	 * @param fes
	 */
	public void callBackData(List<FriendEntity> fes);

	void callBackError(boolean res, String id);
}
