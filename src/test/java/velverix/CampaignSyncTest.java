package velverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.counthandler.SyncAlarmScheduler;
import velverix.context.counthandler.SyncResponseHandler;
import velverix.context.storage.CampaignRule;
import velverix.context.storage.CurrentAppData;
import velverix.context.storage.UserDataManager;
import velverix.context.storage.UserDataManager.TableName;
import velverix.context.utils.PreferenceStore;
import velverix.ruleengine.sync.RuleSyncTask;
import velverix.stub.PulseServer;

public class CampaignSyncTest extends SdkTestSupport {

    private List<CurrentAppData> table(TableName name) {
        return UserDataManager.getInstance(app).queryTable(name, 0, "");
    }

    private CurrentAppData record(TableName name, String data) {
        CurrentAppData record = new CurrentAppData();
        record.setName(name.toString());
        record.setPackageName(data);
        return record;
    }

    @Test
    public void syncStoresProfileAndCampaignsAndShowsTheFirst() throws Exception {
        UserDataManager.getInstance(app).insertRecord(record(TableName.EAppInAppCmpTbl, "{\"_id\":\"cmp-deleted\",\"t\":\"IN-APP\"}"));
        startSdkAndRegister();
        waitFor(() -> Collections.frequency(eventKeys(), "Campaign_Received") == 6 && eventKeys().contains("Campaign_Viewed"));

        // profile
        assertTrue(table(TableName.EUserProfileTbl).get(0).getPackageName().contains(deviceId()));
        assertEquals("female", table(TableName.EGenderFrequentTbl).get(0).getPackageName());
        assertEquals("[\"MovieBuff\",\"Traveller\"]", table(TableName.EInterestFrequentTbl).get(0).getPackageName());
        assertEquals(1, table(TableName.ELocationFrequentTbl).size());
        assertEquals(1, table(TableName.EWifiFrequentTbl).size());
        assertTrue(table(TableName.EGeoFrequentTbl).get(0).getPackageName().contains("Bengaluru"));
        assertTrue(PreferenceStore.getBoolean("videoSessionRecordState", app));
        assertEquals("low", PreferenceStore.getString("videoSessionRecordQuality", app));
        assertEquals("partner", PreferenceStore.getString("profileAttributionInfo", app));
        assertEquals(30 * 60 * 1000L, PreferenceStore.getLong("pushGlobalDiffTime", app));
        assertEquals(5000L, PreferenceStore.getLong("delaySessionInterval", app));
        assertEquals("utm_source=partner&utm_medium=cpi&utm_campaign=launch", ContextSdk.getReferrer(app));

        // campaigns: the deleted one removed, the expired one not attached
        assertEquals(1, table(TableName.EAppPushCmpTbl).size());
        assertEquals(1, table(TableName.EAppInAppCmpTbl).size());
        assertTrue(table(TableName.EAppInAppCmpTbl).get(0).getPackageName().contains("cmp-inapp"));
        assertEquals(1, table(TableName.EAppRatingCmpTbl).size());
        assertEquals(1, table(TableName.EAppSurveyCmpTbl).size());
        assertEquals(1, table(TableName.EAppAtRiskCmpTbl).size());
        assertEquals(1, table(TableName.EAppFunnelCmpTbl).size());
        assertEquals(1764950000L, PreferenceStore.getLong("lastCampaignPullTime", app));
        assertFalse(UserDataManager.getInstance(app).loadCampaigns().toString().contains("cmp-expired"));
        for (PulseServer.Request r : received("/i")) {
            assertFalse(r.body.contains("cmp-expired"));
        }

        // the first attached campaign (the push) is shown once
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Hello there", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(1, table(TableName.EAppPushCmpTbl).get(0).getUsedCount());
        assertEquals(1, Collections.frequency(eventKeys(), "Campaign_Viewed"));

        // the alarm: a cached call is sent and removed, the pull time is sent, nothing is stored twice
        settle();
        PreferenceStore.putLong("appLastDataDownloadTime", 0, app);
        CurrentAppData cached = record(TableName.ECachedApiCallsTbl, "campids=%5B%22cmp-rating%22%5D&type=1000&response=5");
        cached.setLastUsed(1);
        cached.setExtra("2");
        UserDataManager.getInstance(app).insertRecord(cached);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        waitFor(() -> received("/i/V1/sync").size() == 2 && table(TableName.ECachedApiCallsTbl).isEmpty());
        settle();
        assertTrue(PreferenceStore.getLong("appLastTickedTime", app) > 0);
        assertEquals("1764950000", received("/i/V1/sync").get(1).params.get("lastCampaignPullTime"));
        assertEquals("5", received("/i/V1/campaignresponse").get(0).params.get("response"));
        assertEquals(1, table(TableName.EAppPushCmpTbl).size());
        assertEquals(8, Collections.frequency(eventKeys(), "Campaign_Received")); // at-risk and funnel are received anew
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // the device diff goes out only when the device info changed
        assertEquals(0, received("/i/V1/devicemeta").size());
        JSONObject saved = new JSONObject(PreferenceStore.getString("lastDeviceMetaDataSaved", app));
        saved.put("os_version", "4.4");
        PreferenceStore.putString("lastDeviceMetaDataSaved", saved.toString(), app);
        DataSyncReceiver.doCombinePutRequest(app);
        waitFor(() -> received("/i/V1/devicemeta").size() == 1);
        assertEquals("{\"os_version\":\"15\"}", received("/i/V1/devicemeta").get(0).params.get("meta"));
        DataSyncReceiver.doCombinePutRequest(app);
        settle();
        assertEquals(1, received("/i/V1/devicemeta").size());

        new SyncAlarmScheduler(app).cancelSyncAlarm();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void ruleSyncBeforeRegistrationLeavesLaterSyncsFree() throws Exception {
        new RuleSyncTask(null, app).execute().get(); // not registered yet: nothing is fetched
        startSdkAndRegister();
        waitFor(() -> received("/i/V1/sync").size() == 1);
        new RuleSyncTask(null, app).execute().get();
        waitFor(() -> received("/i/V1/sync").size() == 2);
    }

    @Test
    public void campaignRuleComparesTheWindowWithNow() {
        ContextData now = new ContextData();
        now.setDate(5000);
        assertEquals(0, new CampaignRule("{\"_id\":\"a\",\"t\":\"PUSH\",\"sd\":1000,\"ed\":9000}").evaluate(now));
        assertEquals(-2, new CampaignRule("{\"_id\":\"a\",\"t\":\"PUSH\",\"sd\":6000,\"ed\":9000}").evaluate(now));
        assertEquals(-1, new CampaignRule("{\"_id\":\"a\",\"t\":\"PUSH\",\"sd\":1000,\"ed\":4000}").evaluate(now));
        assertTrue(!new CampaignRule("{\"_id\":\"a\"}").isValid());
        assertTrue(!new CampaignRule("not json").isValid());
    }

    @Test
    public void attributionIsResolvedOnce() throws Exception {
        for (String ref : new String[] {"first-ref", "second-ref"}) {
            SyncResponseHandler handler = new SyncResponseHandler(app);
            JSONArray profile = new JSONArray().put(new JSONObject().put("attribution", new JSONObject().put("appsflyer", ref)));
            handler.processSyncResponse(profile.toString());
            handler.resolveAttribution();
        }
        assertEquals("first-ref", ContextSdk.getReferrer(app));
        assertTrue(PreferenceStore.getBoolean("AttrState_appsflyer", app));
    }
}
