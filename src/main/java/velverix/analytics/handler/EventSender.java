package velverix.analytics.handler;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Records campaign events (received, viewed, clicked, ...) through AnalyticsTracker.
 */
public class EventSender {

	public static void sendEventWithContext(String key, String campaignId,
			HashMap<String, String> details, Context context) {
		Map<String, Object> params = null;
		if (details != null) {
			params = new HashMap<String, Object>(details);
		}
		AnalyticsTracker.getInstance(context).recordEventWithCampaign(key,
				campaignId, params, 1, 0);
	}
}
