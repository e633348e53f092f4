package velverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import velverix.activitysdk.ContextSdk;
import velverix.context.ui.PushNotifier;

public class PushNotificationTest extends SdkTestSupport {

    private static final String PAYLOAD = "{\"nh\":\"Hi <<name:friend>>\",\"nd\":\"Your order <<order>> shipped <<>>\",\"vi\":\"private\","
            + "\"end\":\"It arrives on Friday\",\"eurl\":\"https://shop.example.org/track?id=7\",\"sound\":false,\"vibrate\":false,"
            + "\"actions\":[{\"nh\":\"Track\",\"et\":\"track\",\"eurl\":\"https://shop.example.org/track\"},"
            + "{\"nh\":\"Later\",\"et\":\"later\",\"eurl\":\"\"}]}";

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification show(String payload) throws Exception {
        new PushNotifier().showNotificationUrl(app, "title", payload, "cmp-push", 0);
        waitFor(() -> shadowOf(manager()).size() == 1);
        return shadowOf(manager()).getAllNotifications().get(0);
    }

    @Test
    public void tapOpensTheUrlAndReportsTheClick() throws Exception {
        startSdkAndRegister();
        ContextSdk.setCustomVariable("name", "Ada", app);
        Notification n = show(PAYLOAD);
        assertEquals("Hi Ada", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your order  shipped <<>>", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("It arrives on Friday", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(Notification.VISIBILITY_PRIVATE, n.visibility);
        assertEquals(2, n.actions.length);
        assertEquals("Track", n.actions[0].title.toString());

        n.contentIntent.send();
        waitFor(() -> eventKeys().contains("Campaign_Clicked"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.example.org/track?id=7", browser.getDataString());
        assertEquals(0, shadowOf(manager()).size());
    }

    @Test
    public void dismissReportsTheDeletion() throws Exception {
        startSdkAndRegister();
        show(PAYLOAD).deleteIntent.send();
        waitFor(() -> eventKeys().contains("Campaign_Deleted"));
    }

    @Test
    public void actionButtonReportsItsTypeAndCancels() throws Exception {
        startSdkAndRegister();
        show(PAYLOAD).actions[0].actionIntent.send();
        waitFor(() -> eventKeys().contains("Campaign_PushBtn1"));
        assertEquals("https://shop.example.org/track", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(0, shadowOf(manager()).size());
    }

    @Test
    public void payloadThatIsNotJsonPostsNothing() throws Exception {
        new PushNotifier().showNotificationUrl(app, "title", "not json", "cmp-x", 0);
        Thread.sleep(300);
        settle();
        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
    }
}
