package velverix.context.counthandler;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.listeners.SessionVideoRecorder;
import velverix.context.storage.CurrentAppData;
import velverix.context.storage.UserDataManager;
import velverix.context.storage.UserDataManager.TableName;
import velverix.context.utils.PreferenceStore;
import velverix.constants.Constants.UserAttributes.UserAttribute;

/**
 * Reads the sync response received by the SDK and handles the different cases
 */
public class SyncResponseHandler {

	private Context context = null;
	private boolean hasAttribution = false;

	/**
	 * Constructor with Context parameter
	 * 
	 * @param context
	 *            Context instance to initialize members
	 */
	public SyncResponseHandler(Context context) {
		this.context = context;
	}

	/**
	 * Check whether a download is due, based on the time of the last data
	 * download
	 * 
	 * @return true - due , false - not due to download
	 */
	public boolean isDownloadDue() {

		// Due when no download time is stored or at least 3 hours (10800000 ms) have passed, e.g.
		// a download 2 hours ago gives false.
		long repeatTime = 10800 * 1000; // 3 hours repeat
		long lastDownloadTime = PreferenceStore.getLong("appLastDataDownloadTime",
				this.context);
		long current = System.currentTimeMillis();
		long pendingTimemills = 0;
		if (lastDownloadTime <= 0) {
			pendingTimemills = 1000;
		} else if (current - lastDownloadTime >= repeatTime) {
			pendingTimemills = 1000;
		} else if (current - lastDownloadTime < repeatTime) {
			pendingTimemills = -1;
		}
		if (pendingTimemills == -1)
			return false;
		return true;
	}

	/**
	 * get combined data "content and insights" from server
	 */
	public void requestCombinedData() {
		DataSyncReceiver.doCombineGetRequest(this.context);
	}

	public void reset() {

	}

