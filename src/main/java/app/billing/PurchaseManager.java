/*
 * A singleton in-app billing handler built on a base purchase manager. It declares the product
 * catalogue, handles delivered and revoked purchases, and saves and restores per-item counts.
 * Requests enter through processRequest, which shows a dialog, delivers directly, opens a ShopForm
 * or revokes, and then hands off to onPurchased or onRevoked. applyEffects, save, load and
 * reportRecords all walk the PageMeta objects attached to the entries from getOwnedItems. The
 * static session, gameState and app references are filled only when awaitResult first builds the
 * instance, so every other method assumes that call has happened.
 */
package app.billing;

import app.cache.PageEntry;
import app.cache.PageMeta;
import app.cache.Location;
import app.battle.Dialog;
import game.GameState;
import app.forms.ShopForm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import ralrarex.android.loop.BaseTask;
import ralrarex.android.loop.GameLoop;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.LocaleStrings;
import ralrarex.android.util.ObfuscatedString;
import ralrarex.android.util.DataStreams;

/**
 * Uses the inherited instance, emptyText, getOwnedItems and initItems members of the same-named
 * base class.
 */
public final class PurchaseManager extends app.cache.PurchaseManager
{
	/**
	 * Set by the constructor and null until awaitResult runs. isBeforeCutoff and the request
	 * handlers read them statically.
	 */
	protected static GameLoop session;
	protected static GameState  gameState;
	protected static IApplication app;

	/**
	 * Private, so the only way to get an instance is awaitResult, which also fills the static
	 * references.
	 */
	private PurchaseManager()
	{
		app = IApplication.getInstance();
		session = app.getGameLoop();
		gameState = GameState.getInstance();

		// Base64-encoded RSA public key
		emptyText = new ObfuscatedString("YOUR_BASE64_ENCODED_PUBLIC_KEY");
	}

	/**
	 * The first call constructs the manager and stores it in the inherited instance field. Later
	 * calls return that same object.
	 */
	public static PurchaseManager awaitResult()
	{
		if(instance == null)
			instance = new PurchaseManager();

		return (PurchaseManager)instance;
	}

	// true when the time lies before 15 July 2014 in the game's time zone
	private static boolean isBeforeCutoff(long time)
	{
		// The cutoff starts as the current time, and set() then overwrites its date and time
		// fields in the game's time zone.
		Calendar cutoff = Calendar.getInstance();
		cutoff.setTimeZone(gameState.currentTimeZone());
		cutoff.set(2014, 6, 15, 0, 0, 0);

		Calendar current = Calendar.getInstance();
		current.setTimeZone(gameState.currentTimeZone());
		current.setTimeInMillis(time);

		// Only a strictly negative difference counts as before. A time equal to the cutoff is
		// treated as on or after it.
		return (current.getTimeInMillis() - cutoff.getTimeInMillis()) < 0;
	}

	/**
	 * Sorts the owned entries' PageMeta objects by ascending priority, then passes value through
	 * each active one in turn, so each apply receives the previous result.
	 */
	public final int applyEffects(int value)
	{
		Vector vector = getOwnedItems();
		Vector sorted = new Vector();

		for(int i = 0; i < vector.size(); i++)
		{
			PageEntry entry = (PageEntry)vector.elementAt(i);
			PageMeta info = entry.info;

			if(info != null)
			{
				boolean inserted = false;

				// Insertion sort: the new item goes before the first item with a strictly greater
				// priority, so equal priorities keep their list order. For priorities 3, 1, 3 the
				// order becomes 1, then the first 3, then the second 3.
				for(int j = 0; j < sorted.size(); j++)
				{
					PageMeta existing = (PageMeta)sorted.elementAt(j);

					if(info.getPriority() < existing.getPriority())
					{
						inserted = true;
						sorted.insertElementAt(info, j);
						break;
					}
				}

				if(!inserted)
					sorted.addElement(info);
			}
		}

		for(int i = 0; i < sorted.size(); i++)
		{
			PageMeta m = (PageMeta)sorted.elementAt(i);

			// Inactive metadata is skipped, so value passes through unchanged for it.
			if(m == null || !m.isActive())
				continue;

			value = m.apply(value);
		}

		return value;
	}
	
