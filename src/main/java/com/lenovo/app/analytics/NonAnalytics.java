/*
 * Fallback backend that drops every event, logging a debug line when logging is on.
 */
package com.lenovo.app.analytics;

import android.content.Context;

class NonAnalytics implements IAnalytics
{

	public NonAnalytics()
	{
	}

	@Override
	public void publish(Context context, AnalyticsEvent event)
	{
		AnalyticsLogger.d("This is NonAnalytics, do nothing !");
	}

}
