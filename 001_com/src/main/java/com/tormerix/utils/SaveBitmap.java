/*
 * Turns an Android Bitmap into the bytes of a BMP file in memory, header first and then the pixel
 * rows, and writes them in one call. A failed write is logged, not thrown.
 */
package com.tormerix.utils;

import android.graphics.Bitmap;

import com.tormerix.define.ConstParam;
import com.tormerix.log.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a bitmap for the printer as an uncompressed 24-bit BMP under ConstParam.BILL_Path.
 */
public class SaveBitmap {

	public void saveBmp(Bitmap bmp, String fileName) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] pixels = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);

		// Each row is padded to a multiple of 4 bytes; width 5 gives 15 bytes, which round up to
		// 16.
		int rowSize = (width * 3 + 3) / 4 * 4;
		int imageSize = rowSize * height;
		// The 54 bytes hold the 14-byte file header and the 40-byte info header.
		byte[] data = new byte[54 + imageSize];
		putInt(data, 0, 0x4D42, 2);			// "BM"
		// Header fields left unwritten, such as compression, stay 0, which means uncompressed.
		putInt(data, 2, data.length, 4);		// 文件大小
		putInt(data, 10, 54, 4);			// 像素数据偏移
		putInt(data, 14, 40, 4);			// 信息头大小
		putInt(data, 18, width, 4);
		putInt(data, 22, height, 4);
		putInt(data, 26, 1, 2);				// 平面数
		putInt(data, 28, 24, 2);			// 每像素位数
		putInt(data, 34, imageSize, 4);
		// 行自下而上存放，透明部分按白纸处理
		for (int y = 0; y < height; y++) {
			// The top row y=0 goes last in the file; with height 10 it lands in stored row 9.
			int pos = 54 + (height - 1 - y) * rowSize;
			for (int x = 0; x < width; x++) {
				int c = pixels[y * width + x];
				int a = c >>> 24;
				// Blends each channel over white by alpha: a=255 keeps the colour and a=0 gives
				// 255. Bytes are written blue, green, red.
				data[pos++] = (byte) (((c & 0xFF) * a + 255 * (255 - a)) / 255);
				data[pos++] = (byte) ((((c >> 8) & 0xFF) * a + 255 * (255 - a)) / 255);
				data[pos++] = (byte) ((((c >> 16) & 0xFF) * a + 255 * (255 - a)) / 255);
			}
		}

		// fileName is appended to BILL_Path with no separator added.
		File file = new File(ConstParam.BILL_Path + fileName);
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			LogUtil.i(getClass(), "保存BMP图片:" + file.getPath());
		} catch (IOException e) {
			LogUtil.e(getClass(), "保存BMP图片失败:" + file.getPath() + " " + e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LogUtil.e(getClass(), e);
				}
			}
		}
	}

	private static void putInt(byte[] data, int offset, int value, int length) {
		for (int i = 0; i < length; i++) {
			// Little-endian, lowest byte first, so 0x4D42 is written as 42 4D.
			data[offset + i] = (byte) (value >> (8 * i));
		}
	}
}
