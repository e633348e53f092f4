/*
 * Tracks app sessions and events and passes them to an AnalyticsSender for delivery. Callers get
 * one shared tracker from getInstance, and init hands the sender its settings, a new
 * AnalyticsDbHelper and this tracker as listener. startSession starts a 30-second repeating timer
 * that feeds elapsed seconds to the sender through flushTime; stopSession cancels the timer and
 * reports the remaining time. sendEvent turns an EventRecord into a one-element JSON array,
 * attaches a session id and picks the sender call from the event key.
 */
package velverix.analytics.handler;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velverix.context.utils.DeviceUtils;
import velverix.context.utils.PreferenceStore;
import velverix.constants.Flags;
import velverix.constants.Constants.CampaignTypes;

public class AnalyticsTracker {

	/**
	 * Created lazily by getInstance and then shared by every caller.
	 */
	private static AnalyticsTracker instance;
	private AnalyticsSender store;

	private int sessionCounter;

	private boolean sessionActive;
	private long sessionStartTime;
	/**
	 * Seconds measured but not yet passed to the sender; stopTiming and flushTime add the elapsed
	 * time, then subtract what they send.
	 */
	private long accumulatedSeconds;

	private AnalyticsDbHelper requestHandler;

	private Timer timer = null;
	private final String TAG = "TSD";
	public static Context appContext;
	private static String sessionId = "";
	/**
	 * Epoch seconds of the last App_Foreground event; 0 means none was seen, so App_Background
	 * then reports a duration of 0.
	 */
	private static long appForegroundTime = 0;

