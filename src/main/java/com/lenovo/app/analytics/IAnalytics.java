/*
 * Common publish entry point shared by AnalyticsAgent and its backends.
 */
package com.lenovo.app.analytics;

import android.content.Context;

public interface IAnalytics
{
	public void publish(Context context, AnalyticsEvent event);
}
