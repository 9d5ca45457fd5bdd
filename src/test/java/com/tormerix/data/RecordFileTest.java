package com.tormerix.data;

import static org.junit.Assert.assertEquals;

import com.tormerix.utils.RWIniFile;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void recordsWrittenReadUpdatedAndCounted() throws Exception {
		String path = tmp.newFile("offline.dat").getPath();
		RWIniFile writer = new RWIniFile();
		writer.WriteFileInit(path, false);
		writer.addElement("[START]");
		writer.addElement("trace", "000001");
		writer.addElement("tryCount", "0");
		writer.addElement("[END]");
		writer.WriteFileEnd();
		RWIniFile.AddRecordToFile(new ArrayList<String>(Arrays.asList("trace:000002", "tryCount:0")), path);

		assertEquals(2, RWIniFile.getOfflineRecordCount(path));
		assertEquals("000002", RWIniFile.getOfflineRecord(1, path).get("trace"));
		assertEquals(1, RWIniFile.getIndex("trace", "000002", path));

		RWIniFile.IncreamemntTryCount(1, path);
		assertEquals(1, RWIniFile.getTryCount(1, path));
		assertEquals(0, RWIniFile.getTryCount(0, path));

		// the queue rotates: record 0 goes last
		RWIniFile.MoveFirstRecordToLast(path);
		assertEquals(2, RWIniFile.getOfflineRecordCount(path));
		assertEquals(1, RWIniFile.getIndex("trace", "000001", path));
		assertEquals("1", RWIniFile.getOfflineRecord(0, path).get("tryCount"));
	}
}
