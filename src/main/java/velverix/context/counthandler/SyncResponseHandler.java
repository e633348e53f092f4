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
	};

	/**
	 * Check whether a download is due, based on the time of the last data
	 * download
	 * 
	 * @return true - due , false - not due to download
	 */
	public boolean isDownloadDue() {

		long repeatTime = 10800 * 1000; // 3 hours repeat
		long _nextUpdateTime = PreferenceStore.getLong("appLastDataDownloadTime",
				this.context);
		long current = System.currentTimeMillis();
		long pendingTimemills = 0;
		if (_nextUpdateTime <= 0) {
			pendingTimemills = 1000;
		} else if (current - _nextUpdateTime >= repeatTime) {
			pendingTimemills = 1000;
		} else if (current - _nextUpdateTime < repeatTime) {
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

	public void resolveAttribution() {
		try {
			if (this.hasAttribution) {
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
						JSONObject jsonObject = new JSONObject(attr);
						if (jsonObject != null && jsonObject.length() > 0) {

							Iterator<String> iterator = jsonObject.keys();
							if (iterator != null) {
								String _key = "";
								String _ref = "";
								while (iterator.hasNext()) {
									_key = iterator.next();
									if (_key != null
											&& _key.length() > 0
											&& !PreferenceStore.getBoolean("AttrState_"
													+ _key, this.context)) {
										if (_key
												.equalsIgnoreCase("appsflyer")) {
											_ref = jsonObject.getString(_key);
										}
									}
								}
								if (_ref != null && _ref.length() > 0)
									handleAttribution(_ref);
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

			PreferenceStore.putLong("appLastDataDownloadTime", today, this.context);

			JSONArray array = new JSONArray(serverResponse);
			if (array != null) {

				UserDataManager dbTemp = UserDataManager
						.getInstance(this.context);

				String pckCount = Api.getDeviceId(this.context);
				CurrentAppData CAD = null;
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						try {
							JSONObject _count = array.getJSONObject(i);
							// Check device profile data
							String _istics = _count.optString("did",
									"");
							if (_istics != null && _istics.length() > 0
									&& _istics.equalsIgnoreCase(pckCount)) {
								// Insert insights, geo , interests, locs
								// gender
								long lupdtd = 0;
								try {
									JSONObject tobj = _count
											.getJSONObject("lastupdated");
									SimpleDateFormat format = new SimpleDateFormat(
											"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
									format.setTimeZone(TimeZone.getTimeZone("UTC"));
									Date _cDate = format.parse(tobj
											.getString("date"));
									lupdtd = _cDate.getTime();
								} catch (Exception e) {
								}

								long timespan = (System.currentTimeMillis()
										/ 1000);
								// Insights
								try {
									UserDataManager dbConn = UserDataManager
											.getInstance(this.context);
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
									CAD.setTimestampEpoch(timespan);
									CAD.setLastUpdate(lupdtd);
									CAD.setPackageName(_count.toString());
									dbTemp.insertRecord(CAD);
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
									String gender = _count
											.getString("gender");
									if (gender != null) {
										CAD = new CurrentAppData();
										CAD.setName(TableName.EGenderFrequentTbl
												.toString());
										CAD.setTimestampEpoch(timespan);
										CAD.setLastUpdate(lupdtd);
										CAD.setPackageName(gender);
										dbTemp.insertRecord(CAD);
									}
								} catch (Exception e) {
								}

								// Wifi Hulls
								try {
									JSONArray tubj = _count
											.getJSONArray("wifihulls");
									if (tubj != null) {
										saveWifi(tubj.toString(), 1, lupdtd);
									}
								} catch (Exception e) {
								}
								// Interests
								try {
									JSONArray temparr = _count
											.getJSONArray("Interests");
									if (temparr != null
											&& temparr.length() > 0) {
										saveInterests(temparr.toString(),
												1, lupdtd);
									}
								} catch (Exception e) {
								}
								// locations
								try {
									JSONArray tubj = _count
											.getJSONArray("locationhull");
									if (tubj != null) {
										saveLocations(tubj.toString(), 1,
												lupdtd);
									}
								} catch (Exception e) {
								}
								// geo
								try {
									JSONObject tubj = _count
											.getJSONObject("geo");
									if (tubj != null) {
										saveGeo(tubj.toString(), 1, lupdtd);
									}
								} catch (Exception e) {
								}
								try {
									long pushGlobalTime = -1;
									int pushG = _count.getInt("pushInterval");
									if (pushG > 0) {
										pushGlobalTime = pushG * 60 * 1000;
										PreferenceStore.putLong("pushGlobalDiffTime",
												pushGlobalTime, this.context);

									}
								} catch (Exception e) {
								}
								try {
									long delaySessionTime = -1;
									int delaySess = _count
											.getInt("delaySInterval");
									if (delaySess > 0) {
										delaySessionTime = delaySess * 1000;
										PreferenceStore.putLong("delaySessionInterval",
												delaySessionTime,
												this.context);
									}
								} catch (Exception e) {
								}
								try {
									String _refname = _count
											.getString("refname");
									if (_refname != null
											&& _refname.length() > 0) {
										PreferenceStore.putString(
												"profileAttributionInfo",
												_refname, this.context);
									}
								} catch (Exception e) {
								}

								return;
							} else {
								// Third party attributions
								if (_count.optJSONObject("attribution") != null) {
									JSONObject tobj = _count
											.optJSONObject("attribution");
									if (tobj != null && tobj.length() > 0) {
										try {
											String _activitionRef = tobj
													.toString();
											if (_activitionRef != null
													&& _activitionRef
															.length() > 0) {
												this.hasAttribution = true;
												PreferenceStore
														.putString("profile3rdAttrChannels",
																_activitionRef,
																this.context);
											}
										} catch (Exception e) {
										}
									}
								}
								// Video session recording settings
								else if (_count.optJSONObject("video") != null) {
									JSONObject tobj = _count
											.optJSONObject("video");
									if (tobj != null && tobj.length() > 0) {
										try {
											String scheduler = tobj
													.optString("t");
											if (scheduler != null
													&& scheduler.length() > 0
													&& scheduler
															.equalsIgnoreCase("video")) {
												boolean _videoenable = tobj
														.optBoolean("s");
												String _videoQuality = tobj
														.optString("q");
												boolean _vidHover = _count
														.optBoolean("h");
												if (_videoQuality != null) {
													PreferenceStore
															.putBoolean("videoSessionRecordState",
																	_videoenable,
																	this.context);
													PreferenceStore
															.putString("videoSessionRecordQuality",
																	_videoQuality,
																	this.context);
													PreferenceStore
															.putBoolean("videoSessionRecordHover",
																	_vidHover,
																	this.context);
													SessionVideoRecorder.recordingEnabled = _videoenable;
													SessionVideoRecorder.hoverEnabled = _vidHover;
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
	private void saveInterests(String interests, float _min, long lupdatedDate) {
		try {
			UserDataManager dbConn = UserDataManager.getInstance(this.context);
			try {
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
						CAD.setLastUpdate(lupdatedDate);
						dbConn.insertRecord(CAD);
					} catch (Exception e) {

					}
				}
			} catch (Exception e) {
			}
			String _ufs = UserAttribute.INTEREST.toString();
			Api.getInstance().sendServiceCommand("votingmgr_start_voting", "votingmgr_voting_type", _ufs);
		} catch (Exception e) {
		}
	}

	// SaveLocations
	private void saveLocations(String locations, float _min, long lupdatedDate) {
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
				JSONArray locs = new JSONArray(locations);
				if (locs != null) {
					CurrentAppData CAD = null;
					for (int i = 0; i < locs.length(); i++) {
						try {
							JSONObject locations_obj = locs.getJSONObject(i);
							if (locations_obj != null) {
								CAD = new CurrentAppData();
								CAD.setName(TableName.ELocationFrequentTbl
										.toString());
								CAD.setTimestampEpoch(System
										.currentTimeMillis() / 1000);
								CAD.setPackageName(locations_obj.toString());
								CAD.setLastUpdate(lupdatedDate);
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
	private void saveGeo(String geo, float _min, long lupdtd) {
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
				CurrentAppData CAD = new CurrentAppData();
				CAD.setName(TableName.EGeoFrequentTbl.toString());
				CAD.setTimestampEpoch(System.currentTimeMillis() / 1000);
				CAD.setPackageName(geo);
				CAD.setLastUpdate(lupdtd);
				dbConn.insertRecord(CAD);
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
	}

	// Save Wifi
	private void saveWifi(String wifiHulls, float _min, long lupdatedDate) {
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
								CAD.setLastUpdate(lupdatedDate);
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