	/**
	 * Every call overwrites the static appContext with ctx, even when the instance already exists,
	 * so later calls use the latest context.
	 */
	public static AnalyticsTracker getInstance(Context ctx) {
		try {
			appContext = ctx;
			if (instance == null) {
				instance = new AnalyticsTracker();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instance;
	}

	private AnalyticsTracker() {
		try {
			this.store = new AnalyticsSender();
			this.sessionActive = false;
			this.accumulatedSeconds = 0;
			this.sessionCounter = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void init(Context ctx, String serverURL, String appKey,
					 String apiKey, String sdkVersion, String deviceId,
					 String appUserId, String androidId, boolean enableDebug) {
		try {
			appContext = ctx;
			requestHandler = new AnalyticsDbHelper(ctx);
			store.setDebugEnabled(enableDebug);
			store.setListener(this);
			store.setContext(ctx);
			store.setSdkVersion(sdkVersion);
			store.setServerURL(serverURL);
			store.setAppKey(appKey);
			store.setApiKey(apiKey);
			store.setDeviceId(deviceId);
			store.setAppUserId(appUserId);
			store.setAndroidId(androidId);
			store.setDbHelper(requestHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new AnalyticsDbHelper from the stored appContext and gives it to the sender; the
	 * other sender settings stay as init set them.
	 */
	public void reinitHandler() {
		try {
			requestHandler = new AnalyticsDbHelper(appContext);
			store.setDbHelper(requestHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startSession() {
		try {
			// Cancelling the old timer first keeps repeated startSession calls from leaving two
			// timers that both flush time.
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
			// Flush accumulated session time every 30 seconds
			timer = new Timer();
			// Runs first after 30 s and then every 30 s on the Timer's own thread. flushTime is
			// synchronized, so it cannot interleave with startTiming or stopTiming.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					flushTime();
				}
			}, 30000L, 30000L);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This is a separate try block, so timing still starts if the timer setup throws.
		try {
			startTiming();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopSession() {
		try {
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			stopTiming();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Start time is stored in epoch seconds. The sender's session is reset and given an initial 1
	 * second before sessionActive is set, which lets flushTime run.
	 */
	private synchronized void startTiming() {
		try {
			this.sessionStartTime = System.currentTimeMillis() / 1000L;
			this.store.resetSession();
			this.store.addSessionDuration(1);
			this.sessionActive = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void stopTiming() {
		try {
			long sessionEndTime = System.currentTimeMillis() / 1000L;

			// Example: start 1000, end 1045 and nothing accumulated gives 45, which is sent as the
			// session end; the subtraction then returns accumulatedSeconds to 0.
			this.accumulatedSeconds += sessionEndTime - this.sessionStartTime;
			int sessionDuration = (int) this.accumulatedSeconds;

			store.sendSessionEnd(sessionDuration);
			this.accumulatedSeconds -= sessionDuration;
			// With this cleared, a timer tick that is already pending returns early.
			this.sessionActive = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void flushTime() {
		try {
			if (!sessionActive) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// When the screen is off, no time is added and sessionStartTime stays where it was, so
			// the off interval is counted at the next flush with the screen on or at stop.
			if (!DeviceUtils.isScreenOn(appContext))
			{
				EventTracker.nullify();
				return;
			}
		} catch (Exception ignored) {}

		try {
			long sessionEndTime = System.currentTimeMillis() / 1000L;
			this.accumulatedSeconds += sessionEndTime - this.sessionStartTime;
			// Moving the start to now counts each interval once: ticks at 1030 and 1060 after a
			// start at 1000 add 30 each.
			this.sessionStartTime = sessionEndTime;
			int sessionDuration = (int) this.accumulatedSeconds;
			store.addSessionDuration(sessionDuration);
			this.accumulatedSeconds -= sessionDuration;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendEvent(EventRecord event) {
		try {
			JSONArray requestArray = new JSONArray();
			JSONObject eventJson = null;

			String removeDurationString = "";
			int removeDuration = 0;

			try {
				eventJson = new JSONObject(
						PayloadBuilder.buildContextString(appContext, false));
				eventJson.put("key", event.key);

				try {
					String sessionID = PreferenceStore.getString(
							"sessionUniqueIDValue", appContext);
					// The session id comes from the stored preference first, then from an "sid"
					// param, then from a new UUID. Only the new UUID is saved for later events.
					if (sessionID != null && sessionID.length() > 0) {
						eventJson.put("sid", sessionID);
					} else {
						if (event.params != null
								&& event.params.containsKey("sid")) {
							eventJson.put("sid", event.params.get("sid"));
						} else {
							sessionID = UUID.randomUUID().toString();
							PreferenceStore.putString(
									"sessionUniqueIDValue", sessionID,
									appContext);
							eventJson.put("sid", sessionID);
						}
					}
				} catch (Exception ignored) {
				}

				eventJson.put("timestamp", event.timestamp);
				// Only recordEvent sets millis, so events from the other record methods have no
				// mtimestamp.
				if (event.millis > 0) {
					eventJson.put("mtimestamp", event.millis);
				}

				try {

					// For Session_End, a non-empty "_remove_duration" string is parsed and later
					// subtracted from the reported duration. Params are then dropped, so no
					// segmentation is sent. A non-String value throws and is caught, which leaves
					// removeDuration at 0.
					if (event.key.equalsIgnoreCase("Session_End")) {
						if (event.params != null) {
							removeDurationString = (String) event.params
									.get("_remove_duration");

							if (removeDurationString != null
									&& removeDurationString.length() > 0) {
								removeDuration = Integer
										.parseInt(removeDurationString);
								event.params.remove("_remove_duration");
								event.params = null;
							}
						}
					}
				} catch (Exception e) {
				}

				try {
					if (event.key
							.equalsIgnoreCase(CampaignTypes.CampaignType.CmpTypeReceived
									.getAnalyticsName())
							|| event.key
									.equalsIgnoreCase(CampaignTypes.CampaignType.CmpTypeViewed
											.getAnalyticsName())
							|| event.key
									.equalsIgnoreCase(CampaignTypes.CampaignType.CmpTypeClicked
											.getAnalyticsName())
							|| event.key
									.equalsIgnoreCase(CampaignTypes.CampaignType.CmpTypeDeleted
											.getAnalyticsName())) {
						// A non-empty camp_type moves to the top level of the event. All params
						// are then dropped, so none of them are sent as segmentation.
						if (event.params != null) {
							String campType = (String) event.params
									.get("camp_type");
							if (campType != null && campType.length() > 0) {
								eventJson.put("camp_type", campType);
								event.params
										.remove("camp_type");
								event.params = null;
							}
						}
					}
				} catch (Exception ignored) {
				}

				try {
					if (event.cid != null) {
						eventJson.put("campid", event.cid);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					if (event.appId != null) {
						eventJson.put("appid", event.appId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (event.params != null) {
					eventJson.put("segmentation",
							new JSONObject(event.params));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			requestArray.put(eventJson);

			String requestStr = requestArray.toString();

			// The request is URL-encoded only when Flags.loggingEnabled is true. Session_Record
			// re-serializes requestArray instead, so it is never encoded.
			if (Flags.loggingEnabled) {
				try {
					requestStr = URLEncoder.encode(requestStr, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				store.scheduleUpload();
			} catch (Exception ignored) {
			}

			if (event.key.equalsIgnoreCase("App_Foreground")) {
				appForegroundTime = System.currentTimeMillis() / 1000L;
			}

			if (event.key.equalsIgnoreCase("Session_End")) {
				// The duration is measured from sessionStartTime, which flushTime moves forward.
				// Example: now 2000.7, start 1940, removeDuration 10 gives (int)60.7 = 60, then 60
				// − 10 = 50.
				int sdur = (int) ((System.currentTimeMillis()
						/ 1000.0d - sessionStartTime));
				sdur = sdur - removeDuration;
				store.sendEndSession(requestStr, sdur);
			} else if (event.key.equalsIgnoreCase("Session_Start")) {
				store.sendBeginSession(requestStr);
			} else if (event.key.equalsIgnoreCase("CSession_Start")
					|| event.key.equalsIgnoreCase("CSession_End")) {
				store.sendDurationEvents(requestStr, event.duration);
			} else if (event.key.equalsIgnoreCase("App_Background")) {
				int dur = 0;
				// Example: foreground at 1000 and background at 1090 reports 90.
				if (appForegroundTime > 0) {
					dur = (int) ((System.currentTimeMillis() / 1000L - appForegroundTime));
				}
				store.sendSessionResume(requestStr, dur);
			} else if (event.key.equalsIgnoreCase("Session_Record")) {
				store.sendEventsAsJson(requestArray.toString());
			} else {
				store.sendEvents(requestStr, event.key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * count and sum are not used. The timestamp in seconds and millis come from one clock reading,
	 * so they agree.
	 */
	public void recordEvent(final String key,
							final Map<String, Object> parms, final int count,
							final double sum) {
		try {
			EventRecord event = new EventRecord();
			event.key = key;
			event.params = parms;
			long timestamp = System.currentTimeMillis();
			event.timestamp = timestamp / 1000L;
			event.millis = timestamp;
			sendEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * millis is left unset, so this event carries no mtimestamp.
	 */
	public void recordEventWithCampaign(final String key, final String cid,
										final Map<String, Object> parms, final int count,
										final double sum) {
		try {
			EventRecord event = new EventRecord();
			event.key = key;
			event.cid = cid;
			event.params = parms;
			event.timestamp = (System.currentTimeMillis() / 1000L);
			sendEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * dur reaches the sender only for CSession_Start or CSession_End keys, through
	 * sendDurationEvents; other keys ignore it.
	 */
	public void recordAppEvent(final String key, final String appid, int dur) {
		try {
			EventRecord event = new EventRecord();
			event.key = key;
			event.appId = appid;
			event.duration = dur;
			event.timestamp = (System.currentTimeMillis() / 1000L);
			sendEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
