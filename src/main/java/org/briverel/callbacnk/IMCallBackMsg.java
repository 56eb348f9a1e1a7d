package org.briverel.callbacnk;

import org.briverel.entity.CBData;

/**
 * Two-argument callback: a string f first, then the CBData payload.
 */
public interface IMCallBackMsg {
	/**
	 * 回调
	 * 
	 * @param f
	 * @param obj
	 */
	public void callBackData(String f, CBData obj);
}