	/**
	 * Format: an int item count, then for each entry that has metadata, its label string followed
	 * by its int count. Entries without metadata are not written.
	 */
	public final void save(ByteArrayOutputStream stream) throws IOException
	{
		Vector vector = getOwnedItems();
		Vector items = new Vector();

		for(int i = 0; i < vector.size(); i++)
		{
			PageEntry entry = (PageEntry)vector.elementAt(i);

			if(entry.info != null)
				items.addElement(entry.info);
		}

		DataStreams.writeInt(stream, items.size());

		for(int i = 0; i < items.size(); i++)
		{
			PageMeta m = (PageMeta)items.elementAt(i);

			DataStreams.writeString(stream, m.entry.getLabel());
			DataStreams.writeInt(stream, m.getCount());
		}
	}

	/**
	 * Wraps the stream overload and returns the bytes that load expects.
	 */
	public final byte[] save() throws IOException
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		save(stream);
		return stream.toByteArray();
	}

	/**
	 * A null or empty array leaves all items untouched.
	 */
	public final void load(byte[] data) throws IOException
	{
		if(data == null || data.length == 0)
			return;

		Vector vector = getOwnedItems();
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		int length = DataStreams.readInt(stream);

		for(int i = 0; i < length; i++)
		{
			String name = DataStreams.readString(stream);
			int count = DataStreams.readInt(stream);

			// Records whose name matches no owned label are read and ignored. If several entries
			// share a label, each one gets the record.
			for(int j = 0; j < vector.size(); j++)
			{
				PageEntry entry = (PageEntry)vector.elementAt(j);

				if(!name.equals(entry.getLabel()))
					continue;
					
				if(entry.info == null)
					entry.info = new PageMeta(entry);

				// apply receives the current count minus the stored count. For example, current 5
				// and stored 3 gives apply(2).
				int a = (entry.info.getCount() - count);
				entry.info.apply(a);
			}
		}
		
		// Reached only if every read succeeded. Read exceptions propagate to the caller.
		stream.close();
	}		

	@Override
	public final boolean processRequest(Location l)
	{
		boolean processed = false;

		// Requests that carry both a name and a value show a dialog with the decoded text and are
		// delivered at once.
		if(l.hasName() && l.value != null)
		{
			session.addTask(Dialog.create(l.index, ObfuscatedString.toText(l.value), ""));
			onPurchased(l);
			return true;
		}

		if(l.level == 0)
		{
			String itemId = ObfuscatedString.toText(l.file);
			String itemTk = ObfuscatedString.toText(l.base);

			boolean allowed = false;

			// The request is allowed only when its decoded file id equals one of the entries in
			// gameState.village.names. With no village, nothing is allowed.
			if(gameState.village != null)
			{
				for(int i = 0; i < gameState.village.names.size(); i++)
				{
					Object t = gameState.village.names.elementAt(i);

					if(t.equals(itemId))
					{
						allowed = true;
						break;
					}
				}
			}
			
			if(allowed)
			{
				// The ad branch sets the top task's setting to -1 and saves, and save failures are
				// swallowed.
				if(itemTk.equals("ad"))
				{
					session.getTopTask().setSettingValue(0x000B0000, -1);
					
					try	{ gameState.saveGame(); }
					catch(Exception e)	{ }
				}
				else if(itemTk.equals("medal"))
				{
				}

				// Calls the base onPurchased, not this class's override, so the ad and medal
				// handling in onPurchased below does not run for allowed items.
				super.onPurchased(l);
				return true;
			}

			// Medal requests tied to a page are checked against a limit first.
			if(l.hasPage() && l.base.equalsText("medal"))
			{
				// If the current day plus the request's value exceeds 999 (for example, day 990
				// plus 10 gives 1000), the request is not delivered and false is returned. The
				// page only gains metadata when its record is at or after the cutoff.
				if((gameState.currentDay() + l.state.getIntValue()) > 999)
				{
					if(l != null && l.page != null && l.page.getRecord() != null && 
					   !isBeforeCutoff(l.page.getRecord().getTime()) && l.page.info == null)
						l.page.info = new PageMeta(l.page);

					return false;
				}

				// Page records at or after the cutoff have their metadata created if needed and
				// marked used.
				if(l != null && l.page != null && l.page.getRecord() != null && 
				   !isBeforeCutoff(l.page.getRecord().getTime()))
				{
					if(l.page.info == null)
						l.page.info = new PageMeta(l.page);
				
					l.page.info.markUsed();
				}
			}

			// Strict requests go through a ShopForm task, and the rest are delivered immediately.
			if(l.strict)
				session.addTask(new ShopForm(l));
			else
				onPurchased(l);
		}
		else if(l.level == 1)
		{
			onRevoked(l);
		}

		// Every path reaching here returns true, including levels other than 0 and 1, which do
		// nothing.
		processed = true;

		return processed;
	}

	/**
	 * Each catalogue row holds seven strings passed to initItems: the third is the product id, the
	 * fourth a label chosen by locale, and the fifth a button caption. The ad row is followed by
	 * 45 medal rows in ten-row groups, with five rows in the last group. The English label joins
	 * to "Medals||Medals", three pipe-separated parts with an empty middle.
	 */
	public final void connectService()
	{
		boolean jap = LocaleStrings.isJapanese(); 
		String a = "|";
		initItems

		(
			new String[][]
			{
				{ "0", "0000", "ad_off_case0",			jap ? "広告OFF+横回転" : "Remove ads", 					jap ? "価格を見る" : "buy", "1", "月額：画面下部の広告を解除し<br>さらに横画面を設定可能です。", },

				{ "10", "0100", "medal_10_case0_00",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "11", "0100", "medal_10_case0_01",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "12", "0100", "medal_10_case0_02",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "13", "0100", "medal_10_case0_03",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "14", "0100", "medal_10_case0_04",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "15", "0100", "medal_10_case0_05",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "16", "0100", "medal_10_case0_06",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "17", "0100", "medal_10_case0_07",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "18", "0100", "medal_10_case0_08",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "19", "0100", "medal_10_case0_09",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },

				{ "100", "0100", "medal_35_case0_00",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "101", "0100", "medal_35_case0_01",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "102", "0100", "medal_35_case0_02",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "103", "0100", "medal_35_case0_03",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "104", "0100", "medal_35_case0_04",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "105", "0100", "medal_35_case0_05",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "106", "0100", "medal_35_case0_06",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "107", "0100", "medal_35_case0_07",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "108", "0100", "medal_35_case0_08",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "109", "0100", "medal_35_case0_09",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },

				{ "200", "0100", "medal_100_case0_00",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "201", "0100", "medal_100_case0_01",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "202", "0100", "medal_100_case0_02",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "203", "0100", "medal_100_case0_03",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "204", "0100", "medal_100_case0_04",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "205", "0100", "medal_100_case0_05",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "206", "0100", "medal_100_case0_06",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "207", "0100", "medal_100_case0_07",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "208", "0100", "medal_100_case0_08",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "209", "0100", "medal_100_case0_09",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },

				{ "300", "0100", "medal_200_case0_00",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "301", "0100", "medal_200_case0_01",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "302", "0100", "medal_200_case0_02",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "303", "0100", "medal_200_case0_03",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "304", "0100", "medal_200_case0_04",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "305", "0100", "medal_200_case0_05",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "306", "0100", "medal_200_case0_06",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "307", "0100", "medal_200_case0_07",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "308", "0100", "medal_200_case0_08",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "309", "0100", "medal_200_case0_09",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },

				{ "400", "0100", "medal_500_case0_00",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "401", "0100", "medal_500_case0_01",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "402", "0100", "medal_500_case0_02",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "403", "0100", "medal_500_case0_03",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
				{ "404", "0100", "medal_500_case0_04",	jap ? "ﾒﾀﾞﾙ|枚|枚ｾｯﾄ" : "Medals|" + a + "Medals", 			jap ? "価格を見る" : "buy", "0", "", },
			}
		);
	}

	@Override
	public final void onPurchased(Location l)
	{
		String item = ObfuscatedString.toText(l.base);
		int count = l.state.getIntValue();
		// The delivered request is dropped first, so the saves below no longer hold it.
		super.onPurchased(l);

		if(item.equals("ad"))
		{
			// Same setting change as the allowed-ad path, plus clearing record slot 27 before the
			// save.
			session.getTopTask().setSettingValue(0x000B0000, -1);
			gameState.record.ints[27] = 0;
			
			try	{ gameState.saveGame(); }
			catch(Exception e)	{ }
			
			// The script is played only for strict requests, and any exception from it is ignored.
			if(l.strict)
			{
				try
				{
					gameState.scripts[196].play();
				}
				catch(Exception e)
				{
				}
			}
		}
		else if(item.equals("medal"))
		{
			// Requests that carry a name credit their medal count directly.
			if(l.hasName())
			{
				gameState.addMedals(count);
			}
			else
			{
				// Slot 27 is cleared and saved only when it holds 1, which avoids an extra save
				// otherwise.
				if(gameState.record.ints[27] == 1)
				{
					gameState.record.ints[27] = 0;
					
					try { gameState.saveGame(); }
					catch(Exception e)	{ }
				}
			
				if(l.page !=  null)
				{
					// Page records at or after the cutoff are marked used instead of crediting
					// medals. Earlier records, or pages without a record, credit the count. With
					// no page at all, nothing is credited.
					if(l != null && l.page != null && l.page.getRecord() != null && 
						!isBeforeCutoff(l.page.getRecord().getTime()))
					{
						if(l.page.info == null)
							l.page.info = new PageMeta(l.page);
					
						l.page.info.markUsed();
					}
					else
					{
						gameState.addMedals(count);
					}
				}
			}
		}
	}

	/**
	 * For ads, it restores the orientation setting and saves. For every item, it then lets the
	 * base class finish the revocation.
	 */
	@Override
	public final void onRevoked(Location l)
	{
		String item = ObfuscatedString.toText(l.base);
		l.state.getIntValue();

		if(item.equals("ad"))
		{
			int a = app.getOrientation();

			// In landscape the orientation is advanced by one step, wrapping modulo 4. For
			// example, orientation 3 becomes 0.
			if(app.getWidth() > app.getHeight())
				a = (((a + 1) % 4));
			
			int f = a;

			session.getTopTask().setSettingValue(0x000B0000, f);
			
			try
			{
				gameState.saveGame();
			}
			catch(Exception e)
			{
			}
		}
		else if(item.equals("medal"))
		{
		}

		super.onRevoked(l);
	}

	/**
	 * Reports updating whenever the base class does. Otherwise it is true only if task slot 0
	 * holds a running task whose id is neither 0 nor 1.
	 */
	@Override
	public final boolean isUpdating()
	{
		boolean updating = true;

		if(super.isUpdating() == false)
		{
			updating = false;

			// The bound of 1 means only slot 0 is examined.
			for(int i = 0; i < 1; i++)
			{
				BaseTask task = session.getTask(i);

				if(task != null && task.isRunning())
				{
					int id = task.getTaskId();

					if(id == 0 || id == 1)
						continue;

					updating = true;
					break;
				}
			}
		}

		return updating;
	}

	/**
	 * Sums the counts of all active metadata on owned entries. With no owned entries, or none
	 * active, the result is 0.
	 */
	public final int reportRecords()
	{
		Vector vector = getOwnedItems();
		int count = 0;

		for(int i = 0; i < vector.size(); i++)
		{
			PageEntry entry = (PageEntry)vector.elementAt(i);
			PageMeta info = entry.info;

			if(info == null || !info.isActive())
				continue;

			count += info.getCount();
		}

		return count;
	}
}
