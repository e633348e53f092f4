package velverix.activitysdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import velverix.context.utils.DeviceUtils;
import velverix.context.utils.PreferenceStore;

/**
 * The host app's identity (from its manifest meta-data), its custom variables
 * and the current context the campaign rules are evaluated against.
 */
public class ContextSdk {

	private static final String VARIABLES_NAME = "velverix_sdk_variables";

	private Context context = null;

	public ContextSdk(Context context) {
		this.context = context;
	}

	private static String getMetaData(Context context, String key) {
		try {
			Bundle bundle = DeviceUtils.getCachedApplicationInfo(context).metaData;
			String value = bundle.getString(key);
			if (value != null) {
				return value;
			}
		} catch (Exception e) {
		}
		return "";
	}

	public String getAppId() {
		return getMetaData(context, "com.velverix.analytics.appid");
	}

	public String getAppKey() {
		return getMetaData(context, "com.velverix.analytics.appkey");
	}

	public String getApiKey() {
		return getMetaData(context, "com.velverix.analytics.apikey");
	}

	public String getDeviceId() {
		return Api.getDeviceId(context);
	}

	public static String getChildId(Context context) {
		return getMetaData(context, "com.velverix.analytics.childappid");
	}

	private static SharedPreferences variables(Context context) {
		return context.getSharedPreferences(VARIABLES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Sets a custom variable that campaigns can show as {@code <<name>>}.
	 */
	public static void setCustomVariable(String name, String value, Context context) {
		variables(context).edit().putString(name, value).commit();
	}

	public static Object getCustomVariable(String name, Context context) {
		return variables(context).getAll().get(name);
	}

	public static String getReferrer(Context context) {
		return PreferenceStore.getString("installReferrer", context);
	}

	public ContextData getCurrentContext() {
		ContextData contextData = new ContextData();
		contextData.setDate(System.currentTimeMillis());
		contextData.setVariablesData(variables(context).getAll());
		return contextData;
	}
}
