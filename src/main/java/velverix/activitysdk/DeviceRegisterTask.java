package velverix.activitysdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import velverix.analytics.handler.PayloadBuilder;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.storage.CurrentAppData;
import velverix.context.storage.UserDataManager;
import velverix.context.utils.DeviceUtils;
import velverix.context.utils.PreferenceStore;
import velverix.http.HttpRequestHandler;
import velverix.constants.Constants.ApiTypes.ApiType;
import velverix.constants.Constants.UrlTypes.UrlType;

public class DeviceRegisterTask extends AsyncTask<Void, Void, Void> {
  private StringBuilder payload = new StringBuilder();
  private boolean registered = false;
  private boolean syncAfterRegister = true;
  private Context context = null;
  private Api api = null;
  private String oldDeviceId = null;
  
  public DeviceRegisterTask(Context context, Api api){
    syncAfterRegister = true;
    this.context = context;
    this.api = api;
  }
  
  public DeviceRegisterTask(boolean syncAfterRegister, Context context){
    this.syncAfterRegister = syncAfterRegister;
    this.context = context;
  }
  
  public DeviceRegisterTask(boolean syncAfterRegister, Context context, String oldDeviceId){
    this.syncAfterRegister = syncAfterRegister;
    this.context = context;
    this.oldDeviceId = oldDeviceId;
  }
  
  @Override
  protected Void doInBackground(Void... params) {
      try {
          String deviceId = Api.getDeviceId(context);
          DeviceUtils.debugLog("Pulse register device id : "+deviceId);
          if (deviceId != null && deviceId.length() > 0)
          {
              DeviceUtils.debugLog("Pulse send register init");
              sendInitialize();
          } else
          {
              // Device id not available yet, retry in a second
              Timer timer = new Timer();
              timer.schedule(new TimerTask() {

                  @Override
                  public void run() {
                    DeviceUtils.debugLog("Pulse send register call");
                    DeviceRegisterTask registerDevice = new DeviceRegisterTask(syncAfterRegister, context, oldDeviceId);
                    registerDevice.api = api;
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                          registerDevice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                      else
                          registerDevice.execute();
                  }
              }, 1000);
          }
      } catch (Exception e) {}
      return null;
  }

  private void sendInitialize()
  {
      String appKey = "";
      String apiKey = "";
      String appId = "";
      try {
          Bundle bundle = DeviceUtils.getCachedApplicationInfo(context).metaData;
          appKey = bundle.getString("com.velverix.analytics.appkey");
          apiKey = bundle.getString("com.velverix.analytics.apikey");
          appId = bundle.getString("com.velverix.analytics.appid");
      } catch (Exception e) {}
      
      long installTime = -1;
      long updateTime = -1;
      try {
          PackageManager packageManager = context.getPackageManager();
          String packageName = context.getPackageName();
          PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
          if (packageInfo != null) {
              installTime = packageInfo.firstInstallTime;
              updateTime = packageInfo.lastUpdateTime;
          }
      } catch (Exception e) {}
      try {
          payload.append("app_key=" + appKey);
          payload.append("&app_id=" + appId);
          payload.append("&api_key=" + apiKey);
          payload.append("&device_id=" + Api.getDeviceId(context));
          payload.append("&appuserid=" + Api.getUserId(context));
          payload.append("&android_id=" + Api.getAndroidId(context));
          payload.append("&childAppId=" + ContextSdk.getChildId(context));
          
          if(oldDeviceId != null && oldDeviceId.length() > 0){
            payload.append("&old_device_id=" + oldDeviceId);
          }
          
          long epoch = System.currentTimeMillis() / 1000;
          payload.append("&timestamp=" + epoch);
          payload.append("&sdk_version=" + Api.SDK_VERSION);
          payload.append("&sdk_i_version=" + "231");
          payload.append("&inittime=" + installTime);
          payload.append("&updatetime=" + updateTime);
          payload.append("&metrics=" + PayloadBuilder.buildEncodedContext(context));
          StringBuilder sb = new StringBuilder();
          sb.append("https://a.pulse-analytics.example/");
          sb.append("i/" + "V1" + "/initialize?");
          HttpRequestHandler http = new HttpRequestHandler(context);
          String result = http.get(sb.toString(), payload.toString(), null);
          if (http.getResponseCode() == 200 && result != null && result.length() > 2) {
              try {
                  JSONObject json = new JSONObject(result);
                  String res = json.getString("result").trim();
                  if (res != null && res.length() > 0 && res.equalsIgnoreCase("Success")) {
                      registered = true;
                      PreferenceStore.putBoolean("deviceFirstRegister", true, context);
                  }
                  try {
                      String userId = json.optString("user_id", "");
                      if (userId != null && userId.length() > 0)
                      {
                          PreferenceStore.putString("deviceServerUserId", userId, context);
                      }
                  } catch (Exception ex1) {}
              } catch (Exception ex) {}
          }
      } catch (Exception e) {
      }
  }

  @Override
  protected void onPostExecute(Void inputParams) {
      DeviceUtils.debugLog("Pulse register end : "+registered+" , "+syncAfterRegister);
      if (!registered && payload.length() > 0) {
          try {
              cacheInitCall(payload.toString());
          } catch (Exception ex) {}
      }
      try {
          String deviceInfo = PayloadBuilder.buildDeviceInfo(context).toString();
          PreferenceStore.putString("lastDeviceMetaDataSaved", deviceInfo, context);
          if (syncAfterRegister) {
              api.onRegisterComplete();
              DataSyncReceiver.doCombineGetRequest(context);
              DataSyncReceiver.doCombinePutRequest(context);
          }
      } catch (Exception ex) {}
  }
  
  private void cacheInitCall(String params)
  {
      try
      {
          UserDataManager dbManager = UserDataManager.getInstance(context);
          List<CurrentAppData> currAppDataList = dbManager.queryRecords("name = ? AND lastused = ? ",
                  new String[]{UserDataManager.TableName.ECachedApiCallsTbl.toString(), ApiType.FRST_INITIALIZE_API.getCode()+""}, null);

          if(currAppDataList != null && currAppDataList.size() > 0)
          {
              return;
          }
          CurrentAppData appData = new CurrentAppData();
          appData.setTimestampEpoch(System.currentTimeMillis()/1000);

          appData.setName(UserDataManager.TableName.ECachedApiCallsTbl.toString());
          appData.setExtra(UrlType.GET_UrlType.getCode() + "");
          appData.setLastUsed(ApiType.FRST_INITIALIZE_API.getCode());
          appData.setPackageName(params);

          dbManager.insertRecord(appData);
      }catch(Exception e){}
  }
}
