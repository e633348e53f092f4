package velverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;

import velverix.activitysdk.Api;
import velverix.analytics.handler.PayloadBuilder;
import velverix.context.storage.CurrentAppData;
import velverix.context.storage.UserDataManager;
import velverix.stub.PulseServer;

public class RegistrationTest extends SdkTestSupport {

    @Test
    public void startRegistersTheDeviceAndSchedulesTheSync() throws Exception {
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 3600000); // the device has been up an hour
        startSdkAndRegister();

        PulseServer.Request init = received("/i/V1/initialize").get(0);
        assertEquals(deviceId(), init.params.get("device_id"));
        assertEquals("test-app-key", init.params.get("app_key"));
        assertEquals("test-app-id", init.params.get("app_id"));
        assertEquals("test-api-key", init.params.get("api_key"));
        assertEquals("SDK_v2.3.1", init.params.get("sdk_version"));
        JSONObject metrics = new JSONObject(init.params.get("metrics"));
        assertEquals(deviceId(), metrics.getString("device_id"));
        assertTrue(metrics.getJSONObject("device").has("os_version"));

        assertTrue(Api.isDeviceRegistered(app));
        assertTrue(Api.getUserId(app).startsWith("user-"));
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().triggerAtTime
                > SystemClock.elapsedRealtime());
        waitFor(() -> received("/i/V1/sync").size() == 1);
        assertEquals(deviceId(), received("/i/V1/sync").get(0).params.get("device_id"));
    }

    @Test
    public void offlineStartCachesOneInitCallThatTheAlarmReplays() throws Exception {
        PulseServer.stop();
        Api.getInstance().startSdk(app);
        Api.getInstance().startSdk(app);
        ThreadPoolExecutor registering = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> registering.getActiveCount() == 0 && registering.getQueue().isEmpty());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Api.isDeviceRegistered(app));
        assertEquals("", Api.getUserId(app));
        List<CurrentAppData> cached = UserDataManager.getInstance(app)
                .queryTable(UserDataManager.TableName.ECachedApiCallsTbl, 0, "");
        assertEquals(1, cached.size());
        assertEquals(2, cached.get(0).getLastUsed());
        assertEquals("1", cached.get(0).getExtra());
        assertTrue(cached.get(0).getPackageName().contains("&device_id=" + deviceId()));

        // the server comes back and the sync alarm replays the call: the device is registered
        PulseServer.start();
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        waitFor(() -> Api.getUserId(app).startsWith("user-"));
        assertTrue(Api.isDeviceRegistered(app));
        assertEquals(1, received("/i/V1/initialize").size());
        assertTrue(UserDataManager.getInstance(app).queryTable(UserDataManager.TableName.ECachedApiCallsTbl, 0, "").isEmpty());
    }

    @Test
    public void contextStringCarriesIdentityNetworkAndLocation() throws Exception {
        JSONObject plain = new JSONObject(PayloadBuilder.buildContextString(app, false));
        assertEquals(deviceId(), plain.getString("device_id"));
        assertEquals("test-app-key", plain.getString("app_key"));
        assertEquals(app.getPackageName(), plain.getString("package"));
        assertTrue(plain.has("network_type"));
        assertEquals(0, plain.getJSONObject("location").length());
        assertFalse(plain.has("device"));

        JSONObject device = new JSONObject(PayloadBuilder.buildContextString(app, true)).getJSONObject("device");
        for (String key : new String[] {"os_version", "cpu_abi", "storage_total_kb", "memory_total_kb", "network_type", "hotspot"}) {
            assertTrue(key, device.has(key));
        }
        assertEquals(PayloadBuilder.buildDeviceInfo(app).toString(), device.toString());
    }
}
