package org.briverel.callbacnk;

import org.briverel.entity.CBData;

/**
 * Here type is a plain int, not the MessageType enum used elsewhere.
 */
public interface IMCallBackNotify {
	/**
	 * 操作后返回数据
	 * 
	 * @param obj
	 * @param type
	 */
	void callBackData(CBData obj, int type);

}
