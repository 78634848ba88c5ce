/*
 * Static helpers shared across the game: a binary codec for nullable primitive arrays and
 * matrices, drawing routines for a RenderCanvas, date formatting, random numbers and server URL
 * building. Each writeXxx method has a matching readXxx method, and they share one framing: a
 * marker byte of 1 means null; 0 is followed by an int length and then the elements, or nested
 * arrays for matrices. formatDateTime and drawColoredRect dereference the callback, so setCallback
 * must run before either is used. fetchServerFile builds on serverUrl, so connectServer must run
 * first.
 */
package game.storage;

import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import game.GameState;
import app.effects.GameHud;
import ralrarex.android.asset.HttpRequest;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.ui.RenderImage;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.TextBlock;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.LocaleStrings;
import ralrarex.android.util.ObfuscatedString;
import ralrarex.android.util.StringUtil;

import net.kairosoft.android.mujin.R;

/**
 * Utility class with static functions for use throughout the game.
 */
public final class GameUtils
{
	/**
	 * Game state set by setCallback; null until then, so the methods that use it fail before it is
	 * set.
	 */
	private static GameState	callback										= null;

	/**
	 * groups of loaded sprites, released by releaseSprites()
	 */
	public static Vector<RenderImage[]>	spriteGroups								= new Vector<RenderImage[]>();

	private static Vector<long[]>	longArrays									= new Vector<long[]>();

	private static int[]		buffer3											= new int[3];

