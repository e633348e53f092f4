/*
 * Records package install and removal broadcasts as rows in a local store, and separately chooses
 * a feedback campaign from stored campaign rows. onReceive turns ACTION_PACKAGE_ADDED and
 * ACTION_PACKAGE_REMOVED into "install" and "remove" records that carry a timestamp in seconds.
 * processCampaign reads the campaign table, where each row holds a JSON object in its package-name
 * field, and sorts the rows by "sd". It then takes the first active campaign, or else the first
 * upcoming one. An active campaign opens a feedback URL built from manifest metadata, app version
 * and ids. An upcoming one gets an RTC wakeup alarm at its start time, and when neither exists any
 * shown feedback is dismissed.
 */
package velverix.analytics.handler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.counthandler.DataBackupReceiver;
import velverix.context.storage.CurrentAppData;
import velverix.context.storage.UserDataManager;
import velverix.context.utils.DeviceUtils;
import velverix.context.utils.FeedbackLauncher;

public class PackageChangeReceiver extends BroadcastReceiver {
    /**
     * Overwritten on every onReceive; processCampaign takes its own context parameter instead.
     */
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // Stays empty when the intent has no data URI, so such a record is stored with an empty
        // package name.
        String packageName = "";
        try {
            try {
                // Package broadcasts carry a "package:" URI, whose scheme-specific part is the
                // package name: "package:com.example.app" gives "com.example.app".
                packageName = intent.getData()
                        .getEncodedSchemeSpecificPart();
            } catch (Exception ex) {
            }

            DeviceUtils.debugLog("Nimbus got I/U event : " + packageName + " , " + intent.getAction());

            // A null action throws here and is caught by the outer handler, so nothing is
            // recorded; actions other than added and removed are ignored.
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                try {
                    if (intent != null) {
                        UserDataManager userDataManager = UserDataManager.getInstance(this.context);
                        CurrentAppData record = new CurrentAppData();
                        record.setPackageName(packageName);
                        record.setName("install");
                        // Stored in seconds: 1,700,000,000,123 ms becomes 1,700,000,000.
                        record.setTimestampEpoch(System.currentTimeMillis() / 1000);
                        userDataManager.insertRecord(record);
                    }
                } catch (Exception ex) {
                }
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                if (intent != null) {
                    try {
                        UserDataManager userDataManager = UserDataManager.getInstance(this.context);
                        CurrentAppData record = new CurrentAppData();
                        record.setPackageName(packageName);
                        // Same record shape as an install, differing only in the "remove" name.
                        record.setName("remove");
                        record.setTimestampEpoch(System.currentTimeMillis() / 1000);
                        userDataManager.insertRecord(record);
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Picks one campaign and acts on it, at most once per call; when the table cannot be read or
     * is empty, nothing is launched, scheduled or dismissed.
     */
    public static void processCampaign(final Context context) {
        try {

            JSONObject feedbackObject = null;

            boolean hasActiveCampaign = false;

            boolean hasPendingCampaign = false;

            long currentTime = System.currentTimeMillis();

            // Cleared when the query throws or returns no rows; every later step runs only while
            // it is still true.
            boolean hasCampaign = true;

            List<CurrentAppData> list = null;

            try {
                UserDataManager udm = UserDataManager.getInstance(context);
                list = udm.queryTable(
                        UserDataManager.TableName.EAppFeedbackCmpTbl, 0, "");
            } catch (Exception e) {
                hasCampaign = false;
            }

            if (list == null || list.size() == 0) {
                hasCampaign = false;
            }

            if (hasCampaign){

            try {
                // Sort campaigns by "sd" ascending

                Collections.sort(list,new Comparator<CurrentAppData>() {

                    @Override
                    public int compare(CurrentAppData lhs, CurrentAppData rhs) {
                        // Both JSON objects are parsed before either "sd" is read, so a row that
                        // fails to parse makes the pair compare equal. A value that cannot be read
                        // stays at 0 and sorts first.
                        try {

                            long lPT = 0;
                            long rPT = 0;
                            try {
                                JSONObject lJO = new JSONObject(
                                        lhs.getPackageName());
                                JSONObject rJO = new JSONObject(
                                        rhs.getPackageName());

                                lPT = lJO.getLong("sd");
                                rPT = rJO.getLong("sd");
                            } catch (Exception ex) {
                            }

                            if (lPT > rPT) {
                                return 1;
                            } else if (lPT < rPT) {
                                return -1;
                            } else {
                                return 0;
                            }

                        } catch (Exception e) {
                        }

                        return 0;
                    }
                });
            } catch (Exception e) {
            }

            try {
                // Because the list is sorted by "sd", the first match in this pass is the
                // earliest-starting active campaign; a row with bad JSON or missing dates is
                // skipped.
                for (CurrentAppData cmpAppData : list) {

                    try {
                        JSONObject currentObj = new JSONObject(
                                cmpAppData.getPackageName());

                        String tid = currentObj.optString("tid");

                        // A "tid" of "xxxxx", in any letter case, is chosen at once without
                        // reading its dates, which ends the search.
                        if (tid.equalsIgnoreCase("xxxxx")) {

                            hasActiveCampaign = true;
                            feedbackObject = currentObj;
                            break;
                        }

                        long sd = currentObj.getLong("sd");
                        long ed = currentObj.getLong("ed");

                        // Active means sd <= now <= ed, with both ends inclusive: with sd 1000 and
                        // ed 5000, now 3000 and now 5000 are active, while now 6000 is not.
                        if (currentTime <= ed) {
                            if (currentTime >= sd) {
                                hasActiveCampaign = true;
                                feedbackObject = currentObj;
                                break;
                            }
                        }

                    } catch (Exception ex) {
                    }
                }
            } catch (Exception e) {

            }


            try {
                // Runs only when no active campaign was found. It takes the earliest row starting
                // at or after now whose "ed" is not before its "sd".
                if (!hasActiveCampaign) {

                    for (CurrentAppData cmpAppData : list) {

                        try {

                            JSONObject currentObj = new JSONObject(
                                    cmpAppData.getPackageName());

                            long sd = currentObj.getLong("sd");

                            long ed = currentObj.getLong("ed");
                            if (sd >= currentTime) {

                                if (ed >= sd) {
                                    hasPendingCampaign = true;
                                    feedbackObject = currentObj;
                                    break;
                                }
                            }

                        } catch (Exception ex) {

                        }
                    }
                }
            } catch (Exception e) {

            }

            try {

                if (hasActiveCampaign && feedbackObject != null) {

                    String appid = "";
                    String apikey = "";
                    String appkey = "";


                    try {
                        // Values come from the manifest's application meta-data. A missing bundle
                        // leaves the strings empty, while a missing key gives null, which string
                        // concatenation writes as "null".
                        Bundle bundle = DeviceUtils.getCachedApplicationInfo(context).metaData;
                        appkey = bundle.getString("com.velverix.analytics.appkey");
                        apikey = bundle.getString("com.velverix.analytics.apikey");
                        appid = bundle.getString("com.velverix.analytics.appid");

                    } catch (Exception e) {
                    }
                    String versionName = "";
                    int versionCode = 0;

                    try {
                        // The host app's own versionName and versionCode, sent with the campaign
                        // so the form knows the app version.
                        versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

                        versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    } catch (Exception e) {
                    }

                    String tid = "";
                    try {
                        tid = feedbackObject.getString("tid");
                    } catch (JSONException e) {
                    }

                    String cid = "";
                    try {
                        // The campaign's "_id" is sent as the cid parameter; it stays empty when
                        // the key is absent.
                        cid = feedbackObject.getString("_id");
                    } catch (JSONException e) {
                    }

                    String did = Api.getDeviceId(context);

                    String urlStr = "https://a.nimbus.example/feedbackform?" + "&app_id="
                            + appid + "&api_key=" + apikey + "&app_key=" + appkey + "&tid=" + tid + "&did=" + did + "&cid=" + cid + "&v_code=" + versionCode + "&v_name=" + versionName + "&childAppId=" + ContextSdk.getChildId(context);

                    String sdk_version = "SDK_v2.3.1";
                    String sdk_code = "231";
                    urlStr += "&sdk_version=" + sdk_version;

                    urlStr += "&sdk_i_version=" + sdk_code;
                    // A fresh id on each launch, so repeated calls produce different URLs for the
                    // same campaign.
                    urlStr += "&message_id=" + DeviceUtils.generateUniqueId();

                    DeviceUtils.debugLog("Setup FeedBack url for tid : " + tid);

                    FeedbackLauncher.launchFeedback(context, urlStr);
                } else if (hasPendingCampaign && feedbackObject != null) {

                    // Any feedback already shown is closed before the next campaign is scheduled.
                    FeedbackLauncher.dismissFeedback();

                    Intent i = new Intent(context, DataBackupReceiver.class);

                    // The receiver is targeted explicitly by class, and the action it sees is
                    // ACTION_BOOT_COMPLETED.
                    i.setAction(Intent.ACTION_BOOT_COMPLETED);

                    long sd = feedbackObject.getLong("sd");

                    // Request code 0 and flags 0 give back the same PendingIntent for this intent
                    // on each call, so setting the alarm replaces the previously scheduled one
                    // instead of adding another.
                    PendingIntent p = PendingIntent.getBroadcast(context, 0, i, 0);
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    // "sd" is wall-clock time in millis
                    am.set(AlarmManager.RTC_WAKEUP, sd, p);

                } else {
                    // No active and no upcoming campaign: any feedback on screen is closed.
                    FeedbackLauncher.dismissFeedback();
                }

            } catch (Exception ex) {
            }
            }
        } catch (Exception ex) {
        }
    }

}
