/*
 * Forwards events to one backend, chosen on the first publish with a non-null context: UE if its
 * provider resolves, else checkin, else a no-op; the choice is then kept.
 */
package com.lenovo.app.analytics;

import android.content.Context;

public class AnalyticsAgent implements IAnalytics
{

	private static AnalyticsAgent _INSTANCE;
	private IAnalytics mAnalytics;

	public static AnalyticsAgent getInstance()
	{
		if (_INSTANCE == null)
		{
			_INSTANCE = new AnalyticsAgent();
		}
		return _INSTANCE;
	}

	@Override
	public void publish(Context context, AnalyticsEvent event)
	{
		// A null context drops the event without choosing a backend.
		if (context != null)
		{
			if (null == mAnalytics)
			{
				if (AnalyticsDeviceUtil.useUe(context))
				{
					mAnalytics = new AvatarAnalytics();
				}
				else if (AnalyticsDeviceUtil.useCheckin(context))
				{
					mAnalytics = new CheckinAnalytics();
				}
				else
				{
					mAnalytics = new NonAnalytics();
				}
			}
			mAnalytics.publish(context, event);
		}
	}

}
