package velverix.analytics.handler;

import java.util.Map;

/**
 * One analytics event as AnalyticsTracker sends it.
 */
public class EventRecord {

	public String key;
	public Map<String, Object> params;
	public long timestamp;
	public long millis;
	public String cid;
	public String appId;
	public int duration;
}
