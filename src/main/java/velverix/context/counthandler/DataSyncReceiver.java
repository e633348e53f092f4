package velverix.context.counthandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.analytics.handler.PayloadBuilder;
import velverix.constants.Constants.ApiTypes.ApiType;
import velverix.constants.Constants.UrlTypes.UrlType;
import velverix.context.storage.CurrentAppData;
import velverix.context.storage.UserDataManager;
import velverix.context.storage.UserDataManager.TableName;
import velverix.context.utils.DeviceUtils;
import velverix.context.utils.PreferenceStore;
import velverix.http.HttpRequestHandler;
import velverix.ruleengine.sync.BulkResponseTask;
import velverix.ruleengine.sync.RuleSyncTask;

/**
 * Receiver of the sync alarm: sends the cached API calls and fetches the
 * profile and campaigns when a download is due. The requests run one at a
 * time on a background thread.
 */
public class DataSyncReceiver extends BroadcastReceiver {

	static final String INIT_URL = "https://a.pulse-analytics.example/i/V1/initialize?";
	static final String SYNC_URL = "https://a.pulse-analytics.example/i/V1/sync?";
	static final String DEVICE_META_URL = "https://a.pulse-analytics.example/i/V1/devicemeta";

	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	@Override
	public void onReceive(Context context, Intent intent) {
		final Context appContext = context.getApplicationContext();
		PreferenceStore.putLong("appLastTickedTime", System.currentTimeMillis(), appContext);
		worker.execute(new Runnable() {
			@Override
			public void run() {
				sendCachedCalls(appContext);
				SyncResponseHandler handler = new SyncResponseHandler(appContext);
				if (handler.isDownloadDue()) {
					handler.requestCombinedData();
				}
			}
		});
	}

	private static void sendCachedCalls(Context context) {
		try {
			UserDataManager udm = UserDataManager.getInstance(context);
			List<CurrentAppData> calls = udm.queryTable(TableName.ECachedApiCallsTbl, 0, "");
			for (CurrentAppData call : calls) {
				String url = null;
				if (call.getLastUsed() == ApiType.FRST_INITIALIZE_API.getCode()) {
					url = INIT_URL;
				} else if (call.getLastUsed() == ApiType.CMP_REPORTAPI.getCode()) {
					url = BulkResponseTask.REPORT_URL;
				}
				if (url == null) {
					continue;
				}
				HttpRequestHandler http = new HttpRequestHandler(context);
				String result;
				if (call.getExtra().equals(UrlType.POST_UrlType.getCode() + "")) {
					result = http.post(url, call.getPackageName(), null);
				} else {
					result = http.get(url, call.getPackageName(), null);
				}
				if (http.getResponseCode() == 200) {
					udm.deleteRecord(call);
					if (url == INIT_URL) {
						storeRegistration(result, context);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/** Keeps a replayed initialize call's answer as DeviceRegisterTask keeps a live one. */
	private static void storeRegistration(String result, Context context) {
		try {
			JSONObject json = new JSONObject(result);
			if (json.getString("result").trim().equalsIgnoreCase("Success")) {
				PreferenceStore.putBoolean("deviceFirstRegister", true, context);
				if (json.optString("user_id", "").length() > 0) {
					PreferenceStore.putString("deviceServerUserId", json.optString("user_id", ""), context);
				}
			}
		} catch (Exception e) {
		}
	}

	public static void doCombineGetRequest(Context context) {
		doCombineGetRequest(context, "", "", "");
	}

	/**
	 * Fetches this device's profile and campaigns and hands them on to
	 * SyncResponseHandler and RuleSyncTask.
	 */
	public static void doCombineGetRequest(Context context, final String ruleId,
			final String ruleAction, final String forced) {
		final Context appContext = context.getApplicationContext();
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String params = "device_id=" + DeviceUtils.urlEncode(Api.getDeviceId(appContext))
							+ "&lastCampaignPullTime=" + PreferenceStore.getLong("lastCampaignPullTime", appContext)
							+ "&ruleId=" + DeviceUtils.urlEncode(ruleId)
							+ "&ruleAction=" + DeviceUtils.urlEncode(ruleAction)
							+ "&forced=" + DeviceUtils.urlEncode(forced);
					HttpRequestHandler http = new HttpRequestHandler(appContext);
					String result = http.get(SYNC_URL, params, null);
					if (http.getResponseCode() != 200) {
						return;
					}
					JSONObject json = new JSONObject(result);
					SyncResponseHandler handler = new SyncResponseHandler(appContext);
					handler.processSyncResponse(json.optString("profile"));
					handler.resolveAttribution();
					RuleSyncTask rules = new RuleSyncTask(null, appContext);
					rules.processCampaigns(json.optString("campaigns"));
					rules.processAtRiskCampaigns(json.optString("atrisk"));
					rules.processFunnelCampaigns(json.optString("funnel"));
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Sends what changed in the device info since it was last saved.
	 */
	public static void doCombinePutRequest(Context context) {
		final Context appContext = context.getApplicationContext();
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String saved = PreferenceStore.getString("lastDeviceMetaDataSaved", appContext);
					JSONObject current = PayloadBuilder.buildDeviceInfo(appContext);
					JSONObject diff = DeviceUtils.diffJson(
							saved.length() > 0 ? new JSONObject(saved) : null, current);
					if (diff.length() == 0) {
						return;
					}
					HttpRequestHandler http = new HttpRequestHandler(appContext);
					http.post(DEVICE_META_URL, "meta=" + DeviceUtils.urlEncode(diff.toString()), null);
					if (http.getResponseCode() == 200) {
						PreferenceStore.putString("lastDeviceMetaDataSaved", current.toString(), appContext);
					}
				} catch (Exception e) {
				}
			}
		});
	}
}
