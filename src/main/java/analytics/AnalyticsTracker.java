package analytics;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import ralrarex.android.ui.IApplication;

/**
 * Static wrapper around a single GA tracker. At most one session is open at a time, and
 * activeAccountId names its account.
 */
public final class AnalyticsTracker
{
	/** Google Analytics tracker object. */
	private static GoogleAnalyticsTracker	tracker;
	private static String	activeAccountId;

	private static String	primaryAccountId	= "UA-XXXXXXXX-2";
	private static String	secondaryAccountId	= "UA-XXXXXXXX-1";

	public static void startTracking()
	{
		startSession(primaryAccountId);
	}

	public static void trackPage(final String thePage)
	{
		trackPageInSection(thePage, null);
	}

	protected static void trackPageInSection(String thePage, final String theSection)
	{
		if (tracker != null)
		{
			final IApplication application = IApplication.getInstance();
			// Select the appropriate GA account.
			String accountId = primaryAccountId;
			// A non-empty section sends the hit to the secondary account, while null or "" stays
			// on the primary. Each switch stops and restarts the session.
			if (theSection != null && theSection.length() > 0)
				accountId = secondaryAccountId;

			// Start a new tracking session if the account ID has changed.
			if (activeAccountId == null || !activeAccountId.equals(accountId))
				startSession(accountId);

			// Construct the page name
			if (thePage == null)
				thePage = "";
			if (!thePage.startsWith("/"))
				thePage = "/" + thePage;
			// Example: page "menu", package "a.b" and section "s" give "/a.b/menu/s".
			thePage = "/" + application.getPackageName() + thePage;

			// Section name supplied?
			if (theSection != null && theSection.length() > 0)
			{
				tracker.b(theSection);

				// Append the section name to the page name.
				thePage += "/" + theSection;
			}

			tracker.a(thePage);

			// Flush the tracker data (hit).
			flushTracker();
		}
	}

	/** Stop GA tracking. */
	public static void stopTracking()
	{
		if (tracker != null)
		{
			tracker.d();
		}

		// Once cleared, trackPage does nothing until startTracking opens a session again.
		tracker = null;
		activeAccountId = null;
	}

	/**
	 * Begin a GA tracking session.
	 * 
	 * @param theAccountId
	 *            GA account id
	 */
	private static void startSession(final String theAccountId)
	{
		// stopTracking also clears activeAccountId, which is set again below.
		if (tracker != null)
			stopTracking();

		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start(theAccountId, IApplication.getInstance());
		activeAccountId = theAccountId;
	}

	public static void flushTracker()
	{
		// Flush the tracker data (hit).
		if (tracker != null)
			tracker.b();
	}
}
