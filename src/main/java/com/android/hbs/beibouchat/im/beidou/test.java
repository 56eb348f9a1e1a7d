/*
 * Parses one hard-coded hex frame into a DeviceProtocolModel by reading the fields in the same
 * order EncodePack writes them.
 */
package com.android.hbs.beibouchat.im.beidou;

public class test {
	public static void main(String[] args) {
		String byteString = "24525841434b220000000570000000003134353736383334303834373730022a3134";
		byte[] req = Tools.hexStringToBytes(byteString);

		int readLen = 0 ;
		
		byte[] directive = new byte[6];
		System.arraycopy(req, readLen, directive, 0, directive.length);
		// The extra 1 skips the length byte, which the model has no field for.
		readLen += directive.length + 1;

		byte[] lostIds = new byte[1];
		System.arraycopy(req, readLen, lostIds, 0, lostIds.length);
		readLen += lostIds.length;

		byte[] myId = new byte[4];
		System.arraycopy(req, readLen, myId, 0, myId.length);
		readLen += myId.length;

		byte[] otherSideId = new byte[4];
		System.arraycopy(req, readLen, otherSideId, 0, otherSideId.length);
		readLen += otherSideId.length;

		byte[] uuid = new byte[14];
		System.arraycopy(req, readLen, uuid, 0, uuid.length);
		readLen += uuid.length;

		// 两位验证，一位END
		byte[] content = new byte[req.length - readLen - 1 - 2];
		// Everything between the identifier and the three trailing bytes is content; the 34-byte
		// input leaves 34 - 30 - 3 = 1 content byte.
		System.arraycopy(req, readLen, content, 0, content.length);

		DeviceProtocolModel dpm = new DeviceProtocolModel();
		dpm.directive = directive;
		dpm.lostIds = lostIds[0];
		dpm.myId = HeadTransfer.toHeadInt4BE(myId);
		dpm.otherSideId = HeadTransfer.toHeadInt4BE(otherSideId);
		dpm.uuid = uuid;
		dpm.content = content;
		

	}
}
