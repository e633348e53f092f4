package velverix.activitysdk;

import android.location.Location;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.constants.Constants.PlaceTypes;

public class ContextData {

	private JSONArray interestData;
	private String eventName;
	private String eventData;
	private HashMap<String, Object> variablesData;
	private JSONObject deviceMetricsData;
	private JSONObject geoMetricsData;

	private JSONObject profileData;

	private Location homeLocation;
	private Location officeLocation;

	private String competingApps;

	private String notes;

	private String remarks;
	private String memo;

	private String locationProvider;
	private String locationType;
	private long locationTime;
	private String locationConfidence;

	private long date;

	private boolean networkStatus;
	private String networkType;

	public ContextData() {
		notes = "";
		interestData = new JSONArray();
		eventName = "";
		eventData = "";
		variablesData = null;
		deviceMetricsData = null;
		geoMetricsData = null;
		profileData = null;
		competingApps = "";
		locationProvider = "";
		remarks = "";
		memo = "";

		locationType = "";
		locationTime = 0;
		locationConfidence = "";

		networkStatus = false;
		networkType = "";
	}

	public void setInterestData(JSONArray interestData) {

		this.interestData = interestData;
	}

	public JSONArray getUserInterestData() {

		return interestData;
	}

	public void setEventData(String eventName, String eventData) {
		this.eventName = eventName;
		this.eventData = eventData;
	}
	
	public String getEventName(){
		return eventName;
	}

	public String getEventData() {
		return eventData;
	}

	public void setVariablesData(Map<String, ?> temp) {

		this.variablesData = new HashMap<String, Object>();

		for (Map.Entry<String, ?> entry : temp.entrySet()) {

			this.variablesData.put(entry.getKey(), entry.getValue());
		}
	}

	public HashMap<String, Object> getVariablesData() {

		return this.variablesData;
	}

	public void setDeviceMetricsData(JSONObject deviceMetricsData) {

		this.deviceMetricsData = deviceMetricsData;
	}

	public JSONObject getDeviceMetricsData() {

		return this.deviceMetricsData;
	}

	public void setGeoMetricsData(JSONObject geoMetricsData) {

		this.geoMetricsData = geoMetricsData;
	}

	public JSONObject getGeoMetricsData() {

		return this.geoMetricsData;
	}

	public void setNetworkStatus(boolean networkStatus) {

		this.networkStatus = networkStatus;
	}

	public boolean getNetworkStatus() {

		return this.networkStatus;
	}

	public void setNetworkType(String networkType) {

		this.networkType = networkType;
	}

	public String getNetworkType() {

		return this.networkType;
	}

	public void setProfileData(JSONObject profileData) {

		this.profileData = profileData;
	}

	public JSONObject getProfileData() {

		return this.profileData;
	}

	public void setCompetingApps(String competingApps) {

		this.competingApps = competingApps;
	}

	public String getCompetingApps() {

		return this.competingApps;
	}

	public void setHomeLocation(Location homeLocation) {

		this.homeLocation = homeLocation;
	}

	public Location getHomeLocation() {

		return this.homeLocation;
	}

	public void setOfficeLocation(Location officeLocation) {

		this.officeLocation = officeLocation;
	}

	public Location getOfficeLocation() {

		return this.officeLocation;
	}

	public void setLocationProvider(String locationProvider) {

		this.locationProvider = locationProvider;
	}

	public String getLocationProvider() {

		String tempLocationProvider = "";

		if (this.locationProvider != null) {
			if (this.locationProvider.length() > 0) {
				tempLocationProvider = this.locationProvider;
			}
		}

		return tempLocationProvider;
	}

	public void setLocationTime(long locationTime) {

		this.locationTime = locationTime;
	}

	public long getLocationTime() {

		return this.locationTime;
	}

	public void setLocationType(String locationType) {

		this.locationType = locationType;
	}

	public PlaceTypes.PlaceType getLocationType() {

		if (this.locationType == null) {
			this.locationType = "";
		}

		PlaceTypes.PlaceType tempLocationType = PlaceTypes.PlaceType.OTHER;

		if (this.locationType.equalsIgnoreCase("home")) {
			tempLocationType = PlaceTypes.PlaceType.HOME;
		} else if (this.locationType.equalsIgnoreCase("office")) {
			tempLocationType = PlaceTypes.PlaceType.OFFICE;
		} else if (this.locationType.equalsIgnoreCase("other")) {
			tempLocationType = PlaceTypes.PlaceType.OTHER;
		} else if (this.locationType.equalsIgnoreCase("transit")) {
			tempLocationType = PlaceTypes.PlaceType.TRANSPORT;
		}

		return tempLocationType;
	}

	public void setLocationConfidence(String locationConfidence) {

		this.locationConfidence = locationConfidence;
	}

	public float getLocationConfidence() {

		float tempLocationConfidence = 0.0f;

		if (this.locationConfidence != null) {
			if (this.locationConfidence.length() > 0) {
				try {
					tempLocationConfidence = Float
							.parseFloat(this.locationConfidence);
				} catch (Exception e) {
				}
			}
		}

		return tempLocationConfidence;
	}

	public void setDate(long date) {

		this.date = date;
	}

	public long getDate() {

		return this.date;
	}

}
