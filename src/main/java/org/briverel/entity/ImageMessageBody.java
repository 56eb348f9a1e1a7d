/*
 * An image message body: fastjson writes these fields along with the inherited MessageBody ones.
 * width and height are 0 until set, and sizeKB is held as text.
 */
package org.briverel.entity;

public class ImageMessageBody extends MessageBody {

	// 图片地址
	private String imageUrl;

	private int width;

	private int height;

	// 原图大小（千字节）
	private String sizeKB;

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getSizeKB() {
		return sizeKB;
	}

	public void setSizeKB(String sizeKB) {
		this.sizeKB = sizeKB;
	}

}
