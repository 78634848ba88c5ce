package app.billing.cache;

import ralrarex.android.util.LocaleStrings;

/**
 * Whether the shop shows how long purchased medals stay valid. The English shop speaks of getting
 * lots of medals instead, so only the other shops show it.
 */
public final class PageMetaHolder
{
	private PageMetaHolder()
	{
	}

	public static boolean isExpiryEnabled()
	{
		return !LocaleStrings.isEnglish();
	}
}
