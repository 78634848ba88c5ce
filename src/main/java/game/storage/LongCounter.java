package game.storage;

/**
 * A counter that can hold up to long values.
 * 
 */
public final class LongCounter extends CounterBase
{
	public LongCounter()
	{
		super(0);
	}

	/**
	 * Keeps the full long range, with no narrowing on get or set.
	 */
	public final long getValue()
	{
		return super.getCounter();
	}

	public final void setValue(final long value)
	{
		super.setCounter(value);
	}
}
