package game.storage;

import ralrarex.android.util.ObfuscatedLong;

/**
 * Base counter class whose value is kept in an ObfuscatedLong.
 */
public abstract class CounterBase
{
	private ObfuscatedLong counter;

	public CounterBase(final long value)
	{
		// setCounter is final, so subclasses cannot alter construction.
		setCounter(value);
	}

	protected final void setCounter(final long value)
	{
		counter = new ObfuscatedLong(value);
	}

	protected final long getCounter()
	{
		return counter.getLongValue();
	}

	@Override
	public String toString()
	{
		return "" + counter.getLongValue();
	}
}
