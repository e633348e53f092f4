package velverix.analytics.listeners;

import android.app.Activity;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import velverix.context.utils.DeviceUtils;

public class CommonGestureListener implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener{

    private  static String tag = "CommonGestures";
    private static Activity activity;
    static GestureDetector detector = null;

    private static View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent e) {

            detector.onTouchEvent(e);
            return false;
        }
    };

    public static void attach(Activity activity) {
        CommonGestureListener.activity = activity;
        CommonGestureListener listener = new CommonGestureListener();
        detector = new GestureDetector(activity, listener);
        detector.setOnDoubleTapListener(listener);

        View contentView = activity.findViewById(android.R.id.content);
        if (contentView != null) {
            contentView.setOnTouchListener(touchListener);
            attachTouchListeners((ViewGroup) contentView);
        }
    }

    private static void attachTouchListeners(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View child = viewGroup.getChildAt(i);

            if (child instanceof ViewGroup) {
                attachTouchListeners((ViewGroup) child);
            } else {
                child.setOnTouchListener(touchListener);
            }
        }
    }

    public static void detach(Activity activity) {
        CommonGestureListener.activity = null;
        detector = null;
        View contentView = activity.findViewById(android.R.id.content);
        if (contentView != null) {
            contentView.setOnTouchListener(null);
            detachTouchListeners((ViewGroup) contentView);
        }
    }

    private static void detachTouchListeners(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View child = viewGroup.getChildAt(i);

            if (child instanceof ViewGroup) {
                detachTouchListeners((ViewGroup) child);
            } else {
                child.setOnTouchListener(null);
            }
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent event, MotionEvent event1, float velocityX,float velocityY)
    {
        float dX = Math.abs(event.getX() - event1.getX());
        float dY = Math.abs(event.getY() - event1.getY());

        if(dY > 250)
        {
            if(dX > 250 || Math.abs(velocityY) < 200)
                return false;

            if(event.getY() - event1.getY() > 120)
            {
                sendGestureEvent(SessionVideoRecorder.EventType.Scroll_Up_Event , event , event1);
            }
            else if(event1.getY() - event.getY() > 120)
            {
                sendGestureEvent(SessionVideoRecorder.EventType.Scroll_Down_Event , event, event1);
            }
        }
        else
        {
            if(Math.abs(velocityX) < 200)
                return false;

            if(event.getX() - event1.getX() > 120)
            {
                sendGestureEvent(SessionVideoRecorder.EventType.Scroll_Left_Event , event, event1);

            }
            else if(event1.getX() - event.getX() > 120)
            {
                sendGestureEvent(SessionVideoRecorder.EventType.Scroll_Right_Event , event,event1);
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {


    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {


    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {


        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {


        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {

        // called for each event of the second tap: the double tap is recorded once, when it ends
        if (e.getActionMasked() == MotionEvent.ACTION_UP)
            sendGestureEvent(SessionVideoRecorder.EventType.Double_Event , e , null);

        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {


        return false;
    }

    private void sendGestureEvent(SessionVideoRecorder.EventType type, MotionEvent event1, MotionEvent event2)
    {
        View rootDecorView = activity.getWindow().getDecorView().getRootView();
        View targetView = DeviceUtils.findViewAt((ViewGroup)rootDecorView, (int)event1.getRawX(), (int)event1.getRawY());

        Point point1 = null;
        if(event1 != null)
        {
            point1 = new Point((int)event1.getRawX(), (int)event1.getRawY());
        }
        Point point2= null;
        if(event2 != null)
        {
            point2 = new Point((int)event2.getRawX(), (int)event2.getRawY());
        }
        new SessionVideoRecorder().recordEvent(rootDecorView, type, targetView,point1, point2, activity, activity.getApplicationContext());
    }
}
