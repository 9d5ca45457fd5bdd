/*
 * Exercises the SQLite layer in two ways: a DAO subclass mapped onto the transaction_data table
 * created at application start, and a schema upgrade run through DataBaseHelper. TransDao supplies
 * the two mappings BaseDbManagerDao needs, turning a cursor row into a Trans and a Trans into
 * ContentValues. init must name the table and its key column before any query or write.
 */
package com.tormerix.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormerix.database.DataBaseConfig;
import com.tormerix.database.DataBaseHelper;
import com.tormerix.database.DataBaseManager;
import com.tormerix.database.DataBaseParams;
import com.tormerix.database.dao.BaseDbManagerDao;
import com.tormerix.database.model.BaseModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {

	static class Trans extends BaseModel {
		String trace;
		String amount;

		Trans(String trace, String amount) {
			this.trace = trace;
			this.amount = amount;
		}
	}

	static class TransDao extends BaseDbManagerDao {
		@Override
		protected BaseModel setData(Cursor cursor) {
			// Columns are read by name, so the cursor must carry both trace and amount.
			return new Trans(getNameByIndex(cursor, "trace"), getNameByIndex(cursor, "amount"));
		}

		@Override
		protected ContentValues getContentValues(BaseModel data) {
			ContentValues values = new ContentValues();
			values.put("trace", ((Trans) data).trace);
			values.put("amount", ((Trans) data).amount);
			return values;
		}
	}

	@Test
	public void shippedDatabaseAndDaoRoundTrip() {
		// BaseApplication.onCreate created the database from assets/database.xml
		DataBaseManager manager = DataBaseManager.getInstance();
		assertTrue(manager.isInit());
		TransDao dao = new TransDao();
		// trace is the key column, so queryBy, modifyBy and deleteBy below all match on the trace
		// value.
		dao.init("transaction_data", "trace");
		dao.insert(new Trans("000001", "100"));
		dao.insert(new Trans("000002", "200"));
		dao.modifyBy("000002", new Trans("000002", "250"));
		assertEquals("250", ((Trans) dao.queryBy("000002")).amount);
		ContentValues text = new ContentValues();
		text.put("amount", "000000025000");
		// modifyColum takes a raw where clause and changes the amount column of the rows it
		// matches.
		dao.modifyColum("trace = '000002'", text);
		assertEquals("000000025000", ((Trans) dao.queryBy("000002")).amount);
		assertEquals(2, dao.queryAll().size());
		assertEquals(1, manager.getCountBy("transaction_data", "amount = '100'"));
		dao.deleteBy("000001");
		assertNull(dao.queryBy("000001"));
		dao.deleteAll();
		// Once the table is empty, queryAll yields null rather than an empty list.
		assertNull(dao.queryAll());
	}

	@Test
	public void upgradeKeepsRowsOfKeptTable() {
		Application app = RuntimeEnvironment.getApplication();
		ContentValues row = new ContentValues();
		row.put("trace", "000009");
		row.put("amount", "900");
		DataBaseManager.getInstance().insertData("transaction_data", row);
		// The manager's connection is closed before a second helper opens the same file, so the
		// upgrade runs on a fresh open.
		DataBaseManager.getInstance().closeDB();

		// the same database.xml with a higher version and one more field
		DataBaseConfig config = new DataBaseConfig(app);
		DataBaseParams params = config.readDatabaseTable();
		params.setVersion(2);
		// Version 2 with an extra column on the first table makes getWritableDatabase run the
		// upgrade. The kept row must survive with memo read as an empty string rather than null,
		// and a count of 1 shows no row was duplicated.
		params.getmTableList().get(0).addTableFileds("memo");
		DataBaseHelper helper = new DataBaseHelper(app, params, config);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.rawQuery("select trace, amount, memo from transaction_data", null);
		assertTrue(c.moveToFirst());
		assertEquals("000009", c.getString(0));
		assertEquals("900", c.getString(1));
		assertEquals("", c.getString(2));
		assertEquals(1, c.getCount());
		c.close();
		helper.close();
	}
}
