/*
 * Static framing sizes, not final; MAX_FRAME_LENGTH equals 1073741824, header and strip lengths
 * both 2.
 */
package org.briverel.utils;

public class FrameConst {
	
	public static int MAX_FRAME_LENGTH=1024*1024*1024;
	
	public static int FIELD_OFFSET_LENGTH=0;
	
	public static int HEADER_LENGTH=2;
	
	public static int ADJUSTMENT_LENGTH=0;
	
	public static int STRIP_BYTES_LENGTH=2;

}
