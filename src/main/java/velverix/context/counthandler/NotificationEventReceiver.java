package velverix.context.counthandler;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URLDecoder;
import java.util.HashMap;

import velverix.analytics.handler.EventSender;
import velverix.constants.Constants.CampaignTypes.CampaignType;

/**
 * Receiver of a campaign notification's tap ("f" = "c") and dismissal ("f" = "d").
 */
public class NotificationEventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String campaignId = intent.getStringExtra("i");
			HashMap<String, String> details = new HashMap<String, String>();
			if (intent.getStringExtra("t") != null) {
				details.put("camp_type", "transactional");
			}
			if ("c".equals(intent.getStringExtra("f"))) {
				EventSender.sendEventWithContext(CampaignType.CmpTypeClicked.getAnalyticsName(),
						campaignId, details, context);
				if ("exturl".equals(intent.getStringExtra("r"))) {
					openUrl(context, URLDecoder.decode(intent.getStringExtra("u"), "UTF-8"));
				} else {
					Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
					if (launch != null) {
						String customData = intent.getStringExtra("ex");
						if (customData != null) {
							launch.putExtra("cdata", URLDecoder.decode(customData, "UTF-8"));
						}
						launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(launch);
					}
				}
				cancelNotification(context, intent.getIntExtra("n", 0));
			} else if ("d".equals(intent.getStringExtra("f"))) {
				EventSender.sendEventWithContext(CampaignType.CmpTypeDeleted.getAnalyticsName(),
						campaignId, details, context);
			}
		} catch (Exception e) {
		}
	}

	static void openUrl(Context context, String url) {
		if (!url.startsWith("https://") && !url.startsWith("http://")) {
			url = "http://" + url;
		}
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(browser);
	}

	static void cancelNotification(Context context, int notificationId) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(notificationId);
	}
}
