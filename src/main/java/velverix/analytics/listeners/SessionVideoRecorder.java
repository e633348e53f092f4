/*
 * Records a session as a series of annotated screenshots plus a JSON event log kept in
 * PreferenceStore, then bundles the screenshots into a zip. startRecording wraps the activity's
 * window callback and attaches ViewChangeMonitor and CommonGestureListener, and stopRecording
 * undoes this and empties the mask lists. For each event, recordEvent captures the root view
 * through captureBitmap, shrinks it by the chosen Quality, blacks out EditText fields and masked
 * views, optionally draws touch or scroll marks, writes the JPEG through saveScreenshot and
 * appends a log entry naming that file. packageScreens then zips the session folder, together with
 * the fallback folder used when no session id was stored, and deletes both folders. The mask lists
 * and screenSize are static, so every instance shares them.
 */
package velverix.analytics.listeners;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.context.utils.DeviceUtils;
import velverix.context.utils.PreferenceStore;

/**
 * startRecording and stopRecording are static, while masking, event recording and packaging are
 * instance methods that still act on the same static fields.
 */
public class SessionVideoRecorder {
    // Downsampling factor and JPEG quality for each recording quality level
    enum Quality {
        /**
         * None skips the JPEG re-encode in captureBitmap, so its sample size of 0 never reaches
         * the decoder; recordEvent clamps it to 1 for coordinate scaling.
         */
        None(0, 100),
        Low(2, 75),
        Mid(4, 50),
        High(8, 25),
        Highest(16, 10),
        /**
         * Extreme is chosen by the stored value "blur": a 1/32 scale and JPEG quality 1, so a
         * 1080-pixel-wide capture decodes to roughly a thirty-second of that width.
         */
        Extreme(32, 1);
        private int sampleSize = 0;
        private int jpegQuality = 0;

        Quality(int sampleSize, int jpegQuality) {
            this.sampleSize = sampleSize;
            this.jpegQuality = jpegQuality;
        }

        int getSampleSize() {
            return sampleSize;
        }

        int getJpegQuality() {
            return jpegQuality;
        }
    }

    /**
     * The string given to each constant, not the constant name, is what ends up in the "et" field
     * of the log and in screenshot file names.
     */
    public enum EventType {
        NO_Event("NoEvent"),
        Screen_Create_Event("ScreenCreated"),
        Screen_Resume_Event("ScreenResumed"),
        Screen_Pause_Event("ScreenPaused"),
        Touch_Event("TouchEvent"),
        Double_Event("DoubleTapEvent"),
        LongPress_Event("LongPressEvent"),
        Scroll_Up_Event("ScrollUpEvent"),
        Scroll_Down_Event("ScrollDownEvent"),
        Scroll_Left_Event("ScrollLeftEvent"),
        Scroll_Right_Event("ScrollRightEvent"),
        Toast_Event("ToastShownEvent"),
        Alert_Event("AlertShownEvent"),
        Keyboard_Show_Event("KeyboardShowEvent"),
        Keyboard_Hide_Event("KeyboardHideEvent"),
        Text_Focused_Gain_Event("InputFocusedGainEvent"),
        Text_Focused_Lost_Event("InputFocusedLostEvent"),
        Text_Editing_Event("InputEditingEvent"),
        Text_Edited_Event("InputEditedEvent"),
        Key_Back_Event("KeyBackEvent"),
        View_Select_Event("ViewSelectEvent"),
        App_Foregrounnd_Event("AppForegroundEvent"),
        App_Backgrounnd_Event("AppBackgroundEvent");

        private String eventName;

        EventType(String eventName) {
            this.eventName = eventName;
        }

        /**
         * Returns the display string, so Screen_Resume_Event.toString() yields "ScreenResumed".
         */
        @Override
        public String toString() {
            return eventName;
        }


    }

