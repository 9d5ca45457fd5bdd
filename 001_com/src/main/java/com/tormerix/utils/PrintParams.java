/*
 * Holds the settings for one print item, and several getters replace unset values with defaults:
 * size 0 reads as 1, null content as "" and height 0 as -1.
 */
package com.tormerix.utils;

public class PrintParams {
	// 打印内容类型
	private String ContentType = "txt";
	// 打印文本大小
	private int Size;
	// 打印内容 文本和二维码时传入的参数为String 图片时传入路径
	private String Content;
	// 打印内容位置 居中、左对齐、居右
	private int Position;
	// 加粗标志 true/false
	private boolean Bold;
	// 打印字体高度
	private int Height;

	// 打印内容类型
	public String getContentType() {
		return ContentType;
	}

	// 打印内容类型
	public void setContentType(String contentType) {
		ContentType = contentType;
	}

	// 打印文本大小
	public int getSize() {
		// A size of 0, including one never set, is reported as 1.
		return Size == 0 ? 1 : Size;
	}

	// 打印文本大小
	public void setSize(int size) {
		Size = size;
	}

	// 打印内容 文本和二维码时传入的参数为String 图片时传入路径
	public String getContent() {
		return Content == null ? "" : Content;
	}

	// 打印内容 文本和二维码时传入的参数为String 图片时传入路径
	public void setContent(String content) {
		Content = content;
	}

	// 打印内容位置 居中、左对齐、居右
	public int getPosition() {
		return Position == 0 ? 0 : Position;
	}

	// 打印内容位置 居中、左对齐、居右
	public void setPosition(int position) {
		Position = position;
	}

	// 加粗标志
	public boolean getBold() {
		return Bold ? Bold : false;
	}

	// 加粗标志
	public void setBold(boolean mBold) {
		Bold = mBold;
	}

	// 字符高度
	public int getHeight() {
		// -1 is returned when no height has been set.
		return Height == 0 ? -1 : Height;
	}

	// 字符高度
	public void setHeight(int mHeight) {
		Height = mHeight;
	}
}
