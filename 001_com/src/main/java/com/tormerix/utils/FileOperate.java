/*
 * Copies one asset to a file path, creating the parent directories first, and reports the outcome
 * as a boolean instead of throwing.
 */
package com.tormerix.utils;

import android.content.Context;

import com.tormerix.log.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers.
 */
public class FileOperate {

	/**
	 * 把assets下的文件复制到SD卡目录
	 * @param context
	 * @param assetName assets下的文件名
	 * @param destDir 目标目录
	 * @param destName 目标文件名
	 * @return true:复制成功 false:复制失败
	 */
	public static boolean copyFileToSD(Context context, String assetName, String destDir, String destName) {
		File dest = new File(destDir, destName);
		// The mkdirs result is ignored; if the directory cannot be made, opening the output throws
		// and the method returns false.
		dest.getParentFile().mkdirs();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(assetName);
			// An existing file of the same name is truncated and overwritten.
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			LogUtil.i(FileOperate.class, "复制文件成功:" + assetName + " -> " + dest.getPath());
			return true;
		} catch (IOException e) {
			LogUtil.e(FileOperate.class, "复制文件失败:" + assetName + " -> " + dest.getPath() + " " + e.getMessage());
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				LogUtil.e(FileOperate.class, e);
			}
		}
	}
}
