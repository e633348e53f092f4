package velverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import velverix.analytics.handler.AnalyticsTracker;
import velverix.analytics.handler.EventSender;
import velverix.stub.PulseServer;

public class AnalyticsTest extends SdkTestSupport {

    private JSONObject event(String key) throws Exception {
        for (PulseServer.Request r : received("/i")) {
            if (r.params.containsKey("events")) {
                JSONObject e = new JSONArray(r.params.get("events")).getJSONObject(0);
                if (e.getString("key").equals(key)) {
                    return e;
                }
            }
        }
        return null;
    }

    @Test
    public void sessionWithAnEventReachesTheServer() throws Exception {
        startSdkAndRegister();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Map<String, Object> params = new HashMap<>();
        params.put("item", "book");
        AnalyticsTracker.getInstance(app).recordEvent("Purchase", params, 1, 0);
        activity.pause().stop();
        waitFor(() -> event("App_Background") != null
                && received("/i").stream().anyMatch(r -> "1".equals(r.params.get("end_session"))));

        List<PulseServer.Request> requests = received("/i");
        PulseServer.Request begin = requests.stream().filter(r -> r.params.containsKey("session_duration")).findFirst().get();
        String sid = begin.params.get("sid");
        assertEquals("1", begin.params.get("session_duration"));
        assertEquals("test-app-key", begin.params.get("app_key"));
        assertEquals("SDK_v2.3.1", begin.params.get("sdk_version"));
        assertTrue(begin.params.containsKey("timestamp"));
        assertEquals(deviceId(), begin.params.get("device_id"));

        JSONObject purchase = event("Purchase");
        assertEquals("book", purchase.getJSONObject("segmentation").getString("item"));
        assertEquals(sid, purchase.getString("sid"));
        assertEquals("Purchase", received("/i").stream().filter(r -> r.params.containsKey("key"))
                .filter(r -> r.params.get("events").contains("Purchase")).findFirst().get().params.get("key"));
        assertEquals(sid, event("App_Foreground").getString("sid"));
        PulseServer.Request end = requests.stream().filter(r -> "1".equals(r.params.get("end_session"))).findFirst().get();
        assertEquals(sid, end.params.get("sid"));
        int duration = Integer.parseInt(end.params.get("session_duration"));
        assertTrue("session duration " + duration, duration >= 0 && duration < 10);
        PulseServer.Request background = requests.stream().filter(r -> r.params.containsKey("foreground_time")).findFirst().get();
        assertTrue(Integer.parseInt(background.params.get("foreground_time")) < 10);
    }

    @Test
    public void campaignEventCarriesCampaignIdAndType() throws Exception {
        startSdkAndRegister();
        HashMap<String, String> details = new HashMap<>();
        details.put("camp_type", "transactional");
        EventSender.sendEventWithContext("Campaign_Clicked", "cmp-42", details, app);
        waitFor(() -> event("Campaign_Clicked") != null);
        JSONObject clicked = event("Campaign_Clicked");
        assertEquals("cmp-42", clicked.getString("campid"));
        assertEquals("transactional", clicked.getString("camp_type"));
        assertTrue(!clicked.has("segmentation"));
    }

    @Test
    public void queueSurvivesAFailedUploadAndIsSentOnceInOrder() throws Exception {
        startSdkAndRegister();
        waitFor(() -> received("/i/V1/sync").size() == 1);
        settle();
        PulseServer.stop();
        AnalyticsTracker tracker = AnalyticsTracker.getInstance(app);
        tracker.recordEvent("First", null, 1, 0);
        tracker.recordEvent("Second", null, 1, 0);
        Thread.sleep(500);
        PulseServer.start();
        tracker.recordEvent("Third", null, 1, 0);
        waitFor(() -> event("Third") != null);
        settle();
        List<String> keys = eventKeys();
        int first = keys.indexOf("First");
        assertTrue(keys.toString(), first >= 0);
        assertEquals(keys.toString(), "Second", keys.get(first + 1));
        assertEquals(keys.toString(), "Third", keys.get(first + 2));
        assertEquals(keys.toString(), first, keys.lastIndexOf("First"));
    }
}