	/**
	 * Index 0 steps y by -1, 1 steps x by +1, 2 steps y by +1 and 3 steps x by -1, so adding a row
	 * to a position moves one cell that way.
	 */
	public static final int[][]	DIRECTION_DELTAS								= { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
	/**
	 * direction names, in the order of DIRECTION_DELTAS
	 */
	public static final String[]	DIRECTION_NAMES								= { "UP", "RIGHT", "DOWN", "LEFT" };
	/**
	 * diagonal neighbour deltas
	 */
	public static int[][]		DIAGONAL_DELTAS									= { { 1, -1 }, { 1, 1 }, { -1, 1 },
					{ -1, -1 } };

	private static final int[]	SINE_TABLE										= new int[] { 0, 175, 349, 523, 698, 872,
					1045, 1219, 1392, 1564, 1736, 1908, 2079, 2250, 2419, 2588, 2756, 2924, 3090, 3256, 3420, 3584,
					3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018,
					6157, 6293, 6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660, 7771, 7880, 7986,
					8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336,
					9397, 9455, 9511, 9563, 9613, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9903, 9925, 9945, 9962,
					9976, 9986, 9994, 9998, 10000, };

	private static Random		random											= new Random();

	private static int[]		layoutBounds									= new int[4];
	private static int[]		layoutTemp3										= new int[3];
	private static int[]		layoutTemp2										= new int[2];

	private static long		timestamp;

	private static int			scrollOffset;

	private static int			selectionIndex;

	private static int			menuPage;

	private static int[]		scoreSlots										= new int[5];

	private static boolean		debugMode										= false;

	private static int			progressCounter;

	private static int			heldKeys;

	private static int			loadStep;

	private static int[]		activeFlags										= new int[] { 1 };

	/**
	 * Clamps each channel to 0..255 and packs them as 0xRRGGBB; for example (300, -5, 16) becomes
	 * (255, 0, 16), which is 0xFF0010.
	 */
	public static int packRgb(int r, int g, int b)
	{
		if (r < 0)
			r = 0;
		if (g < 0)
			g = 0;
		if (b < 0)
			b = 0;
		r = 0xFF < r ? 0xFF : r;
		g = 0xFF < g ? 0xFF : g;
		b = 0xFF < b ? 0xFF : b;
		return r << 16 | g << 8 | b;
	}

	/**
	 * Formats a time as year, 1-based month, and zero-padded day, hour, minute and second, each
	 * followed by its Japanese unit character.
	 */
	public static String formatDateTime(final long timeHex)
	{
		// The argument is scaled by 1000 before it is passed to the callback's calendarAt.
		final Calendar cal = callback.calendarAt(timeHex * 1000L);

		final int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, hence the +1 below; March reads as 2 and prints as 3.
		final int month = cal.get(Calendar.MONTH);
		final int day = cal.get(Calendar.DAY_OF_MONTH);
		final int hour = cal.get(Calendar.HOUR_OF_DAY);
		final int minute = cal.get(Calendar.MINUTE);
		final int second = cal.get(Calendar.SECOND);

		return year + "年" + (month + 1) + "月" + StringUtil.padLeft(day + "", 2, '0') + "日"
						+ StringUtil.padLeft(hour + "", 2, '0')
						+ "時"
						+ StringUtil.padLeft(minute + "", 2, '0') + "分" + StringUtil.padLeft(second + "", 2, '0')
						+ "秒";
	}

	/**
	 * Releases all loaded sprites, then gives the collector a chance to run.
	 */
	public static void releaseSprites()
	{
		RenderImage[] sprites;
		if (spriteGroups != null)
		{
			for (int i = 0; i < spriteGroups.size(); i++)
			{
				sprites = spriteGroups.elementAt(i);
				if (sprites != null)
				{
					// Only sprites that still hold a bitmap are recycled; null slots and sprites
					// without a bitmap are skipped, and spriteGroups itself is left as it is.
					for (int s = sprites.length - 1; s >= 0; s--)
					{
						if (sprites[s] != null)
						{
							if (sprites[s].getBitmap() != null)
							{
								sprites[s].recycle();
							}
						}
					}
				}
			}

			// After recycling, asks for a collection, yields and sleeps for 100 ms so memory can
			// be reclaimed; an interrupted sleep is ignored.
			System.gc();
			Thread.yield();
			try
			{
				Thread.sleep(100);
			}
			catch (final Exception e)
			{
			}
		}
	}

	public static void setCallback(final GameState gs)
	{
		callback = gs;
	}

	/**
	 * Writes a nullable byte array: 1 marks null, else 0, the length and the elements.
	 */
	public static void writeByteArray(final OutputStream stream, final byte[] param) throws IOException
	{
		if (param == null)
		{
			stream.write(1);
		}
		else
		{
			stream.write(0);
			DataStreams.writeInt(stream, param.length);
			for (int i = 0; i < param.length; i++)
				stream.write(param[i]);
		}
	}

	/**
	 * Same framing as writeByteArray, but each element is written with DataStreams.writeInt;
	 * readIntArray reads it back.
	 */
	public static void writeIntArray(final OutputStream stream, final int[] param) throws IOException
	{
		if (param != null)
		{
			stream.write(0);
			DataStreams.writeInt(stream, param.length);
			for (int i = 0; i < param.length; i++)
				DataStreams.writeInt(stream, param[i]);
		}
		else
		{
			stream.write(1);
		}
	}

	public static void writeShortArray(final OutputStream stream, final short[] param) throws IOException
	{
		if (param == null)
		{
			stream.write(1);
		}
		else
		{
			stream.write(0);
			DataStreams.writeInt(stream, param.length);
			for (int i = 0; i < param.length; i++)
				DataStreams.writeShort(stream, param[i]);
		}
	}

	/**
	 * Writes the marker and the row count, then each row in writeByteArray's format, so a null row
	 * is kept as its own null marker; readByteMatrix mirrors this.
	 */
	public static void writeByteMatrix(final OutputStream stream, final byte[][] param) throws IOException
	{
		if (param == null)
		{
			stream.write(1);
		}
		else
		{
			stream.write(0);
			DataStreams.writeInt(stream, param.length);
			for (int i = 0; i < param.length; i++)
				writeByteArray(stream, param[i]);
		}
	}

	public static void writeIntMatrix(final OutputStream stream, final int[][] param) throws IOException
	{
		if (param != null)
		{
			stream.write(0);
			DataStreams.writeInt(stream, param.length);
			for (int i = 0; i < param.length; i++)
				writeIntArray(stream, param[i]);
		}
		else
		{
			stream.write(1);
		}
	}

	/**
	 * Encodes each row inline with the same null-marker, length and elements framing, using
	 * writeLong for the values; readLongMatrix decodes it.
	 */
	public static void writeLongMatrix(final OutputStream stream, final long[][] param) throws IOException
	{
		if (param != null)
		{
			stream.write(0);
			DataStreams.writeInt(stream, param.length);
			long[] longArray;
			for (int i = 0; i < param.length; i++)
			{
				longArray = param[i];
				if (longArray != null)
				{
					stream.write(0);
					DataStreams.writeInt(stream, longArray.length);
					for (int v = 0; v < longArray.length; v++)
						DataStreams.writeLong(stream, longArray[v]);
				}
				else
				{
					stream.write(1);
				}
			}
		}
		else
		{
			stream.write(1);
		}
	}

	public static void drawColoredRect(final RenderCanvas canvas, final int rgb, final int w, final int h)
	{
		callback.isSupported();

		// Draws with blend settings (1, 128, 127) and resets them afterwards so later drawing is
		// not affected.
		canvas.setBlend(1, 128, 127);

		// Splits the packed 0xRRGGBB value into its red, green and blue channels.
		canvas.setColor((rgb & 0xFF0000) >> 16, (rgb & 0x00FF00) >> 8, (rgb & 0x0000FF) >> 0);

		canvas.fillRect(0, 0, w, h);

		canvas.resetBlend();
	}

	/**
	 * Fills a vertical gradient from rgbTop to rgbBot in 4-pixel bands.
	 */
	public static void drawGradientBar(final RenderCanvas c, final int x, final int y, final int w, final int h,
					final int rgbTop, final int rgbBot)
	{
		if (w > 0 && h > 0)
		{
			// store the color values
			final int colorTopRed = (rgbTop & 0xFF0000) >> 16;
			final int colorTopGrn = (rgbTop & 0x00FF00) >> 8;
			final int colorTopBlu = (rgbTop & 0x0000FF) >> 0;

			final int colorBotRed = (rgbBot & 0xFF0000) >> 16;
			final int colorBotGrn = (rgbBot & 0x00FF00) >> 8;
			final int colorBotBlu = (rgbBot & 0x0000FF) >> 0;

			// Multiplying by 100 and then dividing by 100 leaves delta equal to h, so the band
			// fraction below is a percentage of the bar height.
			final int delta = h * 100 / 100;
			int deltaTfmd;
			int zeroBased = 0;
			int lastMask = zeroBased;
			int red;
			int grn;
			int blu;

			red = colorTopRed; grn = colorTopGrn; blu = colorTopBlu;
			lastMask = h;

			// Paints 4-pixel bands while more than 4 rows remain. Each band's colour is
			// interpolated at zeroBased*100/h percent, capped at 100.
			while (zeroBased < h - 4)
			{
				deltaTfmd = zeroBased * 100 / delta;

				deltaTfmd = 100 < deltaTfmd ? 100 : deltaTfmd;

				red = colorTopRed + (colorBotRed - colorTopRed) * deltaTfmd / 100;
				grn = colorTopGrn + (colorBotGrn - colorTopGrn) * deltaTfmd / 100;
				blu = colorTopBlu + deltaTfmd * (colorBotBlu - colorTopBlu) / 100;

				c.setColor(red, grn, blu);
				c.fillRect(x, y + zeroBased, w, 4);

				zeroBased += 4;
				lastMask -= 4;
			}

			// Fills the rows left after the loop with the last band's colour. For h=10, bands at 0
			// (0%) and 4 (40%) are painted, then rows 8-9 take the 40% colour. If h is 4 or less,
			// the loop never runs and the whole bar gets the top colour.
			if (lastMask > 0)
			{
				c.setColor(red, grn, blu);
				c.fillRect(x, y + h - lastMask, w, lastMask);
			}
		}
	}

	/**
	 * Draws the text at a fixed position (106, 37) in the canvas's current colour.
	 */
	public static void drawLabel(final RenderCanvas c, final String labelText)
	{
		TextBlock.draw(c, labelText, 106 + 0, 3 + 34, -1, -1, c.getColor(), 10, 2);
	}

	public static void drawFramedSprite(final RenderCanvas c, final SpriteSet sAni, final int frame)
	{
		// Does nothing when the sprite or canvas is null or the frame is negative.
		if (sAni != null && c != null && frame >= 0)
		{
			sAni.setFrame(frame);

			c.draw(sAni);
		}
	}

	/**
	 * getApplicationInfo throws NameNotFoundException for a package that is not installed, so
	 * reaching the assignment means it exists; other exceptions propagate.
	 */
	public static boolean isPackageInstalled(final String pack)
	{
		boolean rv = false;
		try
		{
			IApplication.getInstance().getPackageManager().getApplicationInfo(pack, PackageManager.GET_META_DATA);
			rv = true;
		}
		catch (final PackageManager.NameNotFoundException nfe)
		{
		}
		return rv;
	}

	public static boolean isValidIndex(final Vector vec, final int index)
	{
		return vec != null && vec.size() > 0 && index >= 0 && index < vec.size();
	}

	/**
	 * Reads an int array written by writeIntArray; returns null for the null marker.
	 */
	public static int[] readIntArray(final InputStream stream)
	{
		int[] intArray;
		// Any marker byte other than 0 is read as null, not only the 1 the writers emit.
		if (DataStreams.readFully(stream, 1)[0] == 0)
		{
			intArray = new int[DataStreams.readInt(stream)];
			for (int i = 0; i < intArray.length; i++)
				intArray[i] = DataStreams.readInt(stream);
		}
		else
		{
			intArray = null;
		}
		return intArray;
	}

	/**
	 * Clips the fixed rectangle (83, 95, 72, 62) against the canvas clip and returns the shared
	 * layoutBounds array, or null when nothing is left. The same array is reused on every call, so
	 * callers must copy it if they keep it past the next call.
	 */
	public static int[] computeLayout(final RenderCanvas c)
	{
		// clip the fixed area against the canvas clip rectangle
		int x = 83;
		int y = 95;
		int w = 72;
		int h = 62;

		final int[] clippers = c.getClip();
		final int multi = c.getZoom();

		// Clip values are scaled by 100 divided by the zoom, so a zoom of 200 halves them.
		final int l_x = clippers[0] * 100 / multi;
		final int t_y = clippers[1] * 100 / multi;
		final int r_x = clippers[2] * 100 / multi;
		final int b_y = clippers[3] * 100 / multi;

		// Moves the clip origin into translated coordinates, and the third and fourth clip values
		// are used as width and height. For example, with clip left 0, zoom 100 and translateX
		// -100, coords_x is 100, so x is trimmed from 83 to 100 and w from 72 to 55.
		final int coords_x = l_x - c.translateX();
		final int coords_y = t_y - c.translateY();
		final int clippers_w = r_x;
		final int count0 = b_y;

		if (x < coords_x)
		{
			final int diff = coords_x - x;
			x += diff;
			w -= diff;
		}

		// Trims the width so the right edge does not pass the clip's right edge; the height is
		// treated the same way below.
		if (coords_x + clippers_w < x + w)
		{
			final int diff = x + w - (coords_x + clippers_w);
			w -= diff;
		}

		if (y < coords_y)
		{
			final int diff = coords_y - y;
			y += diff;
			h -= diff;
		}

		if (coords_y + count0 < y + h)
		{
			final int diff = y + h - (coords_y + count0);
			h -= diff;
		}

		layoutBounds[0] = x;
		layoutBounds[1] = y;
		layoutBounds[2] = w;
		layoutBounds[3] = h;

		// A width or height of zero or less means the rectangle is wholly outside the clip.
		return layoutBounds[2] > 0 && layoutBounds[3] > 0 ? layoutBounds : null;
	}

	public static String getAppName()
	{
		return IApplication.getInstance().getResources().getString(R.string.app_name);
	}

	public static ObfuscatedString serverUrl = null;

	/**
	 * Prefixes the argument with the http scheme and adds a trailing slash if it lacks one, so
	 * fetchServerFile can append path segments directly; for example "host" and "host/" give the
	 * same result.
	 */
	public static void connectServer(final String url)
	{
		serverUrl = new ObfuscatedString("http://" + url);
		if (!serverUrl.endsWithText("/"))
		{
			serverUrl = new ObfuscatedString(serverUrl + "/");
		}
	}

	public static void noop()
	{
	}

	public static void setDefaultStyle(final RenderCanvas rc)
	{
		rc.setBlend(1, 96, 159);
	}

	public static int[][] readIntMatrix(final InputStream stream)
	{
		int[][] intArrayArray;
		if (DataStreams.readFully(stream, 1)[0] == 0)
		{
			intArrayArray = new int[DataStreams.readInt(stream)][];
			for (int i = 0; i < intArrayArray.length; i++)
				intArrayArray[i] = readIntArray(stream);
		}
		else
		{
			intArrayArray = null;
		}
		return intArrayArray;
	}

	/**
	 * Picks the Japanese or English policy page depending on LocaleStrings.isJapanese.
	 */
	public static String getPolicyUrl()
	{
		final String url;
		if (LocaleStrings.isJapanese())
		{
			url = "http://publisher.example/android/policy/app_gm79_kiyaku.html";
		}
		else
		{
			url = "http://publisher.example/android/policy/en/app_gm79_kiyaku.html";
		}
		return url;
	}

	public static void endFrame(final RenderCanvas c)
	{
		c.resetBlend();
	}

	/**
	 * Builds the request path by appending fixed segments and the given resource name to
	 * serverUrl, so connectServer must have been called first, since serverUrl is dereferenced
	 * here.
	 */
	public static byte[] fetchServerFile(final String resourceShort) throws IOException
	{
		String resourceFull = "";
		resourceFull += serverUrl.toString();
		resourceFull += "android";
		resourceFull += "/gm79";
		resourceFull += "/cgi";
		resourceFull += "/" + resourceShort;
		return HttpRequest.request(resourceFull + "", null, false);
	}

	public static long[][] readLongMatrix(final InputStream stream)
	{
		long[][] longArrayArray;
		long[] longArray;
		if (DataStreams.readFully(stream, 1)[0] == 0)
		{
			longArrayArray = new long[DataStreams.readInt(stream)][];
			for (int i = 0; i < longArrayArray.length; i++)
			{
				// Each row has its own marker byte, matching the inline row encoding in
				// writeLongMatrix.
				if (DataStreams.readFully(stream, 1)[0] == 0)
				{
					longArray = new long[DataStreams.readInt(stream)];
					for (int v = 0; v < longArray.length; v++)
						longArray[v] = DataStreams.readLong(stream);
				}
				else
				{
					longArray = null;
				}
				longArrayArray[i] = longArray;
			}
		}
		else
		{
			longArrayArray = null;
		}
		return longArrayArray;
	}

	public static String getFaqUrl()
	{
		return "http://publisher.example/android/faq/faq_gm79.html#billing";
	}

	/**
	 * Shifts the canvas so a 240x240 area sits in the middle of the scaled HUD; for a width of
	 * 480, x moves by 120.
	 */
	public static void centerView(final RenderCanvas canvas)
	{
		final GameHud hud = GameHud.getInstance();
		canvas.translate((hud.getScaledWidth() - 240) / 2, (hud.getScaledHeight() - 240) / 2);
	}

	/**
	 * Reads the elements one byte at a time with readFully, matching writeByteArray.
	 */
	public static byte[] readByteArray(final InputStream stream)
	{
		byte[] byteArray;
		if (DataStreams.readFully(stream, 1)[0] == 0)
		{
			byteArray = new byte[DataStreams.readInt(stream)];
			for (int i = 0; i < byteArray.length; i++)
				byteArray[i] = DataStreams.readFully(stream, 1)[0];
		}
		else
		{
			byteArray = null;
		}
		return byteArray;
	}

	public static byte[][] readByteMatrix(final InputStream stream)
	{
		byte[][] byteArrayArray;
		if (DataStreams.readFully(stream, 1)[0] == 0)
		{
			byteArrayArray = new byte[DataStreams.readInt(stream)][];
			for (int i = 0; i < byteArrayArray.length; i++)
				byteArrayArray[i] = readByteArray(stream);
		}
		else
		{
			byteArrayArray = null;
		}
		return byteArrayArray;
	}

	/**
	 * nextInt() % 100 lies in -99..99, and Math.abs folds that into 0..99.
	 */
	public static int randomPercent()
	{
		return Math.abs(random.nextInt() % 100);
	}

	/**
	 * Counterpart of writeShortArray, using the same marker, int length and readShort for each
	 * element.
	 */
	public static short[] readShortArray(final InputStream stream)
	{
		short[] shortArray;
		if (DataStreams.readFully(stream, 1)[0] == 0)
		{
			shortArray = new short[DataStreams.readInt(stream)];
			for (int i = 0; i < shortArray.length; i++)
				shortArray[i] = DataStreams.readShort(stream);
		}
		else
		{
			shortArray = null;
		}
		return shortArray;
	}
}
