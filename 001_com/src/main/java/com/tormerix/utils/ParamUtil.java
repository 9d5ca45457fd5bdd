/*
 * Signs request parameters. It sorts the form keys, joins each key with its value between two
 * copies of signKey, takes an MD5 digest and returns it as lowercase hex.
 */
package com.tormerix.utils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 参数签名工具类
 * 
 */
public class ParamUtil {
	private ParamUtil(){
		
	}
	
	public static String signRequestParam(Map<String,String>form, String signKey) {
		try {
			String[] keys = form.keySet().toArray(new String[0]);
			// Sorting makes the signature the same whatever order the map iterates in.
			Arrays.sort(keys);
			StringBuilder orgin = new StringBuilder();
			orgin.append(signKey);//拼接签名信息
			for (String key : keys) {
				String value = form.get(key);
				// A pair is left out when StringUtils.areNotEmpty fails. With signKey "k" and
				// {b=2, a=1}, the string digested is "ka1b2k".
				if (StringUtils.areNotEmpty(key, value)) {
					orgin.append(key).append(value);
				}
			}
			orgin.append(signKey);	//拼接签名信息
			
			byte[] bytes = encryptMD5(orgin.toString());
			return byte2hex(bytes);
		}catch(Exception e) {
			// Any failure, including UTF-8 or MD5 lookup, is rethrown as the unchecked
			// ParamException.
			throw new ParamException(e);
		}
		
	}
	
	/**
	 * 使用 HMAC-MD5 签名方式对input进行签名
	 * @param input
	 * @param signKey
	 * @return
	 * @throws IOException 
	 */
	private static byte[] encryptHMAC(String input ,String signKey  ) throws IOException{
		try {
			SecretKey secretKey = new SecretKeySpec(signKey.getBytes("UTF-8"), "HmacMD5");
			//使用内部Key生成 SecretKey
			Mac mac = Mac.getInstance(secretKey.getAlgorithm());
			mac.init(secretKey);//Key 指定SecretKey
			return mac.doFinal(input.getBytes("UTF-8"));
		} catch (GeneralSecurityException e) {
			throw new IOException(e.getMessage());
		}
	}
	/**
	 * 使用 MD5 签名方式对input进行签名
	 * @param input 
	 * @return  加密后字节数组
	 * @throws IOException 
	 */
	private static  byte[] encryptMD5(String input)
			throws IOException {
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(input.getBytes("UTF-8"));
			return messageDigest.digest();
		} catch (GeneralSecurityException e) {
			throw new IOException(e.getMessage());
		}
		
	}

	/**
	 * Each byte becomes two lowercase hex digits, so a 16-byte MD5 digest gives 32 characters.
	 */
	public static String byte2hex(byte[] b) { //二进制转字符串
        StringBuilder sb = new StringBuilder();
        String stmp="";
        for (int n=0;n<b.length;n++) {
            stmp = Integer.toHexString(b[n] & 0XFF);
            sb.append((stmp.length()==1)?"0"+stmp:stmp);
        }
        return sb.toString().toLowerCase();
    }
	
	/**
	 * 从httpRequest对象中取出参数
	 * @param obj
	 * @return
	 */
	public static String getRequestParam(Object obj){
		if(obj instanceof String[]){
			// Only the first element is returned, and an empty array throws
			// ArrayIndexOutOfBoundsException.
			return ((String[])obj)[0];
		}else if(obj instanceof String){
			return (String)obj;
		}else{
			return null;
		}
	}
	

}
