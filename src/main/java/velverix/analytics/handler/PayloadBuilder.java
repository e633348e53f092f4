package velverix.analytics.handler;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.utils.DeviceUtils;

/**
 * Builds the device and context JSON that registration, events and the sync send.
 */
public class PayloadBuilder {

    public static JSONObject buildDeviceInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            info.put("os_version", DeviceUtils.getOsVersion());
            info.put("cpu_abi", DeviceUtils.getCpuAbi());
            info.put("storage_available_kb", DeviceUtils.getStorageAvailableKb(true));
            info.put("storage_total_kb", DeviceUtils.getStorageTotalKb(true));
            info.put("memory_available_kb", DeviceUtils.getMemoryKb(0, context));
            info.put("memory_total_kb", DeviceUtils.getMemoryKb(1, context));
            info.put("network_type", DeviceUtils.getNetworkType(context).getNetworkName());
            info.put("network_connected", DeviceUtils.isNetworkConnected(context));
            info.put("hotspot", DeviceUtils.isWifiHotspotEnabled(context));
        } catch (JSONException e) {
        }
        return info;
    }

    public static String buildContextString(Context context, boolean withDeviceInfo) {
        JSONObject json = new JSONObject();
        try {
            ContextSdk sdk = new ContextSdk(context);
            json.put("device_id", sdk.getDeviceId());
            json.put("android_id", Api.getAndroidId(context));
            json.put("app_id", sdk.getAppId());
            json.put("app_key", sdk.getAppKey());
            json.put("package", context.getPackageName());
            try {
                json.put("app_version", context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (Exception e) {
            }
            json.put("network_type", DeviceUtils.getNetworkType(context).getNetworkName());
            json.put("network_connected", DeviceUtils.isNetworkConnected(context));
            JSONObject location = LocationHelper.buildLocationJson(context);
            if (location.length() == 0) {
                LocationHelper.requestLocation(context);
            }
            json.put("location", location);
            if (withDeviceInfo) {
                json.put("device", buildDeviceInfo(context));
            }
        } catch (JSONException e) {
        }
        return json.toString();
    }

    public static String buildEncodedContext(Context context) {
        return DeviceUtils.urlEncode(buildContextString(context, true));
    }
}
