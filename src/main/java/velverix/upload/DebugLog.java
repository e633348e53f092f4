package velverix.upload;

import android.util.Log;

import velverix.context.utils.DeviceUtils;

/**
 * The SDK's debug log: writes each line to logcat when debugging is enabled.
 */
public class DebugLog {

    private static final String TAG = "Velverix";

    public static void write(String data) {
        if (DeviceUtils.debugEnabled) {
            Log.d(TAG, data);
        }
    }
}
