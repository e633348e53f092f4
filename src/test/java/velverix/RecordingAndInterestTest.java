package velverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import velverix.analytics.listeners.SessionVideoRecorder;
import velverix.analytics.listeners.WindowCallbackWrapper;
import velverix.context.utils.PreferenceStore;
import velverix.jni.connector.InterestHandler;

public class RecordingAndInterestTest extends SdkTestSupport {

    /** A screen that takes the touches no view takes. */
    public static class TouchScreen extends Activity {
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }

    private Activity screen() {
        Activity activity = Robolectric.buildActivity(TouchScreen.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        Button buy = new Button(activity);
        buy.setText("Buy");
        root.addView(buy, 300, 120);
        root.addView(new EditText(activity), 300, 120);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void recordingSessionCapturesEventsAndScreenshots() throws Exception {
        PreferenceStore.putBoolean("videoSessionRecordState", true, app);
        PreferenceStore.putString("sessionUniqueIDValue", "sess-1", app);
        Activity activity = screen();
        Window.Callback own = activity.getWindow().getCallback();
        SessionVideoRecorder.startRecording(activity);
        Window.Callback wrapper = activity.getWindow().getCallback();
        assertTrue(wrapper instanceof WindowCallbackWrapper);

        LinearLayout root = (LinearLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int[] at = new int[2];
        root.getChildAt(0).getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        wrapper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        root.getChildAt(1).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        wrapper.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // a key the focused field takes is reported as taken
        assertTrue(wrapper.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // a diagonal swipe off the views still reaches the screen
        wrapper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 450, 0));
        assertTrue(wrapper.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 310, 150, 0)));
        // a double tap is one event
        View buy = root.getChildAt(0);
        for (int tap = 0; tap < 2; tap++) {
            buy.dispatchTouchEvent(MotionEvent.obtain(now, now + 200 * tap, MotionEvent.ACTION_DOWN, 10, 10, 0));
            buy.dispatchTouchEvent(MotionEvent.obtain(now, now + 200 * tap + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        }

        JSONArray events = new JSONArray(PreferenceStore.getString("sessionEventsValue", app));
        List<String> types = new ArrayList<>();
        // screenshots stay in the app's private files
        File folder = new File(app.getFilesDir(), "screensCaptured/sess-1");
        for (int i = 0; i < events.length(); i++) {
            types.add(events.getJSONObject(i).getString("et"));
            assertTrue(new File(folder, events.getJSONObject(i).getString("pt")).isFile());
        }
        assertTrue(types.toString(), types.containsAll(Arrays.asList("TouchEvent", "InputFocusedGainEvent", "KeyBackEvent")));
        assertEquals("Buy", events.getJSONObject(types.indexOf("TouchEvent")).getString("tx"));
        assertEquals(1, Collections.frequency(types, "DoubleTapEvent"));

        SessionVideoRecorder.stopRecording(activity);
        assertSame(own, activity.getWindow().getCallback());

        new SessionVideoRecorder().packageScreens(app, 77);
        try (ZipFile zip = new ZipFile(new File(app.getFilesDir(), "screensCaptured/sess-1_77.zip"))) {
            assertEquals(events.length(), zip.size());
        }
        assertFalse(folder.exists());
    }

    @Test
    public void stopGivesEachScreenItsOwnCallbackBack() {
        PreferenceStore.putBoolean("videoSessionRecordState", true, app);
        Activity first = screen();
        Activity second = screen();
        Window.Callback own = first.getWindow().getCallback();
        SessionVideoRecorder.startRecording(first);
        SessionVideoRecorder.startRecording(second);
        SessionVideoRecorder.stopRecording(first);
        assertSame(own, first.getWindow().getCallback());
    }

    @Test
    public void recordingOffLeavesTheWindowAlone() {
        Activity activity = screen();
        Window.Callback own = activity.getWindow().getCallback();
        SessionVideoRecorder.startRecording(activity);
        assertSame(own, activity.getWindow().getCallback());
    }

    @Test
    public void interestsFollowTheAppsInUse() {
        ArrayList<String> movieApps = new ArrayList<>(Arrays.asList("com.imdb.mobile", "com.netflix.mediaclient",
                "com.hulu.plus", "net.flixster.android"));
        HashMap<String, Integer> usage = new HashMap<>();
        for (String movieApp : movieApps) {
            usage.put(movieApp, 3000);
        }
        assertTrue(new InterestHandler().ProcessUserInfo(movieApps, usage).contains("MovieBuff"));

        // one app alone, without usage, stays under the category's cut-off
        ArrayList<String> oneApp = new ArrayList<>(Arrays.asList("com.imdb.mobile"));
        assertTrue(new InterestHandler().ProcessUserInfo(oneApp, new HashMap<String, Integer>()).isEmpty());
    }
}
