/*
 * Reads and writes line-based text files of "name:value" entries, and files holding records framed
 * by "[START]" and "[END]" lines. Instance methods write one file through a stream that
 * WriteFileInit opens, addElement appends to and WriteFileEnd closes, while ReadIniFile returns
 * all lines. Static methods find a record by counting "[START]" lines from zero and parse its
 * lines into a map split on ':'. Updating or deleting a record copies the file into a sibling
 * "tempfile.dat", deletes the original and renames the copy to the original path.
 */
package com.tormerix.utils;

import com.tormerix.log.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class RWIniFile {
	/**
	 * Stream shared by WriteFileInit, addElement, WriteFileEnd and FileClose; while it is null,
	 * addElement writes nothing.
	 */
	private FileOutputStream file = null;
	private static String TAG = "RWIniFile";
	/**
	 * Opens for append or truncation as asked; on an IOException it prints the trace and still
	 * returns 0.
	 */
	public int WriteFileInit(String strFileName, boolean append)
	{
		LogUtil.i(getClass(), "WriteFileInit...");
		try {
			file = new FileOutputStream(strFileName, append);
			LogUtil.i(getClass(), "  file = " + file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int addElement(String strElement)
	{
		
		// Each entry ends with a lone carriage return; BufferedReader.readLine treats "\r" as a
		// line end, so ReadIniFile reads each entry back as one line.
		String s = strElement + "\r";
		try {
			if (file != null)
			{
				byte [] b = s.getBytes();
				file.write(b);
			}
				
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		return 0;
		
	}
	
	
	public int addElement(String strName, String strValue)
	{
		
		// Written as "name:value" so getOrgSendData can split it back on ':'.
		String s = strName + ":" + strValue + "\r";
		try {
			if (file != null)
			{
				byte [] b = s.getBytes();
				file.write(b);
			}
				
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public void WriteFileEnd()
	{
			try {
				if (file != null)
				{
					// Flush and sync push the bytes to storage before closing; nulling the field
					// makes later addElement calls and a repeated WriteFileEnd do nothing.
					file.flush();
					file.getFD().sync();
					file.close();
					file = null;
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			 
	}
	
	/**
	 * Returns null when the file cannot be opened, so callers can tell a missing file from an
	 * empty one; on other read errors it returns the lines read so far.
	 */
	public ArrayList<String> ReadIniFile(String strFileName)
	{
		BufferedReader br = null;
		String strline = null;
		ArrayList<String> list = new ArrayList<String>();
		try {
			File f = new File(strFileName);
			if (f != null)
				br = new BufferedReader(new FileReader(f));

			while ((strline = br.readLine()) != null)
			{
				list.add(strline);
				strline = null;
			}
			br.close();
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null)
			{
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
	
	// Records are delimited by "[START]" and "[END]" lines; returns the lines of the given record.
	public static ArrayList<String> ReadOfflineFile(int OfflineRecordNo, String strFileName)
	{
		BufferedReader br = null;
		String strline = null;
		// Starts at -1 so the first "[START]" makes it 0. Example for record 1 of
		// "[START]",a,"[END]","[START]",b,"[END]","[START]",c: a is skipped (i=0), b is kept, and
		// the third marker raises i to 2 so c breaks the loop. Markers themselves are never added.
		int i = -1;
		ArrayList<String> list = new ArrayList<String>();
		try {
			File f = new File(strFileName);
			if (f != null)
				br = new BufferedReader(new FileReader(f));

			while ((strline = br.readLine()) != null)
			{
				if ("[START]".equals(strline))
					i++;
				else if ("[END]".equals(strline))
					continue;
				else if (i > OfflineRecordNo)
					break;
				else if (i < OfflineRecordNo)
					continue;
				else {
					list.add(strline);
					strline = null;
				}
			}
			br.close();
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null)
			{
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}

	public static HashMap<String, String> getOrgSendData(String strFileName) {
		HashMap<String, String> map = new HashMap<String, String>();
		RWIniFile rwfile = new RWIniFile();
		ArrayList<String> list = rwfile.ReadIniFile(strFileName);
		// A missing file yields null rather than an empty map.
		if (list == null)
			return null;
		String items[] = new String[2];
		String s = null;
		
		if ( list != null)
		{
			for (int i = 0; i < list.size(); i++)
			{
				s = list.get(i);
				// Only the text between the first and second colon becomes the value; lines
				// without a colon, or with nothing after it, split to one item and are skipped. A
				// repeated name keeps its last value.
				items = s.split(":");
				if (items.length >= 2)
				{
					map.put(items[0], items[1]);
				}
			}
		}
		map.remove("field64");
	
		return map;		
	}
	
	public static HashMap<String, String> getOfflineRecord(int OfflineRecordNo, String fileName)
	{
		LogUtil.i(RWIniFile.class, "getOfflineRecord...");
		HashMap<String, String> map = new HashMap<String, String>();
		RWIniFile rwfile = new RWIniFile();
		ArrayList<String> list = rwfile.ReadOfflineFile(OfflineRecordNo,fileName);
		String items[] = new String[2];
		String s = null;
		
		// A missing file leaves the map empty here instead of returning null.
		if ( list != null)
		{
			for (int i = 0; i < list.size(); i++)
			{
				s = list.get(i);
				items = s.split(":");
				// Skips empty values such as "a::b", which splits to "a", "" and "b".
				if ((items.length > 1) && (items[1] != null) && (items[1].length() > 0))
				{
					map.put(items[0], items[1]);
				}
			}
		}
		map.remove("field64");
		s = null;
		list = null;
		items = null;
		rwfile = null;
		return map;
	}
	
	/**
	 * Returns the zero-based number of the first record whose strItem equals item, or -1. Each
	 * candidate re-reads the file through getOfflineRecord, so the work grows with the square of
	 * the record count.
	 */
	public static int getIndex(String strItem, String item, String fileName)
	{
		int num = getOfflineRecordCount(fileName);
		if (num <= 0)
			return -1;
		HashMap<String, String> map = null;
		String value = null;
		int i = 0;
		for (i = 0; i < num; i++)
		{
			map = getOfflineRecord(i, fileName);
			value = map.get(strItem);
			if ((value != null) && value.equals(item))
				break;
		}
		// Only a loop that ran out without a match leaves i equal to num.
		if (i == num)
			return -1;
		else 
			return i;
	}

	public static int updateOfflineRecord(int OfflineRecordNo, String OfflineFileName, String strItem, String value)
	{
		BufferedReader br = null;
		FileWriter fw = null;
		String strline = null;
		int i = -1;
		LogUtil.i(RWIniFile.class, "updateOfflineRecord ... ");
		try {
			File f = new File(OfflineFileName);
			// The temporary file sits in the target's own directory so the final rename stays
			// inside one directory.
			fw = new FileWriter(new File(f.getParentFile(), "tempfile.dat"), true);
			if (f != null)
				br = new BufferedReader(new FileReader(f));

			while ((strline = br.readLine()) != null)
			{
				if ("[START]".equals(strline))
					i++;
				// Lines before the first "[START]" (i = -1) and every other record are copied
				// unchanged. Inside the chosen record only a line beginning with "strItem:" is
				// replaced; if none exists, no line is added. All lines are rewritten ending in
				// "\r\n".
				if (i != OfflineRecordNo)
				{
					fw.write(strline);
					fw.write("\r\n");
				}
				else if (strline.startsWith(strItem + ":"))
				{
					fw.write(strItem + ":" + value);
					fw.write("\r\n");
				}
				else 
				{
					fw.write(strline);
					fw.write("\r\n");
				}
			}
			br.close();
			fw.close();
		} catch (FileNotFoundException e) {
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null)
			{
				try {
					br.close();
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The rewritten copy takes the original path: the old file is deleted, then the temporary
		// file is renamed onto its name.
		File tempFile = new File(OfflineFileName);
		tempFile.delete();
		tempFile = new File(new File(OfflineFileName).getParentFile(), "tempfile.dat");
		tempFile.renameTo(new File(OfflineFileName));
		tempFile = null;
		return 0;
	}
	
	/**
	 * Counts "[START]" lines; a missing file counts as 0.
	 */
	public static int  getOfflineRecordCount(String OfflineFileName)
	{
		LogUtil.i(RWIniFile.class, "getOfflineRecordCount...");
		LogUtil.i(RWIniFile.class, "fileName = " + OfflineFileName);
		BufferedReader br = null;
		String strline = null;
		int i = 0;
		try {
			File f = new File(OfflineFileName);

			if (f != null)
				br = new BufferedReader(new FileReader(f));

			while ((strline = br.readLine()) != null)
			{
				if ("[START]".equals(strline))
					i++;
			}
			br.close();
			return i;
		} catch (FileNotFoundException e) {
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null)
			{
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return i;
	}

	public static int deleteOfflineRecord(int OfflineRecordNo, String OfflineFileNam)
	{
		BufferedReader br = null;
		FileWriter fw = null;
		String strline = null;
		int i = -1;
		try {
			File f = new File(OfflineFileNam);
			fw = new FileWriter(new File(f.getParentFile(), "tempfile.dat"), true);
			if (f != null)
				br = new BufferedReader(new FileReader(f));

			while ((strline = br.readLine()) != null)
			{
				if ("[START]".equals(strline))
					i++;
				// Drops every line from the chosen record's "[START]" up to the next "[START]",
				// including its "[END]"; later records then move down one number.
				if (i != OfflineRecordNo)
				{
					fw.write(strline);
					fw.write("\r\n");
				}
			}
			br.close();
			fw.close();
		} catch (FileNotFoundException e) {
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null)
			{
				try {
					br.close();
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		File tempFile = new File(OfflineFileNam);
		tempFile.delete();
		tempFile = new File(new File(OfflineFileNam).getParentFile(), "tempfile.dat");
		tempFile.renameTo(new File(OfflineFileNam));
		tempFile = null;
		return 0;
	}
	
	/**
	 * Copies the record's lines first, then deletes it, then appends them to the fail file with
	 * new markers; negative numbers are rejected with -1.
	 */
	public static int AddRecordToFailUploadFile(String OfflineFileName,int OfflineRecordNo,String FailUploadFileName)
	{
		if (OfflineRecordNo < 0)
			return -1;
		ArrayList<String> recordList=null;
		recordList=ReadOfflineFile(OfflineRecordNo,OfflineFileName);
		deleteOfflineRecord(OfflineRecordNo,OfflineFileName);
		AddRecordToFile(recordList,FailUploadFileName);
		recordList = null;
		return 0;
	}
	
	/**
	 * Appends one whole record framed by "[START]" and "[END]", each line ending in "\r\n".
	 */
	public static int AddRecordToFile(ArrayList<String> recordList,String FileName)
	{
		int i=0;
		FileWriter fw = null;
		try {
			fw = new FileWriter(FileName, true);
			fw.write("[START]");
			fw.write("\r\n");
			for(i=0;i<recordList.size();i++)
			{
				fw.write(recordList.get(i));
				fw.write("\r\n");
			}
			fw.write("[END]");
			fw.write("\r\n");
			fw.close();
		} catch (FileNotFoundException e) {
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fw != null)
					fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	public static int MoveFirstRecordToLast(String OfflineFileName)
	{
		// With no record or a single one there is nothing to rotate, so it is skipped.
		if (getOfflineRecordCount(OfflineFileName) <= 1)
		{
			return 0;
		}
		ArrayList<String> recordList=null;
		// Example: records A, B, C become B, C, A, since record 0 is read, deleted, then appended
		// at the end.
		recordList=ReadOfflineFile(0,OfflineFileName);
		deleteOfflineRecord(0,OfflineFileName);
		AddRecordToFile(recordList,OfflineFileName);
		recordList = null;
		return 0;
	}
	
	public static int AddItemToICScriptResultFile(String name, String value)
	{
		String Line = name + ":" + value ;
		return AddItemToFile(Line,"/data/data/com.android.cuppos_aidl/ScriptResultoffline.dat");
	}
	
	public static int AddItemToReverseFile(String name, String value)
	{
		String Line = name + ":" + value ;
		return AddItemToFile(Line,"/data/data/com.android.cuppos_aidl/reverse.dat");
	}
	
	public static int AddItemToQueryFile(String name, String value)
	{
		String Line = name + ":" + value ;
		return AddItemToFile(Line,"/data/data/com.android.cuppos_aidl/query.dat");
	}
	
	/**
	 * Appends exactly one line ending in "\r\n", creating the file if it is absent.
	 */
	public static int AddItemToFile(String Line,String FileName)
	{
		FileWriter fw = null;
		try {
			fw = new FileWriter(FileName, true);
			fw.write(Line + "\r\n");
			fw.close();
		} catch (FileNotFoundException e) {
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fw != null)
					fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	/**
	 * Returns 0 when the record has no tryCount entry; a non-numeric value makes parseInt throw
	 * NumberFormatException.
	 */
	public static int getTryCount(int OfflineRecordNo, String OfflineFileName)
	{
		HashMap<String, String> map = getOfflineRecord(OfflineRecordNo, OfflineFileName);
		int iTryCount = 0;
		if (map.get("tryCount") != null)
			iTryCount = Integer.parseInt(map.get("tryCount"));
		return iTryCount;
	}
	
	public static int setTryCount(int OfflineRecordNo, String OfflineFileName, int value)
	{
		// updateOfflineRecord only replaces an existing "tryCount:" line, so a record without one
		// stays unchanged.
		updateOfflineRecord(OfflineRecordNo, OfflineFileName, "tryCount", ""+value);
		return 0;
	}
	
	/**
	 * Read, increment, write back: "tryCount:2" becomes "tryCount:3". Each step reads or rewrites
	 * the whole file.
	 */
	public static void IncreamemntTryCount(int OfflineRecordNo, String OfflineFileName)
	{
		int iTryCount = getTryCount(OfflineRecordNo, OfflineFileName);
		iTryCount++;
		setTryCount(OfflineRecordNo, OfflineFileName, iTryCount);
	}
	
	public void FileClose()
	{
		try {
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sums the "[START]" counts of three fixed files; the negative checks keep any negative count
	 * out of the total.
	 */
	public static int offlineTransTotalNum(){
		LogUtil.i(RWIniFile.class, "offlineTransTotalNum...");
		int count_Mag = 0;
		int count_IC = 0;
		int EPICNo = 0;
		int totalNum = 0;
		count_Mag = getOfflineRecordCount("/data/data/com.android.cuppos_aidl/offline.dat");
		if(count_Mag < 0)
			count_Mag = 0;
		count_IC = getOfflineRecordCount("/data/data/com.android.cuppos_aidl/DCICGoffline.dat");
		if(count_IC < 0)
			count_IC = 0;
		EPICNo = getOfflineRecordCount("/data/data/com.android.cuppos_aidl/EPICGoffline.dat") ;
		if(EPICNo < 0){
			EPICNo = 0;
		}
		
		totalNum = count_Mag + count_IC + EPICNo;
		LogUtil.i(RWIniFile.class, "count_Mag = " + count_Mag);
		LogUtil.i(RWIniFile.class, "count_IC = " + count_IC);
		LogUtil.i(RWIniFile.class, "EPICNo = " + EPICNo);
		LogUtil.i(RWIniFile.class, "totalNum = " + totalNum);
		return totalNum;
	}
	
	/**
	 * Parses the whole trade info file the same way getOfflineRecord parses a record and returns
	 * strItem's value as an int: -1 if the file is missing, 0 if the item is absent or empty.
	 */
	public static int getField14Flag(String strItem)
	{
		BufferedReader br = null;
		String strline = null;
		String FileNam = "/data/data/com.android.cuppos_aidl/orgTradeInfo.dat";
		ArrayList<String> list = new ArrayList<String>();
		try {
			File f = new File(FileNam);
			if (f != null)
				br = new BufferedReader(new FileReader(f));
			while ((strline = br.readLine()) != null)
			{
				list.add(strline);
			}
			br.close();
		} catch (FileNotFoundException e) {
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null)
			{
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		HashMap<String, String> map = new HashMap<String, String>();
		String items[] = new String[2];
		String s = null;
		
		if ( list != null)
		{
			for (int i = 0; i < list.size(); i++)
			{
				s = list.get(i);
				items = s.split(":");
				if ((items.length > 1) && (items[1] != null) && (items[1].length() > 0))
				{
					map.put(items[0], items[1]);
				}
			}
		}
		s = map.get(strItem);
		
		if (s == null)
			return 0;
		else
			return Integer.parseInt(s);
	}
	
	/**
	 * Appends one "name:value" line ending in a lone "\r", creating the file if it is absent.
	 */
	public static void addTradeInfoItem(String strName, String strValue)
	{
		LogUtil.i(RWIniFile.class, "WriteFileInit...");
		String FileNam = "/data/data/com.android.cuppos_aidl/orgTradeInfo.dat";
		FileWriter fw = null;

    	try {
			fw = new FileWriter(FileNam, true);
			LogUtil.i(RWIniFile.class, "  file = " + fw);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
    	
 		String s = strName + ":" + strValue + "\r";
		try {
			if (fw != null)
			{
				fw.write(s);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (fw != null)
				fw.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	public static void cleanTradeInfo()
	{
		FileWriter fw = null;
		String FileNam = "/data/data/com.android.cuppos_aidl/orgTradeInfo.dat";
		try {
			// Opening without append truncates the file to zero length; closing straight away
			// leaves it empty.
			fw = new FileWriter(FileNam, false);
			LogUtil.i(RWIniFile.class, "  file = " + fw);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
    	
		try {
			if (fw != null)
			{
				fw.close();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	public static String getRevokeFlag()
	{

		// Reads the revoke entry of record 0 only; a missing file or entry gives null.
		HashMap<String, String> map = getOfflineRecord(0, "/data/data/com.android.cuppos_aidl/reverse.dat");
	    String revokeFlag = "";
	    revokeFlag = map.get("revoke");
	    return revokeFlag;
	}
	public static void setRevokeFlag(String strItemValue)
	{
		// Replaces only an existing "revoke:" line in record 0; no line is added when it is
		// absent.
		updateOfflineRecord(0, "/data/data/com.android.cuppos_aidl/reverse.dat", "revoke", strItemValue);
	}
}
