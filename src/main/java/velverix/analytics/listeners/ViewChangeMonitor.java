package velverix.analytics.listeners;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;

public class ViewChangeMonitor {

    private static Activity hostActivity;
    private static TextChangeWatcher textWatcher = new TextChangeWatcher();
    private static EditText focusedEditText = null;

    private static void setHostActivity(Activity activity) {
        hostActivity = activity;
    }

    private static ViewTreeObserver.OnGlobalFocusChangeListener focusListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {

        private final String tag = "FocusChangeListener";
        @Override
        public void onGlobalFocusChanged(View prevFocusView, View newFocusView) {
            try {
                if (prevFocusView != null && prevFocusView instanceof EditText) {
                    EditText editText = (EditText) prevFocusView;
                    editText.removeTextChangedListener(textWatcher);

                    if (focusedEditText != null && editText == focusedEditText) {
                        new SessionVideoRecorder().recordEvent(hostActivity.getWindow().getDecorView().getRootView(), SessionVideoRecorder.EventType.Text_Edited_Event, editText, null,
                                null, hostActivity, hostActivity.getApplicationContext());
                    }
                    new SessionVideoRecorder().recordEvent(hostActivity.getWindow().getDecorView().getRootView(), SessionVideoRecorder.EventType.Text_Focused_Lost_Event, editText, null,
                            null, hostActivity, hostActivity.getApplicationContext());
                }
                if (newFocusView != null && newFocusView instanceof View) {
                    new SessionVideoRecorder().recordEvent(hostActivity.getWindow().getDecorView().getRootView(), SessionVideoRecorder.EventType.View_Select_Event, newFocusView, null,
                            null, hostActivity, hostActivity.getApplicationContext());
                }
            }catch(Exception e) {}

            try {
                if (newFocusView != null && newFocusView instanceof EditText) {
                    EditText editText = (EditText) newFocusView;
                    editText.addTextChangedListener(textWatcher);
                    focusedEditText = editText;
                    new SessionVideoRecorder().recordEvent(hostActivity.getWindow().getDecorView().getRootView(), SessionVideoRecorder.EventType.Text_Focused_Gain_Event, editText, null,
                            null, hostActivity, hostActivity.getApplicationContext());

                    new SessionVideoRecorder().recordEvent(hostActivity.getWindow().getDecorView().getRootView(), SessionVideoRecorder.EventType.Text_Editing_Event, editText, null,
                            null, hostActivity, hostActivity.getApplicationContext());
                }
            }catch(Exception e) {}
        }
    };


    public static boolean keyboardShown = false;
    public static int keyboardHeight = 0;
    private static ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        private final String tag = "LayoutListener";
        @Override
        public void onGlobalLayout() {
            keyboardHeight = computeKeyboardHeight(hostActivity);
            if (keyboardHeight <= 0) {
                if (keyboardShown == true) {
                    keyboardShown = false;
                    new SessionVideoRecorder().recordEvent(hostActivity.getWindow().getDecorView().getRootView(), SessionVideoRecorder.EventType.Keyboard_Hide_Event, null, null,
                            null, hostActivity, hostActivity.getApplicationContext());
                }
            } else {
                if (keyboardShown == false) {
                    new SessionVideoRecorder().recordEvent(hostActivity.getWindow().getDecorView().getRootView(), SessionVideoRecorder.EventType.Keyboard_Show_Event, null, null,
                            null, hostActivity, hostActivity.getApplicationContext());
                    keyboardShown = true;
                }
            }

        }

        // Height left over once the system bars and the visible frame are subtracted from the root view
        private int computeKeyboardHeight(Activity activity) {
            int navigationBarHeight = 0;
            int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navigationBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
            }

            int statusBarHeight = 0;
            resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
            }


            Rect r = new Rect();
            View view = activity.getWindow().getDecorView();
            view.getWindowVisibleDisplayFrame(r);
            ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);

            return contentView.getChildAt(0).getRootView().getHeight() - (navigationBarHeight + statusBarHeight + r.height());
        }
    };

    public static void attach(Activity activity) {
        setHostActivity(activity);
        ViewGroup group = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        if (group != null) {
            ViewTreeObserver observer = group.getViewTreeObserver();
            observer.addOnGlobalFocusChangeListener(focusListener);
            observer.addOnGlobalLayoutListener(layoutListener);
        }
    }

    public static void detach(Activity activity) {
        setHostActivity(activity);
        ViewGroup group = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        if (group != null) {
            ViewTreeObserver observer = group.getViewTreeObserver();
            observer.removeOnGlobalFocusChangeListener(focusListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                observer.removeOnGlobalLayoutListener(layoutListener);
            }
        }
    }

    static class TextChangeWatcher implements TextWatcher {

        private String tag = "TextWatcher";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }
}
