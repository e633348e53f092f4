package velverix.context.counthandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import velverix.analytics.handler.PackageChangeReceiver;

/**
 * Fired by the alarm set for a pending feedback campaign's start (and at boot):
 * checks the feedback campaigns again.
 */
public class DataBackupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PackageChangeReceiver.processCampaign(context);
	}
}