    /**
     * Folder name used under screensCaptured when no session id is stored; packageScreens adds its
     * files to the session zip and then deletes the folder.
     */
    private static String defaultSessionId = "noSessionFldIdSessionRcrd";
    /**
     * startRecording sets recordingStarted even on the paths that stop straight away, and
     * recordingEnabled mirrors the stored "videoSessionRecordState" preference.
     */
    public static boolean recordingStarted = false, recordingEnabled = false;
    /**
     * Refreshed from the "videoSessionRecordHover" preference on each recordEvent that has a
     * bitmap; when true, touch and scroll marks are painted.
     */
    public static boolean hoverEnabled = false;
    /**
     * Views blacked out in every capture; maskView and unmaskView keep a view in at most one of
     * the two lists.
     */
    private static ArrayList<View> maskedViews = new ArrayList<>();
    /**
     * recordEvent removes each of these views' rectangles from the mask list by Rect equality, so
     * only a rectangle with identical scaled bounds, such as that of an unmasked EditText, is
     * taken out.
     */
    private static ArrayList<View> unmaskedViews = new ArrayList<>();
    /**
     * Size of the most recent captured bitmap, in downsampled pixels; captureBitmap uses it to
     * make the blank frame for App_Backgrounnd_Event, so it stays null until some capture
     * succeeds.
     */
    public static Point screenSize = null;

    /**
     * Order matters: the screen-on check and the preference gate come first, and only when both
     * pass is the window callback wrapped and the listeners attached.
     */
    public static void startRecording(Activity activity) {
        recordingStarted = true;
        // With the screen off, stopRecording undoes any earlier wrapping of this activity instead
        // of attaching again.
        if (!DeviceUtils.isScreenOn(activity.getApplicationContext())) {
            stopRecording(activity);
            return;
        }
        recordingEnabled = PreferenceStore.getBoolean("videoSessionRecordState", activity.getApplicationContext());
        if (!recordingEnabled) {
            stopRecording(activity);
            return;
        }
        Window window = activity.getWindow();
        // The existing callback is kept in the wrapper's previousCallback, which stopRecording
        // puts back.
        Window.Callback previousCallback = window.getCallback();
        // Set to true here and back to false in stopRecording when the wrapper is removed.
        WindowCallbackWrapper.screenResumePending = true;
        WindowCallbackWrapper newWindowCallBack = new WindowCallbackWrapper(previousCallback, activity);
        window.setCallback(newWindowCallBack);
        // Attach failures are swallowed so one failing listener does not stop the other or undo
        // the window wrapping.
        try {
            ViewChangeMonitor.attach(activity);
        } catch (Exception e) {

        }

        try {
            CommonGestureListener.attach(activity);
        } catch (Exception e) {

        }
    }

    /**
     * Each undo step runs in its own try so a failure in one does not skip the rest.
     */
    public static void stopRecording(Activity activity) {
        try {
            // Only restores when the current callback is this class's wrapper; if something else
            // has since replaced it, the callback is left alone and the flag is not reset.
            if (activity.getWindow().getCallback() instanceof WindowCallbackWrapper) {
                activity.getWindow().setCallback(((WindowCallbackWrapper) activity.getWindow().getCallback()).previousCallback);
                WindowCallbackWrapper.screenResumePending = false;
            }
        } catch (Exception e) {

        }
        try {
            ViewChangeMonitor.detach(activity);
        } catch (Exception e) {

        }
        try {
            CommonGestureListener.detach(activity);
        } catch (Exception e) {

        }
        try {
            // Empties both mask lists, so masks set through maskView must be set again after the
            // next startRecording.
            clearViewSets();
        } catch (Exception e) {

        }
    }

