/*
 * Callback interface that hands a single string message to its implementer.
 */
package org.briverel.callbacnk;

public interface IMCallBack {
	public void callBackData(String msg);
}
