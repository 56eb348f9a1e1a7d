/*
 * Callback that hands a single CBData object to its implementer.
 */
package org.briverel.callbacnk;

import org.briverel.entity.CBData;

public interface IMCallBackObj {
	public void callBackData(CBData obj);
}
