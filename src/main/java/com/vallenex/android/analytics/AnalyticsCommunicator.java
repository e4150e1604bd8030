/*
 * Declares a communicator type that is also a singleton; its nested Builder creates the URL
 * communicator from a context and a certificate resource.
 */
package com.vallenex.android.analytics;

import android.content.Context;

import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Singleton;

interface AnalyticsCommunicator extends Communicator, Singleton
{
	class Builder
	{
		public static void initialize(Context context, int certificate)
		{
			 // Uses the application context when there is one, and otherwise the context as given.
			 AnalyticsUrlCommunicator.instantiate((context.getApplicationContext() != null) ? context.getApplicationContext() : context, certificate);
		}
	}
}
