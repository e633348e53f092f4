package velverix.context.counthandler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.sql.Date;
import java.util.Timer;
import java.util.TimerTask;

import velverix.activitysdk.Api;
import velverix.context.utils.DeviceUtils;
import velverix.context.utils.PreferenceStore;

/**
 * Schedules the repeating broadcast to DataSyncReceiver that drives periodic data upload.
 */
public class SyncAlarmScheduler {

	private static int retryCount = 50;
	private static Context context = null;

	public SyncAlarmScheduler(Context context) {
		this.context = context;
	}

	public void startSyncAlarm() {
		try {

			String deviceId = Api.getDeviceId(context);
			// Without a device id, this reschedules itself one second later and keeps doing so
			// while the id stays empty.
			if (deviceId == null || deviceId.length() <= 0) {
				// retry once the device id is available
				new Timer().schedule(new TimerTask() {

					@Override
					public void run() {
						startSyncAlarm();
					}
				}, 1 * 1000);

				return;
			}

			long repeatTime = 15 * (60 * 1000); // 15 min
			long pendingTimemills = 0;
			long appLastTickedTime = PreferenceStore.getLong("appLastTickedTime",
					this.context);
			long current = System.currentTimeMillis();

			// Fires after 10 s on the first run or when a tick is overdue; otherwise it waits out
			// the rest of the 15 minutes, e.g. last tick 6 min ago gives 540000 ms.
			if (appLastTickedTime <= 0) {
				pendingTimemills = 10 * 1000;
			} else if (current - appLastTickedTime >= repeatTime) {
				pendingTimemills = 10 * 1000;
			} else if (current - appLastTickedTime < repeatTime) {
				pendingTimemills = repeatTime - (current - appLastTickedTime);
			}

			DeviceUtils
					.debugLog("AppICE startUploadProcess data repeat time : "
							+ pendingTimemills
							+ " , "
							+ repeatTime
							+ " , "
							+ (current - appLastTickedTime)
							+ " , "
							+ new Date(appLastTickedTime).toLocaleString()
							+ " , " + new Date(current).toLocaleString());

			Intent intentToFire = new Intent(context, DataSyncReceiver.class);
			// Request code 100 and FLAG_UPDATE_CURRENT make repeated calls reuse one
			// PendingIntent, so the alarm is replaced rather than duplicated.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					100, intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);

			// The elapsed-realtime clock ignores wall-clock changes, so the wall-clock gap is
			// applied as an offset from elapsedRealtime.
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + pendingTimemills, repeatTime, pendingIntent);

		} catch (Exception e) {
		}

	}

	public void cancelSyncAlarm() {
		try {
			Intent intentToFire = new Intent(context, DataSyncReceiver.class);
			// same request code as in startSyncAlarm so the scheduled alarm matches
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					100, intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		} catch (Exception e) {
		}

	}

}
