package velverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.junit.Test;

import velverix.analytics.handler.PackageChangeReceiver;
import velverix.context.storage.CurrentAppData;
import velverix.context.storage.UserDataManager;
import velverix.context.storage.UserDataManager.TableName;

public class FeedbackTest extends SdkTestSupport {

    private CurrentAppData storeFeedback(long start, long end) {
        CurrentAppData campaign = new CurrentAppData();
        campaign.setName(TableName.EAppFeedbackCmpTbl.toString());
        campaign.setPackageName("{\"_id\":\"cmp-fb\",\"t\":\"FEEDBACK\",\"tid\":\"form-9\",\"sd\":" + start + ",\"ed\":" + end + "}");
        campaign.setId(UserDataManager.getInstance(app).insertRecord(campaign));
        return campaign;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void activeCampaignOffersTheForm() throws Exception {
        long now = System.currentTimeMillis();
        storeFeedback(now - 60000, now + 60000);
        PackageChangeReceiver.processCampaign(app);
        assertEquals(1, notifications().size());
        Intent form = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        Uri url = form.getData();
        assertEquals("a.nimbus.example", url.getHost());
        assertEquals("test-app-key", url.getQueryParameter("app_key"));
        assertEquals("test-api-key", url.getQueryParameter("api_key"));
        assertEquals("test-app-id", url.getQueryParameter("app_id"));
        assertEquals("form-9", url.getQueryParameter("tid"));
        assertEquals(deviceId(), url.getQueryParameter("did"));
        assertEquals("cmp-fb", url.getQueryParameter("cid"));
    }

    @Test
    public void pendingCampaignWithdrawsTheOfferAndStartsWhenItsAlarmFires() throws Exception {
        long now = System.currentTimeMillis();
        storeFeedback(now - 60000, now + 60000);
        PackageChangeReceiver.processCampaign(app);
        UserDataManager.getInstance(app).execute("delete from currentappdata");
        CurrentAppData pending = storeFeedback(now + 3600000, now + 7200000);
        PackageChangeReceiver.processCampaign(app);
        assertTrue(notifications().isEmpty());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(now + 3600000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

        // the start time comes: the alarm runs the check again
        pending.setPackageName(pending.getPackageName().replace("\"sd\":" + (now + 3600000), "\"sd\":" + (now - 1000)));
        UserDataManager.getInstance(app).updateRecord(pending);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        waitFor(() -> notifications().size() == 1);
    }

    @Test
    public void noCurrentCampaignWithdrawsTheOffer() throws Exception {
        long now = System.currentTimeMillis();
        CurrentAppData active = storeFeedback(now - 60000, now + 60000);
        PackageChangeReceiver.processCampaign(app);
        UserDataManager.getInstance(app).deleteRecord(active);
        storeFeedback(now - 7200000, now - 3600000);
        PackageChangeReceiver.processCampaign(app);
        assertTrue(notifications().isEmpty());
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void installAndRemovalAreRecorded() throws Exception {
        // Robolectric drops the filter's data scheme when it registers manifest receivers, so the
        // declaration is checked through the package manager and the broadcast handed over directly
        for (Intent broadcast : new Intent[] {
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.movies")),
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.old"))}) {
            assertEquals(PackageChangeReceiver.class.getName(),
                    app.getPackageManager().queryBroadcastReceivers(broadcast, 0).get(0).activityInfo.name);
            new PackageChangeReceiver().onReceive(app, broadcast);
        }
        waitFor(() -> UserDataManager.getInstance(app).queryTable(TableName.EAppInstallTbl, 0, "").size() == 2);
        List<CurrentAppData> records = UserDataManager.getInstance(app).queryTable(TableName.EAppInstallTbl, 0, "");
        assertEquals("install", records.get(0).getName());
        assertEquals("com.example.movies", records.get(0).getPackageName());
        assertEquals("remove", records.get(1).getName());
        assertEquals("com.example.old", records.get(1).getPackageName());
    }
}
