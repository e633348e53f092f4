package velverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import velverix.constants.Constants.CampaignTypes.CampaignType;
import velverix.context.storage.CurrentAppData;
import velverix.context.storage.UserDataManager;
import velverix.context.ui.UIEeventsHandler;
import velverix.context.utils.DeviceUtils;
import velverix.ruleengine.sync.BulkResponseTask;
import velverix.stub.PulseServer;

public class InAppScreensTest extends SdkTestSupport {

    private static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
            (byte) 0xff, (byte) 0xff, (byte) 0xff, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};

    /** Opens the screen the last launcher call asked for, as Android would. */
    private UIEeventsHandler open() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(UIEeventsHandler.class.getName()));
        return Robolectric.buildActivity(UIEeventsHandler.class, intent).setup().get();
    }

    private static <T extends View> T view(UIEeventsHandler a, String name) {
        return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
    }

    private List<String> campaignEvents(String campaignId) throws Exception {
        List<String> keys = new ArrayList<>();
        for (PulseServer.Request r : received("/i")) {
            String events = r.params.get("events");
            if (events != null && campaignId.equals(new JSONArray(events).getJSONObject(0).optString("campid"))) {
                keys.add(new JSONArray(events).getJSONObject(0).getString("key"));
            }
        }
        return keys;
    }

    @Test
    public void fullViewShowsTheCampaignAndReportsActionAndCancel() throws Exception {
        startSdkAndRegister();
        String data = "{\"nh\":\"Summer sale\",\"nd\":\"20% off\",\"at\":\"Shop now\",\"aurl\":\"https://shop.example.org/sale\"}";
        DeviceUtils.startInAppFullView(app, "cmp-full", data, null, null, GIF);
        UIEeventsHandler full = open();
        assertTrue(UIEeventsHandler.isCmpgVisible);
        assertEquals("Summer sale", ((TextView) view(full, "headerTitle")).getText().toString());
        assertEquals("20% off", ((TextView) view(full, "headerSubTitle")).getText().toString());
        assertEquals("Shop now", ((TextView) view(full, "actionButton")).getText().toString());
        // Movie decodes nothing under Robolectric: what can be checked is that the GIF view takes the bytes and shows
        assertEquals(View.VISIBLE, view(full, "expandedGif").getVisibility());
        assertEquals(View.GONE, view(full, "expandedImg").getVisibility());

        view(full, "actionButton").performClick();
        assertEquals("https://shop.example.org/sale", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(full.isFinishing());
        waitFor(() -> campaignEvents("cmp-full").contains("Campaign_Clicked"));

        DeviceUtils.startInAppFullView(app, "cmp-full2", data, null, null, null);
        view(open(), "cancelButton").performClick();
        waitFor(() -> campaignEvents("cmp-full2").contains("Campaign_Deleted"));
    }

    @Test
    public void miniHeaderAndFooterShowTheTextAndOpenTheUrl() throws Exception {
        for (String type : new String[] {"Mini", "Header", "Footer"}) {
            String data = "{\"nd\":\"" + type + " news\",\"aurl\":\"https://news.example.org/" + type + "\"}";
            DeviceUtils.startInAppView(app, type, "cmp-" + type, data, null, null);
            UIEeventsHandler screen = open();
            assertEquals(type + " news", ((TextView) view(screen, "headerTitle")).getText().toString());
            view(screen, "infolayout").performClick();
            assertEquals("https://news.example.org/" + type, shadowOf(app).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void ratingSendsTheChosenStars() throws Exception {
        startSdkAndRegister();
        DeviceUtils.startRatingView(app, "cmp-rate", "{\"q\":\"How do you like the app?\",\"at\":\"Submit\",\"m\":\"Thanks\"}", null, null);
        UIEeventsHandler rating = open();
        assertEquals("How do you like the app?", ((TextView) view(rating, "headerTitle")).getText().toString());
        view(rating, "button4").performClick();
        assertEquals("liked it", ((TextView) view(rating, "headerRateTxt")).getText().toString());
        view(rating, "button2").performClick(); // the user takes two stars back
        view(rating, "actionButton").performClick();
        waitFor(() -> received("/i/V1/campaignresponse").size() == 1 && campaignEvents("cmp-rate").contains("Campaign_Clicked"));
        PulseServer.Request answer = received("/i/V1/campaignresponse").get(0);
        assertEquals("2", answer.params.get("response"));
        assertEquals("1000", answer.params.get("type"));
        assertEquals("[\"cmp-rate\"]", answer.params.get("campids"));
    }

    @Test
    public void surveyPagesAndSendsBothAnswers() throws Exception {
        startSdkAndRegister();
        String data = "{\"q\":[{\"qt\":\"How did you hear about us?\",\"t\":\"radiobuttonchoice\",\"oo\":true,\"st\":\"Where\","
                + "\"qo\":[{\"ot\":\"A friend\"},{\"ot\":\"An advert\"}]},"
                + "{\"qt\":\"What should we improve?\",\"t\":\"textinput\",\"oo\":false,\"st\":\"Your answer\",\"qo\":[]}]}";
        DeviceUtils.startSurveyView(app, "cmp-survey", data);
        UIEeventsHandler survey = open();
        ViewPager pager = view(survey, "questionPager");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.GONE, view(survey, "actionButton").getVisibility());
        assertTrue("the questions get room above the dots", pager.getHeight() > 0);

        View first = pager.getChildAt(0);
        View second = pager.getChildAt(1);
        int radioGroup = survey.getResources().getIdentifier("radioGroup", "id", survey.getPackageName());
        int editText = survey.getResources().getIdentifier("editText", "id", survey.getPackageName());
        RadioGroup options = first.findViewById(radioGroup);
        assertEquals(3, options.getChildCount());
        RadioButton other = (RadioButton) options.getChildAt(2);
        assertEquals("Other", other.getText().toString());
        other.performClick();
        ((EditText) first.findViewById(editText)).setText("A podcast");
        ((EditText) second.findViewById(editText)).setText("Dark mode");

        pager.setCurrentItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(survey, "actionButton").getVisibility());
        view(survey, "actionButton").performClick();
        waitFor(() -> received("/i/V1/campaignresponse").size() == 1);
        PulseServer.Request answer = received("/i/V1/campaignresponse").get(0);
        assertEquals("1001", answer.params.get("type"));
        JSONArray responses = new JSONArray(answer.params.get("response")).getJSONObject(0).getJSONArray("response");
        assertEquals("other", responses.getJSONObject(0).getString("value"));
        assertEquals("A podcast", responses.getJSONObject(0).getString("extra"));
        assertEquals("What should we improve?", responses.getJSONObject(1).getString("qid"));
        assertEquals("Dark mode", responses.getJSONObject(1).getString("value"));
    }

    @Test
    public void screensWithoutDataOpenEmpty() {
        DeviceUtils.startInAppFullView(app, "e1", null, null, null, null);
        assertEquals("", ((TextView) view(open(), "headerTitle")).getText().toString());
        DeviceUtils.startInAppView(app, "Mini", "e2", null, null, null);
        assertEquals("", ((TextView) view(open(), "headerTitle")).getText().toString());
        DeviceUtils.startRatingView(app, "e3", null, null, null);
        assertEquals("", ((TextView) view(open(), "headerTitle")).getText().toString());
        DeviceUtils.startSurveyView(app, "e4", null);
        assertNull(((ViewPager) view(open(), "questionPager")).getAdapter());
    }

    @Test
    public void ratingPostedWhileTheServerIsDownIsCached() throws Exception {
        PulseServer.stop();
        ArrayList<String> ids = new ArrayList<>(Collections.singletonList("cmp-rate"));
        BulkResponseTask task = new BulkResponseTask(app, ids, CampaignType.CmpTypeRating, "3");
        task.execute();
        waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        List<CurrentAppData> cached = UserDataManager.getInstance(app)
                .queryTable(UserDataManager.TableName.ECachedApiCallsTbl, 0, "");
        assertEquals(1, cached.size());
        assertEquals(1, cached.get(0).getLastUsed());
        assertEquals("2", cached.get(0).getExtra());
        assertTrue(cached.get(0).getPackageName().endsWith("&type=1000&response=3"));
    }
}
