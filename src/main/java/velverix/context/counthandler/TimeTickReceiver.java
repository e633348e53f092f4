package velverix.context.counthandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import velverix.analytics.handler.PackageChangeReceiver;

/**
 * Runs the feedback campaign check on every minute tick while registered.
 */
public class TimeTickReceiver extends BroadcastReceiver {

	private static TimeTickReceiver receiver = null;

	public static synchronized void setupTimeTickReceiver(Context context, boolean enable) {
		Context appContext = context.getApplicationContext();
		if (enable && receiver == null) {
			receiver = new TimeTickReceiver();
			appContext.registerReceiver(receiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		} else if (!enable && receiver != null) {
			try {
				appContext.unregisterReceiver(receiver);
			} catch (Exception e) {
			}
			receiver = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		PackageChangeReceiver.processCampaign(context);
	}
}
