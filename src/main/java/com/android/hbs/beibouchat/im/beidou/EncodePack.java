/*
 * Serializes a DeviceProtocolModel into one frame in this order: a 6-byte directive, a length
 * byte, the lostIds byte, two 4-byte ids from HeadTransfer, a 14-byte identifier, the content, a
 * '*' end mark and two uppercase hex characters of an XOR checksum. ByteCopy first cuts or
 * zero-pads each fixed field to its size. Each field is then copied at a running offset into one
 * array, and that array is written to the output buffer. The length byte counts the whole frame,
 * matching the decoder set up in DeviceHandler.
 */
package com.android.hbs.beibouchat.im.beidou;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class EncodePack extends MessageToByteEncoder<DeviceProtocolModel> {
	private final char[] CHECK_CODE = { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Copies length bytes into dest, cutting a longer source and zero-padding a shorter one. A
	 * null source fills dest from destIndex up to index length, which is the first length bytes
	 * only when destIndex is 0, as in every call here.
	 */
	private static void ByteCopy(byte[] src, int srcIndex, byte[] dest,
			int destIndex, int length) {
		if (src == null) {
			byte fix = 0;
			for (int i = destIndex; i < length; i++) {
				dest[i] = fix;
			}
			return;
		}

		if (src.length >= length) {
			System.arraycopy(src, srcIndex, dest, destIndex, length);
		} else {
			System.arraycopy(src, srcIndex, dest, destIndex,
					src.length);
			byte fix = 0;
			for (int i = destIndex + src.length; i < destIndex + length; i++) {
				dest[i] = fix;
			}
		}
	}

	/**
	 * Same as above, but pads with the padding byte instead of zero.
	 */
	private static void ByteCopy(byte[] src, int srcIndex, byte[] dest,
			int destIndex, int length, byte padding) {
		if (src == null) {
			byte fix = padding;
			for (int i = destIndex; i < length; i++) {
				dest[i] = fix;
			}
			return;
		}
		if (src.length >= length) {
			System.arraycopy(src, srcIndex, dest, destIndex, length);
		} else {
			System.arraycopy(src, srcIndex, dest, destIndex,
					src.length);
			byte fix = padding;
			for (int i = destIndex + src.length; i < destIndex + length; i++) {
				dest[i] = fix;
			}
		}
	}

	@Override
	protected void encode(ChannelHandlerContext ctx, DeviceProtocolModel dpm,
			ByteBuf out) throws Exception {
		byte[] directive = new byte[6];
		ByteCopy(dpm.directive, 0, directive, 0, directive.length);

		byte[] myId = new byte[4];
		ByteCopy(HeadTransfer.toHeadByte4BE(dpm.myId), 0, myId, 0, myId.length);

		byte[] otherSideId = new byte[4];
		ByteCopy(HeadTransfer.toHeadByte4BE(dpm.otherSideId), 0, otherSideId,
				0, otherSideId.length);

		byte[] identification = new byte[14];
		ByteCopy(dpm.uuid, 0, identification, 0, identification.length);

		byte[] content = new byte[0];
		// Null content becomes an empty array, so ByteCopy copies nothing and the frame carries no
		// content bytes.
		if (dpm.content != null)
			content = new byte[dpm.content.length];
		ByteCopy(dpm.content, 0, content, 0, content.length);

		byte[] checkId = new byte[2];
		byte endMark[] = new byte[1];
		byte[] beginPox = new byte[1];
		byte[] allByteLength = new byte[1];

		// The fixed parts total 33 bytes, so a frame is 33 bytes plus the content length; beginPox
		// is only counted here, and its slot is filled by lostIds.
		int allIntLength = directive.length + beginPox.length
				+ allByteLength.length + myId.length + otherSideId.length
				+ identification.length + content.length + endMark.length
				+ checkId.length;

		allByteLength[0] = HeadTransfer.toHeadByteBE(allIntLength);

		int beginlength = 0;
		byte[] allByte = new byte[allIntLength];
		
		ByteCopy(directive, 0, allByte, 0, directive.length);
		beginlength += directive.length;
		
		ByteCopy(allByteLength, 0, allByte, beginlength, allByteLength.length);
		beginlength += allByteLength.length;
		
		byte[] lostIds = new byte[1];
		lostIds[0] = dpm.lostIds;
		
		ByteCopy(lostIds, 0, allByte, beginlength, lostIds.length);
		beginlength += lostIds.length;
		
		ByteCopy(myId, 0, allByte, beginlength, myId.length);
		beginlength += myId.length;
		
		ByteCopy(otherSideId, 0, allByte, beginlength, otherSideId.length);
		beginlength += otherSideId.length;
		
		ByteCopy(identification, 0, allByte, beginlength,
				identification.length);
		beginlength += identification.length;
		
		ByteCopy(content, 0, allByte, beginlength, content.length);
		endMark[0] = '*';
		
		beginlength += content.length;
		ByteCopy(endMark, 0, allByte, beginlength, 1);

		// 校验和：从第二个字节到结束符之前逐字节异或
		byte checkSum = 0;
		// This skips index 0 and stops before the last three slots, which hold '*' and the two
		// check characters.
		for (int i = 1; i < allByte.length - 3; i++) {
			checkSum ^= allByte[i];
		}

		// 十进制 * - 42
		// 十六进制 * - 0x2A

		int checkSumValue = checkSum & 0xff;
		// The high nibble and then the low nibble become hex digits; for example, checksum 0x5C
		// gives 92/16 = 5 and 92%16 = 12, so the characters are '5' and 'C'.
		checkId[0] = (byte) CHECK_CODE[checkSumValue / 16];
		checkId[1] = (byte) CHECK_CODE[checkSumValue % 16];

		// This steps past the '*' byte so the two check characters fill the last two slots of the
		// frame.
		beginlength++;
		ByteCopy(checkId, 0, allByte, beginlength, checkId.length);

		out.writeBytes(allByte);
	}

}
