package velverix.activitysdk;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import org.json.JSONObject;

import velverix.analytics.handler.AnalyticsTracker;
import velverix.analytics.handler.EventSender;
import velverix.analytics.handler.EventTracker;
import velverix.constants.Constants.CampaignTypes.CampaignType;
import velverix.context.counthandler.SyncAlarmScheduler;
import velverix.context.storage.CampaignRule;
import velverix.context.storage.CurrentAppData;
import velverix.context.storage.UserDataManager;
import velverix.context.ui.PushNotifier;
import velverix.context.ui.UIEeventsHandler;
import velverix.context.utils.DeviceUtils;
import velverix.context.utils.PreferenceStore;

/**
 * The SDK's entry point: a host app calls {@link #startSdk(Context)} once.
 */
public class Api {

	static final String SERVER_URL = "https://a.pulse-analytics.example";
	static final String SDK_VERSION = "SDK_v2.3.1";

	private static Api instance = null;
	private Context context = null;

	public static Api getInstance() {
		if (instance == null) {
			instance = new Api();
		}
		return instance;
	}

	/**
	 * Starts the SDK: analytics, activity tracking and the device registration
	 * (which then schedules the sync).
	 */
	public void startSdk(Context context) {
		this.context = context.getApplicationContext();
		ContextSdk sdk = new ContextSdk(this.context);
		AnalyticsTracker.getInstance(this.context).init(this.context, SERVER_URL,
				sdk.getAppKey(), sdk.getApiKey(), SDK_VERSION, getDeviceId(this.context),
				getUserId(this.context), getAndroidId(this.context), DeviceUtils.debugEnabled);
		EventTracker.register((Application) this.context);
		new DeviceRegisterTask(this.context, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static synchronized String getDeviceId(Context context) {
		String deviceId = PreferenceStore.getString("deviceUniqueId", context);
		if (deviceId.length() == 0) {
			deviceId = DeviceUtils.generateUniqueId();
			PreferenceStore.putString("deviceUniqueId", deviceId, context);
		}
		return deviceId;
	}

	public static String getUserId(Context context) {
		return PreferenceStore.getString("deviceServerUserId", context);
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isDeviceRegistered(Context context) {
		return PreferenceStore.getBoolean("deviceFirstRegister", context);
	}

	public void onRegisterComplete() {
		new SyncAlarmScheduler(context).startSyncAlarm();
	}

	public void sendVotingEvent(String command, String type, String value) {
		showNextCampaign();
	}

	public void sendServiceCommand(String command, String type, String value) {
		showNextCampaign();
	}

	/**
	 * Shows the first attached campaign whose window holds now, unless a
	 * campaign screen is visible, and marks it shown.
	 */
	private void showNextCampaign() {
		if (UIEeventsHandler.isCmpgVisible) {
			return;
		}
		UserDataManager udm = UserDataManager.getInstance(context);
		ContextData contextData = new ContextSdk(context).getCurrentContext();
		for (CurrentAppData campaign : udm.loadCampaigns()) {
			try {
				CampaignRule rule = new CampaignRule(campaign.getPackageName());
				if (campaign.getFirstInstall() != 1 || campaign.getUsedCount() > 0
						|| !rule.isValid() || rule.evaluate(contextData) != 0) {
					continue;
				}
				String data = campaign.getPackageName();
				JSONObject json = new JSONObject(data);
				String id = json.getString("_id");
				String type = json.getString("t");
				if (type.equalsIgnoreCase("PUSH")) {
					new PushNotifier().showNotificationUrl(context, json.optString("nh"), data, id, 0);
				} else if (type.equalsIgnoreCase("IN-APP")) {
					String layout = json.optString("layout", "Full");
					if (layout.equalsIgnoreCase("Full")) {
						DeviceUtils.startInAppFullView(context, id, data, null, null, null);
					} else {
						DeviceUtils.startInAppView(context, layout, id, data, null, null);
					}
				} else if (type.equalsIgnoreCase("RATING")) {
					DeviceUtils.startRatingView(context, id, data, null, null);
				} else if (type.equalsIgnoreCase("SURVEY")) {
					DeviceUtils.startSurveyView(context, id, data);
				}
				EventSender.sendEventWithContext(CampaignType.CmpTypeViewed.getAnalyticsName(), id, null, context);
				campaign.setUsedCount(campaign.getUsedCount() + 1);
				campaign.setLastUsed(System.currentTimeMillis() / 1000);
				udm.updateRecord(campaign);
				return;
			} catch (Exception ex) {
			}
		}
	}
}
