package velverix.context.storage;

import org.json.JSONObject;

import velverix.activitysdk.ContextData;

/**
 * A campaign's rule: its "sd".."ed" window (wall-clock millis) against the current context.
 */
public class CampaignRule {

	private JSONObject campaign = null;

	public CampaignRule(String json) {
		try {
			campaign = new JSONObject(json);
		} catch (Exception e) {
		}
	}

	public boolean isValid() {
		return campaign != null && campaign.has("_id") && campaign.has("t");
	}

	/**
	 * @return 0 when the context's date is inside the window, -2 when the
	 *         window has not started yet, -1 when it is over
	 */
	public int evaluate(ContextData contextData) {
		long now = contextData.getDate();
		if (now < campaign.optLong("sd", 0)) {
			return -2;
		}
		if (now > campaign.optLong("ed", Long.MAX_VALUE)) {
			return -1;
		}
		return 0;
	}
}
