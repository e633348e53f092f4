package velverix.upload;

import android.util.Log;

import velverix.context.utils.DeviceUtils;

/**
 * The SDK's debug log: writes each line to logcat when debugging is enabled.
 */
public class ZipDataSender {

    private static final String TAG = "Velverix";

    public static void send(String data) {
        if (DeviceUtils.debugEnabled) {
            Log.d(TAG, data);
        }
    }
}
