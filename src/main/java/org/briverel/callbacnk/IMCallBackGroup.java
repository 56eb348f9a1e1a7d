package org.briverel.callbacnk;

import org.briverel.entity.CBData;
import org.briverel.entity.MessageType;

/**
 * Same callBackData signature as IMCallBackP2P: CBData plus a MessageType.
 */
public interface IMCallBackGroup {
	/**
	 * 回调数据
	 * 
	 * @param cbData 回调数据
	 * @param messageType 消息类型
	 */
	public void callBackData(CBData cbData, MessageType messageType);

}
