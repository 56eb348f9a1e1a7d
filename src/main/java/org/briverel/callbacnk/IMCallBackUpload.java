/*
 * Upload callback: progress arrives through uploading(rate) and the result as CBData.
 */
package org.briverel.callbacnk;

import org.briverel.entity.CBData;

public interface IMCallBackUpload {
	public void callBackData(CBData obj);

	public void uploading(double rate);
}
