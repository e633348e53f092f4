package velverix.analytics.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The queue of analytics requests waiting to be uploaded, oldest first.
 */
public class AnalyticsDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "analytics.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_REQUESTS = "requests";

	public AnalyticsDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("create table " + TABLE_REQUESTS + "("
				+ "_id integer primary key autoincrement, " + "path text, "
				+ "data text );");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void addRequest(String path, String data) {
		ContentValues values = new ContentValues();
		values.put("path", path);
		values.put("data", data);
		getWritableDatabase().insertOrThrow(TABLE_REQUESTS, null, values);
	}

	/**
	 * @return the oldest request as { id, path, data }, or null when the queue is empty
	 */
	public String[] oldestRequest() {
		Cursor cursor = getReadableDatabase().query(TABLE_REQUESTS,
				new String[] { "_id", "path", "data" }, null, null, null, null,
				"_id ASC", "1");
		try {
			if (cursor.moveToFirst()) {
				return new String[] { cursor.getString(0), cursor.getString(1),
						cursor.getString(2) };
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	public void removeRequest(String id) {
		getWritableDatabase().delete(TABLE_REQUESTS, "_id = ?", new String[] { id });
	}
}
