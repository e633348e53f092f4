package velverix.context.counthandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import velverix.analytics.handler.EventSender;
import velverix.constants.Constants.CampaignTypes.CampaignType;

/**
 * Receiver of a campaign notification's action buttons ("bi" = the button's campaign type code).
 */
public class ActionEventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			int buttonCode = intent.getIntExtra("bi", 0);
			for (CampaignType type : CampaignType.values()) {
				if (type.getCode() == buttonCode) {
					EventSender.sendEventWithContext(type.getAnalyticsName(),
							intent.getStringExtra("i"), null, context);
				}
			}
			if ("exturl".equals(intent.getStringExtra("r"))) {
				NotificationEventReceiver.openUrl(context, intent.getStringExtra("u"));
			}
			NotificationEventReceiver.cancelNotification(context, intent.getIntExtra("n", 0));
		} catch (Exception e) {
		}
	}
}