	/**
	 * Does nothing unless processSyncResponse on this same instance stored a non-empty attribution
	 * entry.
	 */
	public void resolveAttribution() {
		try {
			if (this.hasAttribution) {
				// A referrer counts as a campaign only if it contains "utm" and is neither "self"
				// nor "not set"; otherwise stored third party channels are used.
				String referrer = ContextSdk.getReferrer(this.context);
				// fall back to third party attribution when no campaign referrer is set
				if (referrer == null || referrer.length() <= 0
						|| referrer.equalsIgnoreCase("self")
						|| referrer.contains("not set")
						|| !referrer.contains("utm")) {
					try {
						// use other ref if given
						String attr = PreferenceStore.getString("profile3rdAttrChannels",
								this.context);
						// An empty or missing stored string makes this throw, and the exception is
						// only printed.
						JSONObject jsonObject = new JSONObject(attr);
						if (jsonObject != null && jsonObject.length() > 0) {

							Iterator<String> iterator = jsonObject.keys();
							if (iterator != null) {
								String key = "";
								String ref = "";
								while (iterator.hasNext()) {
									// Only the "appsflyer" key is used, and only while its
									// AttrState flag is false, so it is applied at most once.
									key = iterator.next();
									if (key != null
											&& key.length() > 0
											&& !PreferenceStore.getBoolean("AttrState_"
													+ key, this.context)) {
										if (key
												.equalsIgnoreCase("appsflyer")) {
											ref = jsonObject.getString(key);
										}
									}
								}
								if (ref != null && ref.length() > 0)
									handleAttribution(ref);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Overwrites the install referrer and sets the flag that stops resolveAttribution from
	 * applying it again.
	 */
	private void handleAttribution(String refDetails) {
		PreferenceStore.putString("installReferrer", refDetails, this.context);
		PreferenceStore.putBoolean("AttrState_appsflyer", true, this.context);
	}

	/**
	 * Handles the combined server response: stores the device profile data
	 * (profile, gender, wifi, interests, locations, geo), interval and
	 * attribution settings, third party attributions and video session
	 * recording settings
	 * 
	 * @param serverResponse
	 *            response as a JSON array
	 */
	public void processSyncResponse(String serverResponse) {
		try {

			long today = System.currentTimeMillis();

			// Stored before parsing, so even a response that fails to parse resets the 3 hour wait
			// in isDownloadDue.
			PreferenceStore.putLong("appLastDataDownloadTime", today, this.context);

			JSONArray array = new JSONArray(serverResponse);
			if (array != null) {

				UserDataManager udm = UserDataManager
						.getInstance(this.context);

				String deviceId = Api.getDeviceId(this.context);
				CurrentAppData CAD = null;
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						try {
							JSONObject entry = array.getJSONObject(i);
							// Check device profile data
							String did = entry.optString("did",
									"");
							// The entry whose did matches this device's id is the profile entry;
							// entries without a did are attribution or video settings.
							if (did != null && did.length() > 0
									&& did.equalsIgnoreCase(deviceId)) {
								// Insert insights, geo , interests, locs
								// gender
								long lastUpdated = 0;
								// Parsed as UTC; a missing or malformed date leaves lastUpdated at
								// 0.
								try {
									JSONObject lastUpdatedJson = entry
											.getJSONObject("lastupdated");
									SimpleDateFormat format = new SimpleDateFormat(
											"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
									format.setTimeZone(TimeZone.getTimeZone("UTC"));
									Date date = format.parse(lastUpdatedJson
											.getString("date"));
									lastUpdated = date.getTime();
								} catch (Exception e) {
								}

								// Seconds, while lastUpdated is in milliseconds.
								long timestamp = (System.currentTimeMillis()
										/ 1000);
								// Insights
								try {
									UserDataManager dbConn = UserDataManager
											.getInstance(this.context);
									// The profile table keeps a single row: all old rows are
									// deleted, then the whole entry JSON is stored in the package
									// name field.
									List<CurrentAppData> col = dbConn
											.queryTable(
													TableName.EUserProfileTbl,
													0, "");
									CAD = null;
									if (col != null && col.size() > 0) {
										Iterator<CurrentAppData> itr = col
												.iterator();
										while (itr.hasNext()) {
											CAD = itr.next();
											dbConn.deleteRecord(CAD);
											CAD = null;
										}
									}
									CAD = new CurrentAppData();
									CAD.setName(TableName.EUserProfileTbl.toString());
									CAD.setTimestampEpoch(timestamp);
									CAD.setLastUpdate(lastUpdated);
									CAD.setPackageName(entry.toString());
									udm.insertRecord(CAD);
								} catch (Exception e) {
								}
								// gender
								try {
									UserDataManager dbConn = UserDataManager
											.getInstance(this.context);
									List<CurrentAppData> col = dbConn
											.queryTable(
													TableName.EGenderFrequentTbl,
													0, "");
									CAD = null;
									if (col != null && col.size() > 0) {
										Iterator<CurrentAppData> itr = col
												.iterator();
										while (itr.hasNext()) {
											CAD = itr.next();
											dbConn.deleteRecord(CAD);
											CAD = null;
										}
									}
									// getString throws when "gender" is absent, leaving the table
									// emptied with no new row.
									String gender = entry
											.getString("gender");
									if (gender != null) {
										CAD = new CurrentAppData();
										CAD.setName(TableName.EGenderFrequentTbl
												.toString());
										CAD.setTimestampEpoch(timestamp);
										CAD.setLastUpdate(lastUpdated);
										CAD.setPackageName(gender);
										udm.insertRecord(CAD);
									}
								} catch (Exception e) {
								}

								// Wifi Hulls
								try {
									JSONArray wifiHulls = entry
											.getJSONArray("wifihulls");
									if (wifiHulls != null) {
										// Each save helper clears its own table before inserting,
										// so the server data replaces local data.
										saveWifi(wifiHulls.toString(), 1, lastUpdated);
									}
								} catch (Exception e) {
								}
								// Interests
								try {
									JSONArray interests = entry
											.getJSONArray("Interests");
									if (interests != null
											&& interests.length() > 0) {
										saveInterests(interests.toString(),
												1, lastUpdated);
									}
								} catch (Exception e) {
								}
								// locations
								try {
									JSONArray locationHull = entry
											.getJSONArray("locationhull");
									if (locationHull != null) {
										saveLocations(locationHull.toString(), 1,
												lastUpdated);
									}
								} catch (Exception e) {
								}
								// geo
								try {
									JSONObject geo = entry
											.getJSONObject("geo");
									if (geo != null) {
										saveGeo(geo.toString(), 1, lastUpdated);
									}
								} catch (Exception e) {
								}
								try {
									long pushGlobalTime = -1;
									int pushInterval = entry.getInt("pushInterval");
									if (pushInterval > 0) {
										// Minutes to milliseconds, e.g. 30 gives 1800000.
										pushGlobalTime = pushInterval * 60 * 1000;
										PreferenceStore.putLong("pushGlobalDiffTime",
												pushGlobalTime, this.context);

									}
								} catch (Exception e) {
								}
								try {
									long delaySessionTime = -1;
									int delayInterval = entry
											.getInt("delaySInterval");
									if (delayInterval > 0) {
										// Seconds to milliseconds, e.g. 5 gives 5000.
										delaySessionTime = delayInterval * 1000;
										PreferenceStore.putLong("delaySessionInterval",
												delaySessionTime,
												this.context);
									}
								} catch (Exception e) {
								}
								try {
									String refName = entry
											.getString("refname");
									if (refName != null
											&& refName.length() > 0) {
										PreferenceStore.putString(
												"profileAttributionInfo",
												refName, this.context);
									}
								} catch (Exception e) {
								}

								// Stops at the profile entry, so attribution or video entries
								// placed after it are never read.
								return;
							} else {
								// Third party attributions
								if (entry.optJSONObject("attribution") != null) {
									JSONObject attribution = entry
											.optJSONObject("attribution");
									if (attribution != null && attribution.length() > 0) {
										try {
											String attributionChannels = attribution
													.toString();
											if (attributionChannels != null
													&& attributionChannels
															.length() > 0) {
												this.hasAttribution = true;
												PreferenceStore
														.putString("profile3rdAttrChannels",
																attributionChannels,
																this.context);
											}
										} catch (Exception e) {
										}
									}
								}
								// Video session recording settings
								else if (entry.optJSONObject("video") != null) {
									JSONObject video = entry
											.optJSONObject("video");
									if (video != null && video.length() > 0) {
										try {
											String videoType = video
													.optString("t");
											if (videoType != null
													&& videoType.length() > 0
													&& videoType
															.equalsIgnoreCase("video")) {
												boolean videoEnabled = video
														.optBoolean("s");
												String videoQuality = video
														.optString("q");
												boolean videoHover = entry
														.optBoolean("h");
												if (videoQuality != null) {
													PreferenceStore
															.putBoolean("videoSessionRecordState",
																	videoEnabled,
																	this.context);
													PreferenceStore
															.putString("videoSessionRecordQuality",
																	videoQuality,
																	this.context);
													PreferenceStore
															.putBoolean("videoSessionRecordHover",
																	videoHover,
																	this.context);
													// Besides being stored, the settings go straight
													// into the recorder's static flags.
													SessionVideoRecorder.recordingEnabled = videoEnabled;
													SessionVideoRecorder.hoverEnabled = videoHover;
												}
											}
										} catch (Exception e) {
										}
									}
								}
							}
						} catch (Exception ee) {
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	// Interests
	private void saveInterests(String interests, float _min, long lastUpdated) {
		try {
			UserDataManager dbConn = UserDataManager.getInstance(this.context);
			try {
				// Delete and insert sit in separate try blocks, so a failed delete does not stop
				// the insert.
				List<CurrentAppData> col = dbConn.queryTable(
						TableName.EInterestFrequentTbl, 0, "");
				CurrentAppData CAD = null;
				if (col != null) {
					Iterator<CurrentAppData> itr = col.iterator();
					while (itr.hasNext()) {
						CAD = itr.next();
						dbConn.deleteRecord(CAD);
					}
				}
			} catch (Exception e) {
			}
			try {
				if (interests != null && interests.length() > 0) {
					try {
						CurrentAppData CAD = new CurrentAppData();
						CAD.setName(TableName.EInterestFrequentTbl.toString());
						CAD.setTimestampEpoch(System.currentTimeMillis() / 1000);
						CAD.setPackageName(interests);
						CAD.setLastUpdate(lastUpdated);
						dbConn.insertRecord(CAD);
					} catch (Exception e) {

					}
				}
			} catch (Exception e) {
			}
			// Sent after the table is replaced, whether or not the insert succeeded.
			Api.getInstance().sendServiceCommand("votingmgr_start_voting", "votingmgr_voting_type", UserAttribute.INTEREST.toString());
		} catch (Exception e) {
		}
	}

	// SaveLocations
	private void saveLocations(String locations, float _min, long lastUpdated) {
		try {
			UserDataManager dbConn = UserDataManager.getInstance(this.context);
			try {
				List<CurrentAppData> col = dbConn.queryTable(
						TableName.ELocationFrequentTbl, 0, "");
				CurrentAppData CAD = null;
				if (col != null) {
					Iterator<CurrentAppData> itr = col.iterator();
					while (itr.hasNext()) {
						CAD = itr.next();
						dbConn.deleteRecord(CAD);
					}
				}
			} catch (Exception e) {
			}
			try {
				// One row per location object; elements that are not objects are skipped.
				JSONArray locs = new JSONArray(locations);
				if (locs != null) {
					CurrentAppData CAD = null;
					for (int i = 0; i < locs.length(); i++) {
						try {
							JSONObject location = locs.getJSONObject(i);
							if (location != null) {
								CAD = new CurrentAppData();
								CAD.setName(TableName.ELocationFrequentTbl
										.toString());
								CAD.setTimestampEpoch(System
										.currentTimeMillis() / 1000);
								CAD.setPackageName(location.toString());
								CAD.setLastUpdate(lastUpdated);
								dbConn.insertRecord(CAD);
							}
						} catch (Exception ee) {
						}
					}
				}
			} catch (Exception eee) {
			}
		} catch (Exception e) {
		}
	}

	// save geo
	private void saveGeo(String geo, float _min, long lastUpdated) {
		try {
			UserDataManager dbConn = UserDataManager.getInstance(this.context);
			try {
				List<CurrentAppData> col = dbConn.queryTable(
						TableName.EGeoFrequentTbl, 0, "");
				CurrentAppData CAD = null;
				if (col != null) {
					Iterator<CurrentAppData> itr = col.iterator();
					while (itr.hasNext()) {
						CAD = itr.next();
						dbConn.deleteRecord(CAD);
					}
				}
			} catch (Exception e) {
			}
			try {
				// Geo is kept as one row holding the whole object.
				CurrentAppData CAD = new CurrentAppData();
				CAD.setName(TableName.EGeoFrequentTbl.toString());
				CAD.setTimestampEpoch(System.currentTimeMillis() / 1000);
				CAD.setPackageName(geo);
				CAD.setLastUpdate(lastUpdated);
				dbConn.insertRecord(CAD);
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
	}

	// Save Wifi
	private void saveWifi(String wifiHulls, float _min, long lastUpdated) {
		try {
			UserDataManager dbConn = UserDataManager.getInstance(this.context);
			try {
				List<CurrentAppData> col = dbConn.queryTable(
						TableName.EWifiFrequentTbl, 0, "");
				CurrentAppData CAD = null;
				if (col != null && col.size() > 0) {
					Iterator<CurrentAppData> itr = col.iterator();
					while (itr.hasNext()) {
						CAD = itr.next();
						dbConn.deleteRecord(CAD);
					}
				}
			} catch (Exception e) {
			}
			try {
				// One row per wifi hull object; a non-array string throws, leaving the table
				// empty.
				JSONArray locHull = new JSONArray(wifiHulls.trim());
				int loop = locHull.length();
				if (locHull != null && loop > 0) {
					for (int i = 0; i < loop; i++) {
						try {
							JSONObject obj = locHull.getJSONObject(i);
							if (obj != null) {
								CurrentAppData CAD = new CurrentAppData();
								CAD.setName(TableName.EWifiFrequentTbl
										.toString());
								CAD.setTimestampEpoch(System
										.currentTimeMillis() / 1000);
								CAD.setLastUpdate(lastUpdated);
								CAD.setPackageName(obj.toString());
								dbConn.insertRecord(CAD);
							}
						} catch (Exception ee) {
						}
					}
				}
			} catch (Exception eee) {
			}
		} catch (Exception e) {
		}
	}

}
