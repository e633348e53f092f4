/*
 * Provides one shared access point to userdata.db, where every logical table named in TableName is
 * a set of rows in the single currentappdata table, told apart by the value of the name column.
 * getInstance opens the writable database and retries if an earlier open left it null. The insert,
 * update, delete and query methods then convert between CurrentAppData objects and rows in the
 * column order of UserDataHelper.COLUMNS. Errors are swallowed throughout, so callers get -1 from
 * inserts, 0 from updates and empty or partial lists from queries instead of exceptions.
 */
package velverix.context.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

public class UserDataManager {

	// Database helper
	// Use this to create and access the database.
	private UserDataHelper m_openHelper;

	// Database
	private SQLiteDatabase m_database;
	
	public static boolean enabled = false;

	public static void setEnabled(boolean enable) {

		enabled = enable;
	}
	// Singleton instance
	static private UserDataManager m_instance = null;

	private UserDataManager() {
	}

	public static UserDataManager getInstance(Context pContext) {

		try {

			// A new instance replaces one whose database never opened, so a failed open is retried
			// on each call. If initialize fails again, the returned instance still has a null
			// m_database, and its methods fall back to their default results.
			if (m_instance == null || m_instance.m_database == null) {
				m_instance = new UserDataManager();
				m_instance.initialize(pContext);
			}
		} catch (OutOfMemoryError e) {
			System.gc();
		} catch (Exception e) {

			System.gc();
		}

		return m_instance;

	}

	/**
	 * Each step has its own try. If the helper constructor fails, m_openHelper stays null,
	 * getWritableDatabase then throws, and closeAll runs, leaving m_database null.
	 */
	private void initialize(Context pContext) {

		try {
			m_openHelper = new UserDataHelper(pContext);
		} catch (SQLiteException e) {

			closeAll();

		} catch (Exception e) {
			closeAll();
		}

		try {
			m_database = m_openHelper.getWritableDatabase();
		} catch (SQLiteException e) {

			closeAll();

		} catch (Exception e) {
			closeAll();
		}

	}

