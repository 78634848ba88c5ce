package game.storage;

import ralrarex.android.util.StringUtil;

/**
 * Reads typed fields from a tab-separated line.
 */
public final class TabSeparatedReader
{
	/** tab-delimited token array */
	private String[]	fields;
	/**
	 * next field pos
	 */
	private int			fieldIndex;

	/**
	 * Class constructor.
	 * 
	 * @param currLine
	 *            current tab-separated line to parse
	 */
	public TabSeparatedReader(final String currLine)
	{
		// Fields are consumed strictly in order, one per read. Reading past the last field throws
		// ArrayIndexOutOfBoundsException.
		fields = StringUtil.split(currLine, "\t", false, false);
		fieldIndex = 0;
	}

	/**
	 * Reads the next byte.
	 * 
	 */
	public final byte nextByte()
	{
		// The field is parsed as an int and then narrowed, so "300" reads as 44.
		return (byte)Integer.parseInt(fields[fieldIndex++].trim());
	}

	/**
	 * Reads the next integer.
	 */
	public final int nextInt()
	{
		return Integer.parseInt(fields[fieldIndex++].trim());
	}

	/**
	 * Reads the next string array
	 * 
	 * @return next string array
	 */
	public final String[] nextStringArray()
	{
		String[] s_arr;
		// The field holds a count followed by items, e.g. "2|a|b" gives {"a","b"}. A negative
		// count gives null. The count is not trimmed.
		final String[] result = StringUtil.split(fields[fieldIndex++], "|", true, false);
		if (Integer.parseInt(result[0]) < 0)
		{
			// value is null
			s_arr = null;
		}
		else
		{
			// non-null values
			s_arr = new String[Integer.parseInt(result[0])];
			for (int i = 0; i < s_arr.length; i++)
			{
				s_arr[i] = result[i + 1];
			}
		}
		return s_arr;
	}
}
