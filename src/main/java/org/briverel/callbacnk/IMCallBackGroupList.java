/*
 * Callback that delivers an array of id strings, or an error flag with an id.
 */
package org.briverel.callbacnk;

public interface IMCallBackGroupList {
	/**
	 * 回调数据
	 * 
	 * @param ids
	 */
	public void callBackData(String[] ids);

	public void callBackError(boolean res, String id);

}
