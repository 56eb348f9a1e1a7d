/*
 * Receives the connect outcome and every decoded frame from BdDevice.
 */
package com.android.hbs.beibouchat.im.beidou;

public interface ConnectCallBack {
	public void Success();
	public void Fail();
	public void Read(DeviceProtocolModel dpm);
}
