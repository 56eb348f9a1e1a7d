package org.briverel.callbacnk;

/**
 * The three arguments arrive as separate strings: fromID, applyId, applyMsg.
 */
public interface IMCallBackFApply {
	/**
	 * 回调好友申请
	 * 
	 * @param fromID
	 * @param applyId
	 * @param applyMsg
	 */
	public void callBackData(String fromID, String applyId,
			String applyMsg);
}