	/**
	 * Closes the database when the instance is garbage collected, for example after getInstance
	 * has replaced it.
	 */
	@Override
	public void finalize() {
		try {
			if (m_database != null && m_database.isOpen()) {
				m_database.close();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Each close sits in its own try, so a null or failing database does not stop the helper from
	 * being closed.
	 */
	private void closeAll() {

		try {
			m_database.close();
		} catch (Exception e) {
		}

		try {
			m_openHelper.close();
		} catch (Exception e) {

		}

	}

	public long insertRecord(CurrentAppData pAppData) {

		// Stays -1 if building the values or the insert throws, and SQLiteDatabase.insert also
		// returns -1 on its own failure.
		long insertedID = -1;

		try {

			ContentValues values = new ContentValues();

			// _id is left out so SQLite's autoincrement assigns it. The passed record's id is not
			// updated, so a caller must set the returned id before using updateRecord or
			// deleteRecord.
			values.put(UserDataHelper.COLUMNS[1], pAppData.getName());
			values.put(UserDataHelper.COLUMNS[2], pAppData.getPackageName());
			values.put(UserDataHelper.COLUMNS[3], pAppData.getFirstInstall());
			values.put(UserDataHelper.COLUMNS[4], pAppData.getLastUpdate());
			values.put(UserDataHelper.COLUMNS[5], pAppData.getUsedCount());
			values.put(UserDataHelper.COLUMNS[6], pAppData.getLastUsed());
			values.put(UserDataHelper.COLUMNS[7], pAppData.getTimestampEpoch());
			values.put(UserDataHelper.COLUMNS[8], pAppData.getExtra());

			try {

				insertedID = m_database.insert(
						UserDataHelper.TABLE_CurrentApps, null, values);
			} catch (Exception ex) {

			}

		} catch (Exception ex) {

		}

		return insertedID;

	}

	/**
	 * Runs a raw statement that returns no rows, and any failure, including a null database, is
	 * ignored.
	 */
	public void execute(String sqlQurey) {

		try {

			m_database.execSQL(sqlQurey);
		} catch (Exception ex) {

		}

	}

	/**
	 * Overwrites all eight data columns of the row whose _id equals the record's id. It returns
	 * the number of rows changed, which is 0 when no row matches or anything throws.
	 */
	public int updateRecord(CurrentAppData pAppData) {

		int iupdated = 0;

		try {

			ContentValues values = new ContentValues();

			values.put(UserDataHelper.COLUMNS[1], pAppData.getName());
			values.put(UserDataHelper.COLUMNS[2], pAppData.getPackageName());
			values.put(UserDataHelper.COLUMNS[3], pAppData.getFirstInstall());
			values.put(UserDataHelper.COLUMNS[4], pAppData.getLastUpdate());
			values.put(UserDataHelper.COLUMNS[5], pAppData.getUsedCount());
			values.put(UserDataHelper.COLUMNS[6], pAppData.getLastUsed());
			values.put(UserDataHelper.COLUMNS[7], pAppData.getTimestampEpoch());
			values.put(UserDataHelper.COLUMNS[8], pAppData.getExtra());

			iupdated = m_database.update(
					UserDataHelper.TABLE_CurrentApps, values,
					UserDataHelper.COLUMNS[0] + "=" + pAppData.getId(),
					null);

		} catch (Exception ex) {

		}

		return iupdated;

	}

	/**
	 * Unlike the other methods, prints the stack trace of a failure. Deleting an id that has no
	 * row removes nothing.
	 */
	public void deleteRecord(CurrentAppData appData) {
		long id = appData.getId();
		try {
			m_database.delete(UserDataHelper.TABLE_CurrentApps, "_id = "
					+ id, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public enum TableName {

		/**
		 * Each label is the value stored in the name column to mark rows of that logical table, so
		 * EAppPushCmpTbl selects rows whose name is "pushcmp". The three empty labels are never
		 * used as filters, because queryTable gives those entries fixed name values instead.
		 */
		EAppUsageTbl("time"), EAppUsageSearch(""), EAppSessionTbl(""), EAppInstallTbl(""), 
		EAppFeedbackCmpTbl("feedback"),EAppPushCmpTbl("pushcmp"),EAppInAppCmpTbl("inappcmp"),EAppRatingCmpTbl("ratingcmp"),EAppSurveyCmpTbl("surveycmp"),EAppAtRiskCmpTbl("atriskcmp"),EAppFunnelCmpTbl("funnelcmp"),
		ELocationMatchedtbl("locationmatched"), ELocationFrequentTbl("locationfrequent"), EGeoFrequentTbl("geofrequent"), ELocationCachedTbl("locationcached"),
		EWifiMatchedTbl("wifimatched"), EWifiFrequentTbl("wififrequent"), EWifiScannedTbl("wifiscanned"), ENetworkCurrentTbl("networkcurrent"), 
		EBatteryCurrentTbl("batterycurrent"), EBtCurrentTbl("btcurrent"), EPlaceCurrentTbl("placecurrent"), ECacheDemographicsTbl("cachedemographics"),
		EGenderFrequentTbl("genderfrequent"), EInterestFrequentTbl("interestfrequent"), EEventsFrequentTbl("eventsfrequent"), EHeightFrequentTbl("heightfrequent"), 
		EWeightFrequentTbl("weightfrequent"), EActivityCurrentTbl("activitycurrent"), EActivityHistoryTbl("activityhistory"), EPedometerHistoryTbl("pedometerhistory"),
		EIPCurrentTbl("ipcurrent"), EUserProfileTbl("userprofile"),ECachedApiCallsTbl("cachedapicalls"),ECampaignHistoryTbl("campaignhistory"),
		ECampaignExecStatsTbl("cmpaignexecstats");
		
		
		private final String m_label;

		private TableName(String pLabel) {
			this.m_label = pLabel;
		}

		@Override
		public String toString() {
			return m_label;
		}
	}

	/**
	 * Concatenates the push, in-app, rating and survey campaign rows in that order, and leaves out
	 * feedback, at-risk and funnel rows. An exception part way through returns the rows gathered
	 * up to that point.
	 */
	public List<CurrentAppData> loadCampaigns() {

		List<CurrentAppData> list = new ArrayList<CurrentAppData>();

		try {

			List<CurrentAppData> pushList = queryTable(
					TableName.EAppPushCmpTbl, 0, "");

			if (pushList != null) {

				if (pushList.size() > 0) {

					for (CurrentAppData cmp : pushList) {

						list.add(cmp);
					}
				}
			}
			
			
			List<CurrentAppData> inAppList = queryTable(
					TableName.EAppInAppCmpTbl, 0, "");

			if (inAppList != null) {

				if (inAppList.size() > 0) {

					for (CurrentAppData cmp : inAppList) {

						list.add(cmp);
					}
				}
			}

			
			List<CurrentAppData> ratingList = queryTable(
					TableName.EAppRatingCmpTbl, 0, "");

			if (ratingList != null) {

				if (ratingList.size() > 0) {

					for (CurrentAppData cmp : ratingList) {

						list.add(cmp);
					}
				}
			}
			
		
			List<CurrentAppData> surveyList = queryTable(
					TableName.EAppSurveyCmpTbl, 0, "");

			if (surveyList != null) {

				if (surveyList.size() > 0) {

					for (CurrentAppData cmp : surveyList) {

						list.add(cmp);
					}
				}
			}

		} catch (Exception exp) {

		}

		return list;
	}

	/**
	 * pfilter is a WHERE clause whose ? placeholders are bound in order from pParam. A null filter
	 * returns every row, and a null sortOrder leaves the order to SQLite.
	 */
	public List<CurrentAppData> queryRecords(String pfilter, String[] pParam,
			String sortOrder) {

		List<CurrentAppData> list = new ArrayList<CurrentAppData>();

		try {

			Cursor cursor = m_database.query(UserDataHelper.TABLE_CurrentApps,
					UserDataHelper.COLUMNS, pfilter, pParam, null, null,
					sortOrder);

			CurrentAppData app = null;

			if (cursor != null) {

				// moveToFirst is false for an empty result, so no row is read and the list stays
				// empty.
				if (cursor.moveToFirst()) {

					while (!cursor.isAfterLast()) {
						app = readRecord(cursor);
						list.add(app);
						cursor.moveToNext();
					}

				}
			}

			if (cursor != null) {

				if (!cursor.isClosed()) {

					cursor.close();
				}
			}

		} catch (Exception ex) {

		}
		return list;

	}

	/**
	 * Builds a name filter for the requested logical table and reads the matching rows. Only
	 * EAppUsageSearch uses pPackage, and only it and EPlaceCurrentTbl use pFirst, so every other
	 * entry ignores both arguments.
	 */
	public List<CurrentAppData> queryTable(TableName pTable, long pFirst,
			String pPackage) {

		List<CurrentAppData> list = new ArrayList<CurrentAppData>();

		try {

			String filter = "", sortOrder = null;
			String[] pParam = null;

			if (pTable == TableName.EAppUsageSearch) {

				// Selects usage rows by exact timestamp and package, so
				// queryTable(EAppUsageSearch, 42, "p") binds "time", "42" and "p".
				filter = "name = ? AND timestamp_epoch = ? AND package = ? ";
				pParam = new String[] { "time", "" + pFirst, pPackage };
			} else if (pTable == TableName.EAppSessionTbl) {

				// Session rows are matched by either of two fixed names rather than by the entry's
				// empty label, and install rows are handled the same way below.
				filter = "name = ? OR name = ?";
				pParam = new String[] { "start", "end" };
			} else if (pTable == TableName.EAppUsageTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} else if (pTable == TableName.EAppInstallTbl) {

				filter = "name = ? OR name = ?";
				pParam = new String[] { "install", "remove" };
			} else if (pTable == TableName.EAppFeedbackCmpTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.EAppPushCmpTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.EAppInAppCmpTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.EAppRatingCmpTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.EAppSurveyCmpTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.EAppAtRiskCmpTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			}
			else if (pTable == TableName.EAppFunnelCmpTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			}
			else if (pTable == TableName.ELocationMatchedtbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.ELocationFrequentTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.EGeoFrequentTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.ELocationCachedTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.EWifiMatchedTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.EWifiFrequentTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.EWifiScannedTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.ENetworkCurrentTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.EBatteryCurrentTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.EBtCurrentTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.EPlaceCurrentTbl) {

				// A pFirst of 0 selects all place rows, while any other value keeps only rows
				// whose first column equals it; pFirst 5, for example, binds "placecurrent" and
				// "5". Either way rows come back in ascending _id order, which no other entry
				// requests.
				if(pFirst==0)
				{
					filter = "name = ? ";
					pParam = new String[] { pTable.toString()};
					
				}    
				else
				{
				
				filter = "name = ? AND first = ? ";
				pParam = new String[] { pTable.toString(),"" + pFirst };
				
				}
				sortOrder = "_id ASC";
			} 
			else if (pTable == TableName.ECacheDemographicsTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.EGenderFrequentTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.EInterestFrequentTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.EEventsFrequentTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.EHeightFrequentTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.EWeightFrequentTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.EActivityCurrentTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.EActivityHistoryTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.EPedometerHistoryTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.EIPCurrentTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.EUserProfileTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.ECachedApiCallsTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.ECampaignHistoryTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			} 
			else if (pTable == TableName.ECampaignExecStatsTbl) {

				filter = "name = ? ";
				pParam = new String[] { pTable.toString() };
			}    
			// All logical tables share the one physical table, so entries differ only in their
			// filter, parameters and sort order.
			Cursor cursor = m_database.query(UserDataHelper.TABLE_CurrentApps,
					UserDataHelper.COLUMNS, filter, pParam, null, null,
					sortOrder);

			CurrentAppData app = null;

			if (cursor != null) {

				if (cursor.moveToFirst()) {

					while (!cursor.isAfterLast()) {
						app = readRecord(cursor);
						list.add(app);
						cursor.moveToNext();
					}

				}
			}

			if (cursor != null) {

				if (!cursor.isClosed()) {

					cursor.close();
				}
			}

		} catch (OutOfMemoryError e) {
			// The list is created outside the try, so an OutOfMemoryError mid-read returns the
			// rows read so far rather than nothing.
			System.gc();
		} catch (Exception ex) {

			System.gc();
		}
		return list;

	}

	/**
	 * Reads by position and relies on the query projecting UserDataHelper.COLUMNS in order. The
	 * extra column has its own try, so a failure there keeps the fields already set, while an
	 * earlier failure leaves the remaining fields at their CurrentAppData defaults.
	 */
	private CurrentAppData readRecord(Cursor cursor) {

		CurrentAppData record = new CurrentAppData();

		try {

			record.setId(cursor.getLong(0));
			record.setName(cursor.getString(1));
			record.setPackageName(cursor.getString(2));
			record.setFirstInstall(cursor.getLong(3));
			record.setLastUpdate(cursor.getLong(4));
			record.setUsedCount(cursor.getInt(5));
			record.setLastUsed(cursor.getLong(6));
			record.setTimestampEpoch(cursor.getLong(7));

			try {

				record.setExtra(cursor.getString(8));
			} catch (Exception ex) {

			}

		} catch (Exception ex) {

		}

		return record;

	}

}
