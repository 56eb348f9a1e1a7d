package org.briverel.callbacnk;

import org.briverel.entity.CBData;

/**
 * The notifyControl flag is passed to implementers alongside the CBData result.
 */
public interface IMCallBackLogin {
	/**
	 * 回调数据
	 * 
	 * @param object
	 */
	public void callBackData(CBData object, boolean notifyControl);

}
