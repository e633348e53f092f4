package velverix.analytics.listeners;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import velverix.context.utils.DeviceUtils;

public class WindowCallbackWrapper implements Window.Callback {

    final String tag = "ActivityWindowCallback";
    public Window.Callback previousCallback;
    Activity activity;
    public static boolean screenResumePending = false;
    private float startX = 0, endX = 0, startY = 0, endY=0;
    public WindowCallbackWrapper(Window.Callback callback , Activity currActivity) {
        previousCallback = callback;
        activity = currActivity;
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if(event != null)
        {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                {
                    new SessionVideoRecorder().recordEvent(activity.getWindow().getDecorView().getRootView(), SessionVideoRecorder.EventType.Key_Back_Event, null, null, null, activity, activity.getApplicationContext());
                }
            }
        }

        if (previousCallback != null) {
            return previousCallback.dispatchKeyEvent(event);
        }
        return false;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        if (previousCallback != null) {
            return previousCallback.dispatchKeyShortcutEvent(event);
        } else
            return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        View rootDecorView = activity.getWindow().getDecorView().getRootView();
        View targetView = DeviceUtils.findViewAt((ViewGroup) rootDecorView, (int) ev.getX(), (int) ev.getY());
        if(targetView != null)
        {
            if(ev.getAction() == MotionEvent.ACTION_DOWN)
            {
                startX = 0;
                endX = 0;
                startY = 0;
                endY=0;
            }
        }
        else if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            startX = ev.getRawX();
            startY = ev.getRawY();
        }
        else if(startX != 0 && ev.getAction() == MotionEvent.ACTION_UP)
        {
            endX = ev.getRawX();
            endY = ev.getRawY();

            if(Math.abs(startY - endY) > 250)
            {
                if( Math.abs(startX - endX) > 250)
                {
                    // a diagonal swipe is no scroll: nothing is recorded
                }
                else if( startY - endY >  120)
                {
                    new SessionVideoRecorder().recordEvent(rootDecorView, SessionVideoRecorder.EventType.Scroll_Up_Event, targetView, new Point((int)startX, (int)startY),
                            new Point((int)endX, (int)endY), activity, activity.getApplicationContext());
                }
                else if(endY - startY > 120)
                {
                    new SessionVideoRecorder().recordEvent(rootDecorView, SessionVideoRecorder.EventType.Scroll_Down_Event, targetView, new Point((int)startX, (int)startY),
                            new Point((int)endX, (int)endY), activity, activity.getApplicationContext());
                }
            }else
            {
                if((startX - endX) >= 0 && Math.abs(startX - endX) > 120)
                {
                    new SessionVideoRecorder().recordEvent(rootDecorView, SessionVideoRecorder.EventType.Scroll_Left_Event, targetView, new Point((int)startX, (int)startY),
                            new Point((int)endX, (int)endY), activity, activity.getApplicationContext());
                }else if((startX - endX) <= 0 && Math.abs(endX - startX) > 120)
                {
                    new SessionVideoRecorder().recordEvent(rootDecorView, SessionVideoRecorder.EventType.Scroll_Right_Event, targetView, new Point((int)startX, (int)startY),
                            new Point((int)endX, (int)endY), activity, activity.getApplicationContext());
                }
            }

        }

        if (targetView != null && ev.getAction() == MotionEvent.ACTION_DOWN) {

            if (targetView instanceof View) {
                new SessionVideoRecorder().recordEvent(rootDecorView, SessionVideoRecorder.EventType.Touch_Event, targetView, new Point((int) ev.getRawX(), (int) ev.getRawY()), null, activity, activity.getApplicationContext());
            }
        }
        if (previousCallback != null) {
            return previousCallback.dispatchTouchEvent(ev);
        }
        return false;
    }


    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        if (previousCallback != null) {
            return previousCallback.dispatchTrackballEvent(event);
        } else
            return false;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {

        if (previousCallback != null) {
            return previousCallback.dispatchGenericMotionEvent(event);
        } else
            return false;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {

        if (previousCallback != null) {
            return previousCallback.dispatchPopulateAccessibilityEvent(event);
        } else
            return false;
    }

    @Override
    public View onCreatePanelView(int featureId) {
        if (previousCallback != null) {
            return previousCallback.onCreatePanelView(featureId);
        } else
            return null;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        if (previousCallback != null) {
            return previousCallback.onCreatePanelMenu(featureId, menu);
        } else
            return false;
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        if (previousCallback != null) {
            return previousCallback.onPreparePanel(featureId, view, menu);
        } else
            return false;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (previousCallback != null) {
            return previousCallback.onMenuOpened(featureId, menu);
        } else
            return false;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (previousCallback != null) {
            return previousCallback.onMenuItemSelected(featureId, item);
        } else
            return false;
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        if (previousCallback != null) {
            previousCallback.onWindowAttributesChanged(attrs);
        }
    }

    @Override
    public void onContentChanged() {
        if (previousCallback != null) {
            previousCallback.onContentChanged();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (previousCallback != null) {
            previousCallback.onWindowFocusChanged(hasFocus);
        }

        try {
            if (SessionVideoRecorder.recordingStarted) {
                SessionVideoRecorder.recordingStarted = false;
                new SessionVideoRecorder().recordEvent(activity.getWindow().getDecorView(), SessionVideoRecorder.EventType.Screen_Resume_Event, null, null, null, activity, activity.getApplicationContext());
            }
        } catch (Exception ex) {
        }

    }

    @Override
    public void onAttachedToWindow() {
        if (previousCallback != null) {
            previousCallback.onAttachedToWindow();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (previousCallback != null) {
            previousCallback.onDetachedFromWindow();
        }
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        if (previousCallback != null) {
            previousCallback.onPanelClosed(featureId, menu);
        }
    }

    @Override
    public boolean onSearchRequested() {
        if (previousCallback != null) {
            return previousCallback.onSearchRequested();
        } else
            return false;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        if (previousCallback != null) {
            return previousCallback.onSearchRequested(searchEvent);
        } else
            return false;
    }

    @SuppressLint("NewApi")
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {

        if (previousCallback != null) {
            return previousCallback.onWindowStartingActionMode(callback);
        } else
            return null;
    }

    @Nullable
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return null;
    }

    @SuppressLint("NewApi")
    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (previousCallback != null) {
            previousCallback.onActionModeStarted(mode);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onActionModeFinished(ActionMode mode) {
        if (previousCallback != null) {
            previousCallback.onActionModeFinished(mode);
        }
    }
}
