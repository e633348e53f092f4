/*
 * Opens or creates userdata.db through SQLiteOpenHelper with the single table currentappdata. The
 * table is built with all nine columns on first creation and gains the extra column when upgrading
 * from version 1 to 2.
 */
package velverix.context.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDataHelper extends SQLiteOpenHelper {

	// Database name
	private static final String DATABASE_NAME = "userdata.db";

	// Database version
	private static final int DATABASE_VERSION = 2;
	
	// Table name
	public static final String TABLE_CurrentApps = "currentappdata";

	// Column names
	public static final String[] COLUMNS = new String[] { "_id", "name",
			"package", "first", "updated", "counts", "lastused",
			"timestamp_epoch", "extra" };

	public UserDataHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {

		// Column order here matches COLUMNS, which UserDataManager projects in queries and reads
		// back by index 0 to 8, so the two must change together.
		database.execSQL("create table " + TABLE_CurrentApps + "("
				+ "_id integer primary key autoincrement, " + "name"
				+ " text, " + "package" + " text, " + "first"
				+ " integer, " + "updated" + " integer, " + "counts"
				+ " integer, " + "lastused" + " integer, "
				+ "timestamp_epoch" + " integer, " + "extra" + " text );");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		try {

			// Only the step from version 1 to 2 is handled. Any other version pair leaves the
			// schema as it is, and a failing ALTER is ignored.
			if (oldVersion == 1 && newVersion == 2) {

				db.execSQL("alter table currentappdata add column extra text");

			}
		} catch (Exception ex) {

		}
	}

}
