/*
 * Callback that delivers CBData with a MessageType, the same signature as the group callback.
 */
package org.briverel.callbacnk;

import org.briverel.entity.CBData;
import org.briverel.entity.MessageType;

public interface IMCallBackP2P {
	/**
	 * 回调数据
	 * 
	 * @param cbData 回调数据
	 */
	public void callBackData(CBData cbData, MessageType messageType);

}
