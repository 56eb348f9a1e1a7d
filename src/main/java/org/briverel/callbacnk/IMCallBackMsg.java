package org.briverel.callbacnk;

import org.briverel.entity.CBData;

/**
 * Two-argument callback: a string msgId first, then the CBData payload.
 */
public interface IMCallBackMsg {
	/**
	 * 回调
	 * 
	 * @param msgId
	 * @param obj
	 */
	public void callBackData(String msgId, CBData obj);
}
