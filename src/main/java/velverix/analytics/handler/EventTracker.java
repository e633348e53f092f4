package velverix.analytics.handler;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the host app's activities: the first one in the foreground starts
 * the session, the last one leaving ends it.
 */
public class EventTracker implements Application.ActivityLifecycleCallbacks {

	private static Application application = null;
	private static int startedActivities = 0;

	public static void register(Application app) {
		if (application != app) {
			application = app;
			startedActivities = 0;
			app.registerActivityLifecycleCallbacks(new EventTracker());
		}
	}

	/**
	 * Forgets the counted activities: the next one to start begins a new session.
	 */
	public static void nullify() {
		startedActivities = 0;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (startedActivities++ == 0) {
			AnalyticsTracker tracker = AnalyticsTracker.getInstance(application);
			tracker.startSession();
			tracker.recordEvent("App_Foreground", null, 1, 0);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (startedActivities > 0 && --startedActivities == 0) {
			AnalyticsTracker tracker = AnalyticsTracker.getInstance(application);
			tracker.recordEvent("App_Background", null, 1, 0);
			tracker.stopSession();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