    /**
     * Adds the view to the mask list without duplicates and drops it from the unmask list, so a
     * later mask wins over an earlier unmask; null is ignored.
     */
    public void maskView(View view) {
        try {
            if (view != null && !maskedViews.contains(view)) {
                maskedViews.add(view);
            }
        } catch (Exception e) {

        }
        try {
            if (view != null && unmaskedViews.contains(view)) {
                unmaskedViews.remove(view);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Reverse of maskView; the view lands in unmaskedViews, which recordEvent uses to cancel the
     * automatic EditText masking for it.
     */
    public void unmaskView(View view) {
        try {
            if (view != null && maskedViews.contains(view)) {
                maskedViews.remove(view);
            }
        } catch (Exception e) {

        }
        try {
            if (view != null && !unmaskedViews.contains(view)) {
                unmaskedViews.add(view);
            }
        } catch (Exception e) {

        }
    }

    private static void clearViewSets() {
        try {
            if (maskedViews != null && maskedViews.size() > 0)
                maskedViews.clear();
        } catch (Exception e) {

        }
        try {
            if (unmaskedViews != null && unmaskedViews.size() > 0)
                unmaskedViews.clear();
        } catch (Exception e) {

        }
    }

    /**
     * Builds one frame and one log entry for an event: view is the root to capture, targetView the
     * view the event concerns, p1 and p2 screen points, and sourceActivity supplies screen names,
     * resource ids and the hover preference.
     */
    public void recordEvent(View view, EventType type, View targetView, Point p1, Point p2, Activity sourceActivity, Context context) {
        String fileName = null;
        List<Rect> rectList = new ArrayList<>();
        long tstamp = System.currentTimeMillis();
        // Default when no quality is stored or the stored string is not recognized: Highest with a
        // mark size of 5.
        Quality quality = Quality.Highest;
        int lineSize = 5;
        // The stored names run opposite to the enum: "high" maps to Quality.Low (least
        // downsampling) and "low" to Quality.High, and lineSize, later the mark radius, falls from
        // 5 to 1 as downsampling grows.
        String storedQuality = PreferenceStore.getString("videoSessionRecordQuality", context);
        if (storedQuality != null && storedQuality.length() > 0) {
            if (storedQuality.equalsIgnoreCase("none")) {
                quality = Quality.None;
            } else if (storedQuality.equalsIgnoreCase("blur")) {
                quality = Quality.Extreme;
                lineSize = 1;
            } else if (storedQuality.equalsIgnoreCase("poor")) {
                quality = Quality.Highest;
                lineSize = 2;
            } else if (storedQuality.equalsIgnoreCase("low")) {
                quality = Quality.High;
                lineSize = 3;
            } else if (storedQuality.equalsIgnoreCase("mid")) {
                quality = Quality.Mid;
                lineSize = 4;
            } else if (storedQuality.equalsIgnoreCase("high")) {
                quality = Quality.Low;
                lineSize = 5;
            }
        }
        // captureBitmap returns the already downsampled bitmap, or null when nothing could be
        // captured.
        Bitmap bitmap = captureBitmap(view, type, quality, context);

        // screenSize is taken from the scaled bitmap, so it is in the same reduced pixels as the
        // rectangles below.
        if (bitmap != null)
            screenSize = new Point(bitmap.getWidth(), bitmap.getHeight());
        // An unscaled capture (sample size 0) keeps screen coordinates as they are
        int qualitySampleSize = Math.max(1, quality.getSampleSize());

        // Every EditText under the root is masked automatically; with Mid (4), a field at (400,
        // 800) sized 200 by 100 becomes Rect(100, 200, 150, 225).
        if (view != null) {
            try {
                // The cast throws if the root is not a ViewGroup; the catch below then logs it and
                // no input fields are masked for this frame.
                List<View> childViews = getAllChildViews((ViewGroup) view);
                if (childViews != null && childViews.size() > 0) {
                    for (View childView : childViews) {
                        if (childView instanceof EditText) {
                            int vlocation[] = new int[2];
                            childView.getLocationOnScreen(vlocation);
                            rectList.add(new Rect(vlocation[0] / qualitySampleSize, vlocation[1] / qualitySampleSize,
                                    (vlocation[0] + childView.getWidth()) / qualitySampleSize, (vlocation[1] + childView.getHeight()) / qualitySampleSize));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Explicitly masked views are added whatever their type, after the automatic EditText
        // rectangles.
        if (maskedViews != null && maskedViews.size() > 0) {
            for (View mv : maskedViews) {
                try {
                    int vlocation[] = new int[2];
                    mv.getLocationOnScreen(vlocation);
                    rectList.add(new Rect(vlocation[0] / qualitySampleSize, vlocation[1] / qualitySampleSize,
                            (vlocation[0] + mv.getWidth()) / qualitySampleSize, (vlocation[1] + mv.getHeight()) / qualitySampleSize));
                } catch (Exception e) {

                }
            }
        }
        // Unmasking runs last so it can cancel an automatic EditText rectangle; List.remove takes
        // out only the first equal Rect.
        if (unmaskedViews != null && unmaskedViews.size() > 0) {
            for (View mv : unmaskedViews) {
                try {
                    int vlocation[] = new int[2];
                    mv.getLocationOnScreen(vlocation);
                    rectList.remove(new Rect(vlocation[0] / qualitySampleSize, vlocation[1] / qualitySampleSize,
                            (vlocation[0] + mv.getWidth()) / qualitySampleSize, (vlocation[1] + mv.getHeight()) / qualitySampleSize));
                } catch (Exception e) {

                }
            }
        }

        // Drawing happens on the decoded bitmap itself, which must be mutable; captureBitmap asks
        // the decoder for a mutable result.
        if (bitmap != null) {
            try {
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                for (Rect r1 : rectList) {
                    canvas.drawRect(r1, paint);
                }
                // The white fill comes after the masks and covers them; the caption is centered,
                // so on a 1080-pixel-wide frame with a 300-pixel-wide caption x is 540 - 150 =
                // 390.
                if (type == EventType.App_Backgrounnd_Event) {
                    paint.setColor(Color.WHITE);
                    if (screenSize != null) {
                        canvas.drawRect(new Rect(0, 0, screenSize.x, screenSize.y), paint);
                        paint.setColor(Color.BLACK);
                        Rect bounds = new Rect();
                        String text = "App Sent to BackGround";
                        paint.getTextBounds(text, 0, text.length(), bounds);
                        canvas.drawText(text, screenSize.x / 2 - bounds.width() / 2, screenSize.y / 2, paint);
                    }
                }
                paint.setColor(Color.RED);
                int rad = 5;
                // sourceActivity must be non-null whenever a bitmap exists; otherwise this throws
                // and the catch below discards the bitmap.
                hoverEnabled = PreferenceStore.getBoolean("videoSessionRecordHover", sourceActivity.getApplicationContext());
                if (hoverEnabled) {
                    // Taps are drawn as a red dot of radius lineSize at p1, or at the center of
                    // targetView when no point was passed, scaled like the masks.
                    if (type == EventType.Touch_Event || type == EventType.Double_Event || type == EventType.LongPress_Event) {
                        rad = lineSize;
                        // -99 marks a coordinate that is not known
                        int paintX = -99, paintY = -99;
                        if (p1 != null) {
                            paintX = p1.x;
                            paintY = p1.y;
                        } else if (targetView != null) {
                            int xlocation[] = new int[2];
                            targetView.getLocationOnScreen(xlocation);
                            paintX = xlocation[0] + (targetView.getWidth() / 2);
                            paintY = xlocation[1] + (targetView.getHeight() / 2);
                        }
                        if (paintX != -99 && paintY != -99)
                            canvas.drawCircle(paintX / qualitySampleSize, paintY / qualitySampleSize, rad, paint);
                    }
                    // Scrolls are drawn as a line from p1 to p2, with a dot at the start for up
                    // and left and at the end for down and right; nothing is drawn unless both
                    // points are known.
                    if (type == EventType.Scroll_Up_Event || type == EventType.Scroll_Left_Event || type == EventType.Scroll_Right_Event || type == EventType.Scroll_Down_Event) {
                        rad = lineSize;
                        int sx = -99, sy = -99, ex = -99, ey = -99, rsx = -99, rsy = -99, rex = -99, rey = -99;
                        if (p1 != null) {
                            sx = p1.x;
                            sy = p1.y;
                        }
                        if (p2 != null) {
                            ex = p2.x;
                            ey = p2.y;
                        }
                        // Scaling happens before the known-point check, so a -99 sentinel becomes
                        // another value here; the check therefore tests the raw values.
                        rsx = sx / qualitySampleSize;
                        rsy = sy / qualitySampleSize;
                        rex = ex / qualitySampleSize;
                        rey = ey / qualitySampleSize;
                        if (sx != -99 && sy != -99 && ex != -99 && ey != -99) {
                            canvas.drawLine(rsx, rsy, rex, rey, paint);
                            if (type == EventType.Scroll_Up_Event || type == EventType.Scroll_Left_Event)
                                canvas.drawCircle(rsx, rsy, rad, paint);
                            else
                                canvas.drawCircle(rex, rey, rad, paint);
                        }
                    }
                }
            } catch (Exception e) {
                // an unmasked screenshot is not kept
                bitmap = null;
            }
        }

        // Without a stored session id the frame goes to the default folder, which packageScreens
        // still picks up.
        if (bitmap != null) {
            String sessionId = PreferenceStore.getString("sessionUniqueIDValue", context);
            if (sessionId == null || sessionId.length() <= 0)
                sessionId = defaultSessionId;
            fileName = saveScreenshot(bitmap, sessionId, type, tstamp, context);
        }
        // Screen lifecycle events are logged even without a saved frame, using the activity's
        // class name as "pt"; any other event whose frame was not saved gets no log entry.
        if (type == EventType.Screen_Create_Event || type == EventType.Screen_Pause_Event || type == EventType.Screen_Resume_Event) {
            if (fileName == null || fileName.length() <= 0) {
                fileName = sourceActivity.getLocalClassName();
            }
        }
        if (fileName != null && fileName.length() > 0) {

            try {
                JSONArray sessionEvents = null;
                JSONObject currentEvent = null;
                boolean serializeRequired = false;
                // The log is one JSON array string under "sessionEventsValue"; when the stored
                // value is null no event is appended, while an empty string starts a new array.
                String storedData = PreferenceStore.getString("sessionEventsValue", context);
                if (storedData != null) {
                    if (storedData != null && storedData.length() > 0)
                        sessionEvents = new JSONArray(storedData);
                    else
                        sessionEvents = new JSONArray();

                    currentEvent = new JSONObject();
                    try {
                        // Keys: et event name, ti time, sc screen, ot view class, id resource
                        // name, tx button text or seek bar progress, ox/oy/ow/oh scaled view
                        // bounds, lx/ly and lx1/ly1 scaled points, pt frame file or screen name.
                        currentEvent.put("et", type.toString());
                        currentEvent.put("ti", tstamp);
                        if (type == EventType.Screen_Create_Event || type == EventType.Screen_Resume_Event || type == EventType.Screen_Pause_Event) {
                            currentEvent.put("sc", sourceActivity.getLocalClassName());
                        }
                        if (targetView != null) {
                            currentEvent.put("ot", targetView.getClass());
                            try {
                                // A view with no id, or an id not found in resources, makes
                                // getResourceEntryName throw; the entry is then kept without "id".
                                currentEvent.put("id", sourceActivity.getResources().getResourceEntryName(targetView.getId()));
                            } catch (Exception e) {

                            }
                            try {
                                if (targetView instanceof Button) {
                                    currentEvent.put("tx", ((Button) targetView).getText().toString());
                                } else if (targetView instanceof SeekBar) {
                                    currentEvent.put("tx", ((SeekBar) targetView).getProgress());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            int xlocation[] = new int[2];
                            targetView.getLocationOnScreen(xlocation);
                            currentEvent.put("ox", xlocation[0] / qualitySampleSize);
                            currentEvent.put("oy", xlocation[1] / qualitySampleSize);
                            currentEvent.put("ow", targetView.getWidth() / qualitySampleSize);
                            currentEvent.put("oh", targetView.getHeight() / qualitySampleSize);
                        }
                        if (p1 != null) {
                            currentEvent.put("lx", p1.x / qualitySampleSize);
                            currentEvent.put("ly", p1.y / qualitySampleSize);
                        }
                        if (p2 != null) {
                            currentEvent.put("lx1", p2.x / qualitySampleSize);
                            currentEvent.put("ly1", p2.y / qualitySampleSize);
                        }
                        currentEvent.put("pt", fileName);
                        // Set only after every field went in, so an entry that failed halfway is
                        // appended to the in-memory array but never stored.
                        serializeRequired = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (currentEvent != null && currentEvent.length() > 0)
                        sessionEvents.put(currentEvent);
                }

                // The whole array is rewritten on each event, so the stored string grows with each
                // logged event; nothing in this class clears it.
                if (sessionEvents != null && sessionEvents.length() > 0 && serializeRequired) {
                    PreferenceStore.putString("sessionEventsValue", sessionEvents.toString(), context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Zips the default folder's frames and then the session's frames into
     * screensCaptured/<sessionId>_<tstamp>.zip and afterwards deletes both folders; with no
     * session id no zip is made but the default folder is still deleted.
     */
    public void packageScreens(Context context, long tstamp) {
        try {
            String folderPath = null, filePath = null;
            String sessionId = PreferenceStore.getString("sessionUniqueIDValue", context);
            if (sessionId != null && !sessionId.isEmpty()) {
                folderPath = new File(context.getFilesDir()
                        + File.separator + "screensCaptured" + File.separator + sessionId
                ).getAbsolutePath();
                filePath = folderPath + "_" + tstamp + ".zip";
            }
            File[] dfiles = null;
            String defaultFolder = null;
            try {
                File df = new File(
                        context.getFilesDir() + File.separator + "screensCaptured" +
                                File.separator + defaultSessionId);
                defaultFolder = df.getAbsolutePath();
                // listFiles gives null or an empty array when nothing can be read; both skip the
                // default-folder loop.
                if (df.exists())
                    dfiles = df.listFiles();
            } catch (Exception e) {

            }
            if (folderPath != null && filePath != null) {
                // The zip lies beside the session folder, not inside it, so deleting the folder
                // later leaves the zip in place.
                FileOutputStream dest = new FileOutputStream(filePath);
                try (ZipOutputStream out = new ZipOutputStream(dest)) {
                    out.setLevel(Deflater.BEST_COMPRESSION);
                    out.setMethod(ZipOutputStream.DEFLATED);

                    if (dfiles != null && dfiles.length > 0) {
                        // Entries use bare file names, so frames from both folders sit at the top
                        // level of the zip under the timestamp_event.jpg names built by
                        // saveScreenshot.
                        for (File sf : dfiles) {
                            byte data[] = new byte[1024];
                            try (FileInputStream fi = new FileInputStream(sf)) {
                                ZipEntry entry = new ZipEntry(sf.getName());
                                out.putNextEntry(entry);
                                int count;

                                // Copies in 1 KB chunks; read returns -1 at end of file, which
                                // ends the loop.
                                while ((count = fi.read(data)) > 0) {
                                    out.write(data, 0, count);
                                }
                                out.closeEntry();
                            }
                        }
                    }

                    File folder = new File(folderPath);
                    File[] files = folder.listFiles();

                    if (files != null && files.length > 0) {
                        for (File f : files) {
                            byte data[] = new byte[1024];
                            try (FileInputStream fi = new FileInputStream(f)) {
                                ZipEntry entry = new ZipEntry(f.getName());
                                out.putNextEntry(entry);
                                int count;

                                while ((count = fi.read(data)) > 0) {
                                    out.write(data, 0, count);
                                }
                                out.closeEntry();
                            }
                        }
                    }
                }
            }
            // Logs the session folder path, not the zip path; it is null when no session id was
            // stored.
            DeviceUtils.debugLog("VIDEO FILE PATH : " + folderPath);
            // Deletion runs only if zipping did not throw an IOException; such a failure jumps to
            // the outer catch, so the frames stay on disk.
            if (defaultFolder != null) {
                try {
                    File dir = new File(defaultFolder);
                    if (dir.exists() && dir.isDirectory()) {
                        String[] children = dir.list();
                        // Only entries directly inside are removed; File.delete fails on a
                        // non-empty subdirectory, and the folder itself then stays too.
                        for (int i = 0; i < children.length; i++) {
                            new File(dir.getPath(), children[i]).delete();
                        }
                    }
                    dir.delete();

                } catch (Exception e) {

                }
            }
            // Same cleanup for the session folder, whose frames have by now been copied into the
            // zip.
            if (folderPath != null) {
                try {
                    File dir = new File(folderPath);
                    if (dir.exists() && dir.isDirectory()) {
                        String[] children = dir.list();
                        for (int i = 0; i < children.length; i++) {
                            new File(dir.getPath(), children[i]).delete();
                        }
                    }
                    dir.delete();

                } catch (Exception e) {

                }
            }
        } catch (IOException e) {

        }
    }

    /**
     * Depth-first, pre-order walk: each ViewGroup is listed before its own children, so root > [A
     * > [B], C] gives A, B, C; the root itself is not included.
     */
    private List<View> getAllChildViews(ViewGroup view) {
        List<View> viewList = new ArrayList<View>();
        for (int i = 0; i < view.getChildCount(); i++) {
            View curView = view.getChildAt(i);
            if (curView instanceof ViewGroup) {
                viewList.add(curView);
                viewList.addAll(getAllChildViews((ViewGroup) curView));
            } else {
                viewList.add(curView);
            }
        }
        return viewList;
    }


    /**
     * Copies the drawing cache so it can be turned off again, then re-encodes the copy as JPEG at
     * the quality's level and decodes it with inSampleSize, which both degrades and shrinks it;
     * with High a 1080 by 1920 capture comes back at about 135 by 240.
     */
    private Bitmap captureBitmap(View view, EventType type, Quality quality, Context context) {
        Bitmap b = null;
        try {
            if (view != null) {
                view.setDrawingCacheEnabled(true);
                b = Bitmap.createBitmap(view.getDrawingCache());
                view.setDrawingCacheEnabled(false);
            } else {
                // With no view only a background event gets a frame, a blank one sized to the last
                // screenSize; while screenSize is null the call throws, is caught, and no frame is
                // made.
                if (type == EventType.App_Backgrounnd_Event) {
                    try {
                        b = Bitmap.createBitmap(screenSize.x, screenSize.y, Bitmap.Config.ARGB_8888);
                    } catch (Exception e) {

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Quality.None and background frames skip re-encoding and keep their size; for
            // background frames that is already the earlier scaled screenSize.
            if (b != null && quality != Quality.None && type != EventType.App_Backgrounnd_Event) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.JPEG, quality.getJpegQuality(), bos);
                byte[] data = bos.toByteArray();

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = quality.getSampleSize();
                // A mutable result lets recordEvent draw on it; inMutable exists from Honeycomb
                // on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    options.inMutable = true;
                // decodeByteArray returns null for data it cannot decode, and recordEvent then
                // saves no frame for this event.
                b = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
        } catch (Exception e) {

        }
        // Turns the cache off again in case an exception skipped the earlier call.
        try {
            if (view != null)
                view.setDrawingCacheEnabled(false);
        } catch (Exception e) {

        }
        return b;
    }

    /**
     * Writes the frame as a full-quality JPEG to screensCaptured/<sessionId>/<tstamp>_<event>.jpg
     * and returns that file name, or null if writing threw.
     */
    private String saveScreenshot(Bitmap b, String sessionId, EventType type, long tstamp, Context context) {
        // Two events of the same type in the same millisecond get the same name.
        String fileName = Long.toString(tstamp) + "_" + type.toString() + ".jpg";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, bos);

        File f = new File(context.getFilesDir()
                + File.separator + "screensCaptured" + File.separator + sessionId + File.separator + fileName);
        try {
            try {
                File des = new File(context.getFilesDir() + File.separator + "screensCaptured" +
                        File.separator + sessionId);

                if (!des.exists())
                    des.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If the file already exists, createNewFile returns false, nothing is written, and the
            // existing name is still returned.
            if (f.createNewFile()) {
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    fos.write(bos.toByteArray());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileName = null;
        }
        return fileName;
    }
}
