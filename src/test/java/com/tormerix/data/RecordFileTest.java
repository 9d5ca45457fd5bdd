/*
 * Covers the offline record file handled by RWIniFile, plus a path helper from AppUtil. The file
 * holds records framed by [START] and [END] lines, addressed by zero-based index. Records are
 * written with the instance writer or appended with AddRecordToFile, then counted, read, searched,
 * updated and rotated through static calls that each take the file path.
 */
package com.tormerix.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.tormerix.utils.AppUtil;
import com.tormerix.utils.RWIniFile;

import java.io.File;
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
		// Appends a second record after the one the writer produced, so it becomes index 1.
		RWIniFile.AddRecordToFile(new ArrayList<String>(Arrays.asList("trace:000002", "tryCount:0")), path);

		assertEquals(2, RWIniFile.getOfflineRecordCount(path));
		assertEquals("000002", RWIniFile.getOfflineRecord(1, path).get("trace"));
		assertEquals(1, RWIniFile.getIndex("trace", "000002", path));

		// Only record 1 is bumped, from 0 to 1, while record 0 keeps 0.
		RWIniFile.IncreamemntTryCount(1, path);
		assertEquals(1, RWIniFile.getTryCount(1, path));
		assertEquals(0, RWIniFile.getTryCount(0, path));

		// the queue rotates: record 0 goes last
		RWIniFile.MoveFirstRecordToLast(path);
		assertEquals(2, RWIniFile.getOfflineRecordCount(path));
		// After rotation, 000002 sits at index 0 still carrying its tryCount of 1, and 000001 has
		// moved to index 1.
		assertEquals(1, RWIniFile.getIndex("trace", "000001", path));
		assertEquals("1", RWIniFile.getOfflineRecord(0, path).get("tryCount"));

		// an empty or missing queue has nothing to rotate
		String empty = tmp.newFile("DCICGoffline.dat").getPath();
		RWIniFile.MoveFirstRecordToLast(empty);
		assertEquals(0, RWIniFile.getOfflineRecordCount(empty));
		File missing = new File(tmp.getRoot(), "EPICGoffline.dat");
		RWIniFile.MoveFirstRecordToLast(missing.getPath());
		// Rotating a path that does not exist must not create the file.
		assertFalse(missing.exists());
	}

	@Test
	public void fileNameFromPathWithOnlyAScaleFileOrNoFolder() throws Exception {
		File sign = tmp.newFolder("sign");
		new File(sign, "scale_sign.png").createNewFile();
		// The folder holds only scale_sign.png, and that name is returned; a folder that does not
		// exist gives null.
		assertEquals("scale_sign.png", AppUtil.getFileNameFromPath(sign.getPath()));
		assertNull(AppUtil.getFileNameFromPath(new File(sign, "none").getPath()));
	}
}
