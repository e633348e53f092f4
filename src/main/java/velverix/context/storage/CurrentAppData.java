/*
 * Mutable record for one row of the currentappdata table. UserDataManager fills it from a cursor
 * and copies its fields back into ContentValues on insert and update, and id links it to the row's
 * _id.
 */
package velverix.context.storage;

public class CurrentAppData {

	/**
	 * -1 marks a record not yet read from or assigned to a row. insertRecord ignores it, while
	 * updateRecord and deleteRecord match _id against it.
	 */
	private long id = -1;
	/**
	 * Unlike packageName and extra, name starts as null.
	 */
	private String name;
	private String packageName="";
	private String extra="";
	private long firstInstall=0;
	private long lastUpdate=0;
	private int usedCount=0;
	private long lastUsed=0;
	private long timestampEpoch=0;

	@Override
	public String toString() {

		// Builds one line from every field except extra, and string concatenation prints a null
		// name as "null".
		String strReturn="";

		try {

			strReturn = strReturn +  "rowid: " + id + " , name: " + name + " , package: " + packageName 

			+ " , firstinstall: " + firstInstall + " , lastupdate: " + lastUpdate 
			+ " , usedcount: " + usedCount + " , lastused: " + lastUsed + " , timestmp: " + timestampEpoch;
		} catch (Exception ex) {

		}

		return strReturn;
	}

	
	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return this.id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getExtra() {
		return this.extra;
	}
	
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return this.packageName;
	}

	public void setFirstInstall(long firstInstall) {
		this.firstInstall = firstInstall;
	}

	public long getFirstInstall() {
		return this.firstInstall;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public long getLastUpdate() {
		return this.lastUpdate;
	}

	public void setUsedCount(int usedCount) {
		this.usedCount = usedCount;
	}

	public int getUsedCount() {
		return this.usedCount;
	}

	public void setLastUsed(long lastUsed) {
		this.lastUsed = lastUsed;
	}

	public long getLastUsed() {
		return this.lastUsed;
	}

	public void setTimestampEpoch(long timestampEpoch) {
		this.timestampEpoch = timestampEpoch;
	}

	public long getTimestampEpoch() {
		return this.timestampEpoch;
	}

}
