package velverix.analytics.handler;

import android.content.Context;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import velverix.context.utils.DeviceUtils;
import velverix.context.utils.PreferenceStore;
import velverix.http.HttpRequestHandler;

/**
 * Turns sessions and events into requests, queues them in AnalyticsDbHelper
 * and uploads the queue in order in the background.
 */
public class AnalyticsSender {

	private static final String EVENTS_PATH = "/i";
	private static final String RECORDING_PATH = "/i/V1/record?";
	private static final ExecutorService uploader = Executors.newSingleThreadExecutor();

	private final AtomicBoolean uploadPending = new AtomicBoolean(false);
	private boolean debugEnabled;
	private AnalyticsTracker listener;
	private Context context;
	private String sdkVersion;
	private String serverURL;
	private String appKey;
	private String apiKey;
	private String deviceId;
	private String appUserId;
	private String androidId;
	private AnalyticsDbHelper dbHelper;

	public void setDebugEnabled(boolean debugEnabled) {
		this.debugEnabled = debugEnabled;
	}

	public void setListener(AnalyticsTracker listener) {
		this.listener = listener;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setAppUserId(String appUserId) {
		this.appUserId = appUserId;
	}

	public void setAndroidId(String androidId) {
		this.androidId = androidId;
	}

	public void setDbHelper(AnalyticsDbHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	public void resetSession() {
		PreferenceStore.putString("sessionUniqueIDValue", UUID.randomUUID().toString(), context);
	}

	private static String encode(String value) {
		return value == null ? "" : DeviceUtils.urlEncode(value);
	}

	private String identity() {
		return "app_key=" + encode(appKey) + "&api_key=" + encode(apiKey)
				+ "&device_id=" + encode(deviceId) + "&appuserid=" + encode(appUserId)
				+ "&android_id=" + encode(androidId) + "&sdk_version=" + encode(sdkVersion)
				+ "&timestamp=" + (System.currentTimeMillis() / 1000L);
	}

	private String session() {
		return "&sid=" + encode(PreferenceStore.getString("sessionUniqueIDValue", context));
	}

	public void sendBeginSession(String events) {
		queue(EVENTS_PATH, identity() + session() + "&begin_session=1&events=" + events);
	}

	public void addSessionDuration(int duration) {
		queue(EVENTS_PATH, identity() + session() + "&session_duration=" + duration);
	}

	public void sendSessionEnd(int duration) {
		queue(EVENTS_PATH, identity() + session() + "&end_session=1&session_duration=" + duration);
	}

	public void sendEndSession(String events, int duration) {
		queue(EVENTS_PATH, identity() + session() + "&end_session=1&session_duration=" + duration + "&events=" + events);
	}

	public void sendSessionResume(String events, int foregroundTime) {
		queue(EVENTS_PATH, identity() + session() + "&foreground_time=" + foregroundTime + "&events=" + events);
	}

	public void sendDurationEvents(String events, int duration) {
		queue(EVENTS_PATH, identity() + "&duration=" + duration + "&events=" + events);
	}

	public void sendEvents(String events, String key) {
		queue(EVENTS_PATH, identity() + "&key=" + encode(key) + "&events=" + events);
	}

	public void sendEventsAsJson(String json) {
		queue(RECORDING_PATH + identity(), json);
	}

	private void queue(String path, String data) {
		try {
			dbHelper.addRequest(path, data);
		} catch (Exception e) {
			DeviceUtils.debugLog("Analytics queue failed : " + e);
			listener.reinitHandler();
			try {
				dbHelper.addRequest(path, data);
			} catch (Exception ignored) {
			}
		}
		scheduleUpload();
	}

	/**
	 * Sends the queued requests in order, in the background; a request the
	 * server did not accept stays queued, with those after it, for the next upload.
	 */
	public void scheduleUpload() {
		if (!uploadPending.compareAndSet(false, true)) {
			return;
		}
		uploader.execute(new Runnable() {
			@Override
			public void run() {
				uploadPending.set(false);
				upload();
			}
		});
	}

	private void upload() {
		try {
			String[] request;
			while ((request = dbHelper.oldestRequest()) != null) {
				HttpRequestHandler http = new HttpRequestHandler(context);
				http.post(serverURL + request[1], request[2], null);
				if (debugEnabled) {
					DeviceUtils.debugLog("Analytics upload " + request[1] + " : " + http.getResponseCode());
				}
				if (http.getResponseCode() != 200) {
					return;
				}
				dbHelper.removeRequest(request[0]);
			}
		} catch (Exception e) {
			DeviceUtils.debugLog("Analytics upload failed : " + e);
			listener.reinitHandler();
		}
	}
}
