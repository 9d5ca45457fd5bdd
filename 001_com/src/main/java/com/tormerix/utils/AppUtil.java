/*
 * Static helpers for POS transactions. The TLV builders and parser write and read 8583 and
 * field-46 entries as tag, length and value, relying on numberToBytes and bytesToNumber for byte
 * order. String helpers pad, strip trailing 'F', place two implied decimals in amounts and step
 * six-digit counters. Device helpers run root shell commands, set and read system properties by
 * reflection, and handle signature files. TransStart and TransEnd are meant to be paired around a
 * transaction; the shared GlobalTransData.PowerKeyCount lets only the first start and its matching
 * end switch the working state.
 */
package com.tormerix.utils;

import android.content.Context;
import android.os.Environment;

import com.tormerix.log.LogUtil;
import com.pos.sdk.security.PosSecurityManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class AppUtil {
	// 全局错误信息
	public static String	ErrMsg	= "";

	/**
	 * 解析发卡行、收单行、代理商代码中的自定义域
	 * 
	 * @param pBuf
	 * @param off
	 * @return short[]
	 */
	public static short[] TLVParse(byte[] pBuf, int off) {
		// Returns {tag, value offset, value length} without copying. A first byte with low nibble
		// 0x0F starts a two-byte big-endian tag; a length byte with the high bit set gives in its
		// low bits how many length bytes follow, and only a count of 2 reads two. Example: 9F 26
		// 08 at off gives tag (short)0x9F26, offset off+3, length 8; 5A 81 C8 gives tag 0x5A,
		// offset off+3, length 200.
		if (pBuf == null || off < 0 || pBuf.length <= off + 2) {
			return null;
		}

		int iLen = 0;
		int iTagLen = 0;
		short sTag = 0;

		// 取response域ID的长度
		iLen = 1;
		int i = off;

		// 取response域ID
		if ((pBuf[i] & 0x0f) == 0x0f) {
			iTagLen++;
			sTag = byte2ToShort(pBuf, i);
			i++;
		} else {
			sTag = (short) (pBuf[i] & 0x00ff);
		}
		i++;

		iLen = 1;
		// 判断是否要取response域长度
		if ((pBuf[i] & 0x80) == 0x80) {
			iLen = (pBuf[i] & 0x07f);
			i++;
		}

		int iValLen = 0;
		// 取response域值
		if (iLen == 2) {
			iTagLen = iLen;
			iValLen = byte2ToShort(pBuf, i);
			i++;
		} else {
			iValLen = pBuf[i] & 0x00ff;

		}
		i++;

		short iValue = (short) i;

		short[] shArray = new short[3];
		shArray[0] = sTag;
		shArray[1] = iValue;
		shArray[2] = (short) iValLen;
		return shArray;
	}

	/**
	 * 构造打包46域
	 * 
	 * @param pszID
	 * @param pBuf
	 * @param iSrcPos
	 * @param pOutBuf
	 * @param off
	 * @param len
	 * @return int
	 */
	public static int TLVAppendField46(String pszID, byte[] pBuf, int iSrcPos,
			byte[] pOutBuf, int off, int len) {
		// Writes the first two bytes of BCDHelper.stringToBcd(pszID), then len as two big-endian
		// bytes, then the value; with len 300 from off 0 the length bytes are 01 2C and the return
		// is 304.
		byte[] szID = new byte[2];

		int i = off;

		// BCD压缩pszID
		szID = BCDHelper.stringToBcd(pszID, pszID.length());

		pOutBuf[i] = szID[0];
		i++;
		pOutBuf[i] = szID[1];
		i++;
		pOutBuf[i] = (byte) (len / 256);
		i++;
		pOutBuf[i] = (byte) (len % 256);
		i++;

		// 复制数据包
		System.arraycopy(pBuf, iSrcPos, pOutBuf, i, len);

		return (i + len);
	}

	/**
	 * 构造打包8583域
	 * 
	 * @param sID
	 * @param pBuf
	 * @param iSrcPos
	 * @param pOutBuf
	 * @param off
	 * @param len
	 * @return
	 */
	public static int TLVAppend(short sID, byte[] pBuf, int iSrcPos, byte[] pOutBuf,
			int off, int len) {
		// iSrcPos is the source offset in pBuf; pOutBuf needs room for up to four header bytes plus
		// len. Returns the offset just past the copied value.
		int i = off;

		// The tag is split big-endian; both bytes are written only when the high byte's low nibble
		// is 0x0F, otherwise just the low byte, matching how TLVParse reads tags.
		byte[] szID = shortToByte2(sID);

		if ((szID[0] & 0x0f) == 0x0f) {
			System.arraycopy(szID, 0, pOutBuf, i, 2);
			i++;
		} else {
			pOutBuf[i] = szID[1];
		}
		i++;

		// Up to 127 the length is one byte, up to 255 it is 0x81 plus one byte, else 0x82 plus two
		// big-endian bytes: len 200 writes 81 C8, len 300 writes 82 01 2C.
		if (len <= 0x7F) {
			pOutBuf[i] = (byte) (len & 0xff);
		} else if (len <= 0xFF) {
			pOutBuf[i] = (byte) (0x81);
			i++;

			pOutBuf[i] = (byte) (len & 0xFF);
		} else {
			pOutBuf[i] = (byte) (0x82);
			i++;

			pOutBuf[i] = (byte) (len / 256);
			i++;
			pOutBuf[i] = (byte) (len % 256);
		}
		i++;

		// 复制数据包
		System.arraycopy(pBuf, iSrcPos, pOutBuf, i, len);

		return (i + len);
	}

	/**
	 * 将长整型num的len个字节放入字节数组struct的off偏移处，根据bReverse不同，以大端或小端的方式对应到struct中
	 * 
	 * @param lNum
	 * @param pBuf
	 * @param iStartPos
	 * @param iByteNum
	 * @param bReverse
	 * @return int
	 */
	public static int numberToBytes(long lNum, byte[] pBuf, int iStartPos,
			int iByteNum, boolean bReverse) {
		// Returns -1 without writing when the range doesn't fit, else iStartPos rather than the
		// end offset. bReverse true writes the lowest byte first: 0x1234 in two bytes gives 34 12,
		// or 12 34 when false; higher bytes are dropped.
		if (pBuf == null || iStartPos < 0 || iByteNum < 1
				|| pBuf.length < (iStartPos + iByteNum)) {
			return -1;
		}
		int i;
		if (bReverse) {
			int l = iStartPos + iByteNum;
			for (i = iStartPos; i < l; ++i) {
				pBuf[i] = (byte) (lNum & 0xff);
				lNum >>= 8;
			}
		} else {
			for (i = iStartPos + iByteNum - 1; i >= iStartPos; --i) {
				pBuf[i] = (byte) (lNum & 0xff);
				lNum >>= 8;
			}
		}
		return iStartPos;
	}

	/**
	 * 将短整型s长度放入字节数组
	 * 
	 * @param sVal
	 * @return byte[]
	 */
	public static byte[] shortToByte2(short sVal) {
		byte[] b = new byte[2];
		// Only the two low bytes of the sign-extended value are written, so -1 gives FF FF.
		numberToBytes(sVal, b, 0, b.length, false);
		return b;
	}

	/**
	 * 将字节数组中以off标记的起始的len个字节转化为长整型，通过bReverse标记获取当前字节对应到struct中的是大端序还是小端序。
	 * 
	 * @param pBuf
	 * @param iStartPos
	 * @param iNumLen
	 * @param bReverse
	 * @return
	 */
	public static long bytesToNumber(byte[] pBuf, int iStartPos, int iNumLen,
			boolean bReverse) {
		// Bad arguments throw instead of returning a flag. Bytes are read unsigned; past eight
		// bytes the earliest ones shift out of the long.
		if (pBuf == null || iStartPos < 0 || iNumLen < 1) {
			throw new NullPointerException("invalid byte array ");
		}
		if (pBuf.length < (iStartPos + iNumLen)) {
			throw new IndexOutOfBoundsException("invalid len: " + pBuf.length);
		}

		long lnum = 0;
		if (bReverse) {
			int l = iStartPos + iNumLen;
			int i = l - 1;
			lnum = pBuf[i] & 0xFF;
			for (--i; i >= iStartPos; --i) {
				lnum = (lnum << 8) | (pBuf[i] & 0xFF);
			}
		} else {
			int i = iStartPos;
			lnum = (pBuf[i] & 0xFF);
			int l = iStartPos + iNumLen;
			for (++i; i < l; i++) {
				lnum = (lnum << 8) | (pBuf[i] & 0xFF);
			}
		}

		return lnum;
	}

	/**
	 * 将字节数组中以off标记起始的连续两个字节转化为短整型
	 * 
	 * @param pBuf
	 * @param iStartPos
	 * @return short
	 */
	public static short byte2ToShort(byte[] pBuf, int iStartPos) {
		// Big-endian; the cast makes values from 0x8000 up negative, so 9F 26 gives -24794.
		return (short) bytesToNumber(pBuf, iStartPos, 2, false);
	}

	/**
	 * 去除尾部F字符
	 * 
	 * @param byData
	 * @return byte[]
	 */
	public static byte[] removeTailF(byte[] byData) {

		// Returns the same array when no trailing 'F' is found; an all-'F' input yields an empty
		// array. byData must not be null.
		int len = byData.length;

		while (len > 0) {
			if (byData[len - 1] == 'F') {
				len--;
			} else {
				break;
			}
		}

		if (len == byData.length) {
			return byData;
		}
		byte[] nbyData = new byte[len];
		System.arraycopy(byData, 0, nbyData, 0, len);

		return nbyData;
	}

	/**
	 * 字符串去除尾部F字符
	 * 
	 * @param strData
	 * @return String
	 */
	public static String removeTailF(String strData) {

		// Null gives an empty string; 6222FF gives 6222 and FFF gives an empty string.
		if (strData == null || strData.length() < 0) {
			return "";
		}

		int len = strData.length();

		while (len > 0) {
			if (strData.charAt(len - 1) == 'F') {
				len--;
			} else {
				break;
			}
		}

		if (len == strData.length()) {
			return strData;
		}

		return strData.substring(0, len);
	}

	/**
	 * 前面补0
	 * 
	 * @param sDat
	 * @param iLen
	 * @return
	 */
	public static String fillZeroLeft(String sDat, int iLen) {
		return fillString(sDat, iLen, '0', true);
	}

	/**
	 * Input already at least iLen long is cut, not padded: bBf true keeps the rightmost iLen
	 * characters, false the leftmost. Otherwise cF goes on the left when true, the right when
	 * false; ('123', 5, '0', true) gives 00123 and ('123456', 4, '0', true) gives 3456.
	 */
	public static String fillString(String s, int iLen, char cF, boolean bBf) {
		if (s == null)
			s = "";

		int l = s.length();
		if (l >= iLen) {
			if (bBf) {
				return s.substring(l - iLen, l);
			} else {
				return s.substring(0, iLen);
			}
		}

		StringBuffer sbr = new StringBuffer();

		for (int i = 0; i < (iLen - s.length()); i++) {
			sbr.append(cF);
		}
		if (bBf) {
			sbr.append(s);
		} else {
			sbr.insert(0, s);
		}
		s = sbr.toString();
		sbr = null;
		return s;
	}

	/**
	 * 金额转换,返回的值是000.00格式
	 * 
	 * @param sAmt
	 * @param isNoDecimal
	 *            :true则在整数部分插入千分位分隔符
	 * @return String
	 */
	public static String formatAmount(String sAmt, boolean isNoDecimal) {
		if (sAmt == null) {
			sAmt = "";
		}
		if (sAmt.length() < 3) {
			sAmt = StringUtils.fillZero(sAmt, 3);
		}
		StringBuffer sbr = new StringBuffer();
		int l = sAmt.length();
		// Built from the right: the point goes in after two characters, and with isNoDecimal a
		// comma is inserted at index 1 each time the count reaches 6, 9 and so on. 1234567 gives
		// 12,345.67, or 12345.67 without commas.
		for (int i = 1; i <= l; i++) {
			sbr.insert(0, sAmt.charAt(l - i));
			if (i == 2) {
				sbr.insert(0, '.');
			}
			if (i > 3 && i % 3 == 0 && isNoDecimal) {
				sbr.insert(1, ',');
			}
		}
		String temp = sbr.toString();
		sbr = null;
		return temp;
	}

	/**
	 * 金额转换	
	 * @param lAmt
	 * @return
	 */
	public static String formatAmount(long lAmt) {
		return formatAmount(lAmt + "", false);
	}

	/**
	 * 转换为金额
	 * @return
	 */
	public static int toAmount(byte[] b){
		// Parses the text from StringUtils.toHexString(b, false) as a decimal int; -1 when it
		// isn't one, including values beyond the int range.
		try {
			return Integer.parseInt(StringUtils.toHexString(b, false));
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	/**
	 * 交易金额格式化显示(带小数点显示)<br>
	 */
	public static String transAmtFormat2(String value) {
		
		String logicValue = "";
		
		if (value == null || value.length() == 0) {
			return "0";
		}

		// Only a point after the first character is removed. 216.61 and 000021661 both give 21661;
		// results under four characters such as 012 keep their zeros, while 0000 becomes empty.
		int pointPos = value.indexOf(".");

		if(pointPos <= 0) {  // 没有小数点
			logicValue = value;
		} else {
			logicValue = value.substring(0, pointPos) + value.substring(pointPos + 1);
		}
		
		if(logicValue.length() < 4) {
			return logicValue;
		}
		
		int beginIndex = 0;
		for (beginIndex = 0; beginIndex < logicValue.length(); beginIndex++) {
			if (logicValue.charAt(beginIndex) != '0') {
				break;
			}
		}

		return logicValue.substring(beginIndex);
	}
	
	/**
	 * 交易金额格式化显示<br>
	 * 
	 * @param value
	 *            金额(9位)<br>
	 *            如：<br>
	 *            000021661 或 216.61
	 * @return String<br>
	 *         如：<br>
	 *         216.61
	 */
	public static String transAmtFormat(String value) {
		String show_amt = "";
		int index = 0;

		// Otherwise leading zeros are dropped, the rest padded to three digits and a point put
		// before the last two: 000021661 gives 216.61, 5 gives 0.05, 0000 gives 0.00. value must
		// be non-null.
		if (value.indexOf(".") > 0) {
			return value;
		}

		for (index = 0; index < value.length(); index++) {
			if (value.charAt(index) != '0') {
				break;
			}
		}

		String temp = "";
		for (; index < value.length(); index++) {
			temp += value.charAt(index);
		}

		if (temp.length() < 3) {
			String temp1 = fillZeroLeft(temp, 3);
			temp = temp1.substring(temp1.length() - 3);
		}

		show_amt = temp.substring(0, temp.length() - 2) + "."
				+ temp.substring(temp.length() - 2);

		return show_amt;
	}

	/**
	 * 日期时间格式化<br>
	 * 
	 * @param sdt
	 *            日期时间:yyyyMMddHHmmss<br>
	 *            如:20110720133039
	 * @return yyyy-MM-dd后接原时间部分<br>
	 *         如:2011-07-20133039
	 */
	public static String formatDateTime(String sdt) {
		String s = "";

		if (sdt == null || sdt.length() < 10) {
			return "";
		}

		s = sdt.substring(0, 4) + "-" + sdt.substring(4, 6) + "-"
				+ sdt.substring(6, 8) + sdt.substring(8);
		return s;
	}

	/**
	 * 系统时间设置
	 * 
	 * @param sYmd
	 */
	public static void setCurSystemDateTime(String sYmd) {
		// 拒绝含shell特殊字符的参数，防止命令注入
		if (sYmd != null && sYmd.matches("(?s).*[;&|`$<>\\r\\n'\"\\\\].*")) {
			return;
		}
		// Commands go to the su shell's standard input; the method neither waits for the process
		// nor reads its output, so it returns before the clock changes and failed commands go
		// unreported. The timezone is set to GMT before the date.
		try {
			Process suProcess = Runtime.getRuntime().exec("su");

			DataOutputStream os = new DataOutputStream(suProcess
					.getOutputStream());
			os.writeBytes("setprop persist.sys.timezone GMT\n");
			os.writeBytes("/system/bin/date -s " + sYmd + "\n");
			os.writeBytes("clock -w\n");
			os.writeBytes("exit\n");
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断全局变量
	 * @param context
	 * @param funcode
	 * @return true代表当前不跳转
	 */
	public static boolean bNoBusiiness(Context context, String funcode) {
		// 不跳转
		return true;
	}

	/**
	 * 获取手机当前的ip地址
	 * @return
	 */
	public static String getLocalHostIp() {
		String ipaddress = "";
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			// 遍历所用的网络接口
			while (en.hasMoreElements()) {
				// 得到每一个网络接口绑定的所有ip
				NetworkInterface nif = en.nextElement();
				Enumeration<InetAddress> inet = nif.getInetAddresses();
				// 遍历每一个接口绑定的所有ip
				while (inet.hasMoreElements()) {
					InetAddress ip = inet.nextElement();
					// The first non-loopback IPv4 address in enumeration order wins; an empty
					// string when there is none or enumeration fails.
					if (!ip.isLoopbackAddress()
							&& InetAddressUtils.isIPv4Address(ip
									.getHostAddress())) {
						return ip.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			LogUtil.e(AppUtil.class, "获取本地ip地址失败");
			e.printStackTrace();
		}
		return ipaddress;
	}

	/**
	 * 对一个字符串加一
	 * @param src
	 * @return
	 */
	public static String addOne(String src){
		// src must parse as an int. 999999 wraps so the result is 000001, never 000000; 000123
		// gives 000124, and values above 999999 come out longer than six digits.
		int after = Integer.parseInt(src);

		if(after == 999999){
			after = 0;
		}
		String s = "";
		StringBuilder builder = new StringBuilder("");
		s = String.valueOf(after + 1);
		
		if(s.length() < 6){
			for (int i = 0; i < 6 - s.length(); i++) {
				builder.append("0");
			}
		}
		
		builder.append(s);
		return builder.toString();
	}
	
	/**
	 * 对一个字符串进行减一
	 * @param src
	 * @return
	 */
	public static String subOne(String src){
		// Inputs below 2 are raised so the result never goes under 000001; 000010 gives 000009.
		int after = Integer.parseInt(src);

		if(after < 2){
			after = 2;
		}
		String s = "";
		StringBuilder builder = new StringBuilder("");
		s = String.valueOf(after - 1);
		
		if(s.length() < 6){
			for (int i = 0; i < 6 - s.length(); i++) {
				builder.append("0");
			}
		}
		
		builder.append(s);
		return builder.toString();
	}
	
	
	
	/**
	 * 创建SD卡目录
	 */
	public static void createSDCardDir(){
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			//创建一个文件夹对象，赋值为外部存储器的目录
			File sdcardDir = Environment.getExternalStorageDirectory();
			//得到一个路径，内容是sdcard的文件夹路径和名字
			String path = sdcardDir.getPath()+"/signImages";
			File dir = new File(path);
			if (!dir.exists()) {
				//若不存在，创建目录，可以在应用启动的时候创建
				dir.mkdirs();
			}
		}
	}
	
	/**
	 * 将手机号转换格式
	 * eg：138*****123
	 * @param phone
	 * @return str
	 */
	public static String formatPhoneNum(String phone){
		// phone needs at least three characters; whatever lies between the first and last three
		// becomes exactly five asterisks.
		String str = "";
		str = phone.substring(0, 3) + "*****" +
				phone.substring(phone.length() - 3);
		return str;
	}
	
	/**
	 * 读取电子签名文件
	 * @param filePath a string
	 * @return signCode a string
	 */
	public static String readeleSignFile(String filePath){
		String signCode=null;
		File file=new File(filePath);
		byte[] info = new byte[1024];
		int len=0;
		if (file.exists()) {
			try {
				FileInputStream fileInputStream = new FileInputStream(file);
				DataInputStream  dataInputStream = new DataInputStream(fileInputStream);
				// One read of at most 1024 bytes, so longer files are cut; len stays 0 when
				// opening or reading throws.
				len=dataInputStream.read(info);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			signCode=BCDHelper.bcdToString(info,0,len);
		}
		return signCode;
	}
	
	/**
	 * 判断是否存在list集合中
	 * @param value
	 * @param list
	 * @return b
	 */
	public static boolean isIn(int value,ArrayList<Integer> list){
		boolean b=false;
		if (list.contains(value)) {
			b=true;
		}
		return b;
	}
	
	/**
	 * 删除文件夹下所有文件
	 * @param path 文件夹路径
	 */
	public static void deleteAllFile(String path){	
		// Only direct entries are deleted; File.delete fails on non-empty subdirectories and its
		// results are ignored.
		File[] files= new File(path).listFiles();
		if (files==null) {//如果没有文件
			return;
		}else {
			for (File file : files) {
				file.delete();
			}

		}

	}
	
	/**
	 * 文件是否存在
	 * @param path 根目录
	 * @param fileName 文件名
	 * @return 是否存在		
	 */
	public static boolean isFileExit(String path,String fileName){
		File filePath=new File(path+"/sign/OrignalFile"+"/");
		File[] files= filePath.listFiles();
		if (files==null) {//如果没有文件
			return false;
		}else {
			for (File file : files) {
				if (fileName.equals(file.getName())) {					
					return true;
				}				
			}
			return false;
		}

	}
	/**
	 * 返回路径下的文件名
	 * @param s 文件目录
	 * @return 文件名
	 */
	public static String getFileNameFromPath(String s){
		File signFlie=new File(s);
		File[] files = signFlie.listFiles();
		if (files!=null && files.length>0) {
			// An entry starting with "scale" is passed over for the second, if there is one;
			// listFiles order is not guaranteed, so which file comes first can vary.
			if (files[0].getName().startsWith("scale") && files.length>1) {
				return files[1].getName();
			}else {
				return files[0].getName();
			}
		}else {
			return null;
		}
	}
	
	 /**
     * 设置属性
     * @param key
     * @param value
     */
    public static void setProp(String key, String value) {
    	String command = "";
    	 // key and value are joined into one setprop command run through the reflected system
    	 // method; any failure, including the class being absent, is silently ignored.
    	 command = "setprop " + key + " " + value;
        try {
            Class<?> toolsClass = Class.forName("android.os.Tools");
            Method method = toolsClass.getMethod("system", String.class);
            method.invoke(toolsClass, command);
        } catch (Exception e) {
        }
    }
    
    public static String getProp(String key, String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // SystemProperties.get gets 'unknown' as its default, so defaultValue comes back only
            // when the reflective call throws.
            value = (String) (get.invoke(c, key, "unknown"));
        } catch (Exception e) {
        }

        return value;
    }
	
	/**
     * 判断sp版本是否小于359
     * @return
     */
    public static boolean ifSpVersionDown356(String sSPVersion) {
        if (sSPVersion == null)
            return false;

        String spversion = sSPVersion;

        LogUtil.e(AppUtil.class, "spversion = " + spversion);
        // Takes the first space-separated token, removes dots and keeps the text after the last
        // 'V': 'V3.5.8 build' gives 358, so true. With no 'V' the first character is dropped;
        // non-digits throw NumberFormatException.
        String[] spversions = spversion.split(" ");
        String code1 = spversions[0];
        LogUtil.e(AppUtil.class, "code1 = " + code1);
        String code2 = code1.replace(".", "");
        LogUtil.e(AppUtil.class, "code2 = " + code2);
        int vPos = 0;
        for (int i = 0; i < code2.length(); i++) {
            if (code2.charAt(i) == 'V') {
                vPos = i;
            }
        }
        String code3 = code2.substring(vPos + 1);

        LogUtil.e(AppUtil.class, "code3 = " + code3);
        if (Integer.parseInt(code3) < 359) {
            LogUtil.e(AppUtil.class, "spversion小于359");
            return true;
        }
        LogUtil.e(AppUtil.class, "spversion大于等于359");
        return false;
    }
    
    /**
     * 交易开始时调用
     */
    public static void TransStart() {
        LogUtil.e(AppUtil.class, "TransStart");
        // The counter is a re-entry guard: only a call while it is 0 sets cuppos.isworking,
        // reports the app service active and raises it to 1; further calls before TransEnd change
        // nothing.
        if (GlobalTransData.getInstance().PowerKeyCount == 0) {
            AppUtil.setProp("cuppos.isworking", "true");

            PosSecurityManager.getDefault().SysSetAppServiceState(true);
            GlobalTransData.getInstance().PowerKeyCount++;
            LogUtil.e(AppUtil.class, "power键标志:" + AppUtil.getProp("persist.sys.pos_service_state", null));
        }

    }

    /**
     * 交易结束时调用
     */
    public static void TransEnd() {
        LogUtil.e(AppUtil.class, "TransEnd");
        // Undoes TransStart only while the counter is exactly 1, so an end without a start, or a
        // second end, does nothing.
        if (GlobalTransData.getInstance().PowerKeyCount == 1) {
            AppUtil.setProp("cuppos.isworking", "false");
            PosSecurityManager.getDefault().SysSetAppServiceState(false);
            GlobalTransData.getInstance().PowerKeyCount--;
            LogUtil.e(AppUtil.class, "power键标志:" + AppUtil.getProp("persist.sys.pos_service_state", null));
        }
    }
}
