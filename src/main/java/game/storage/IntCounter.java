/*
 * Holds an int in CounterBase storage: reads cast the stored long to int, and increment adds in
 * int arithmetic, so overflow wraps.
 */
package game.storage;

/**
 * A counter that can hold 32-bit values.
 */
public final class IntCounter extends CounterBase
{
	public IntCounter()
	{
		super(0);
	}

	public IntCounter(final int initialValue)
	{
		super(initialValue);
	}

	public final int getValue()
	{
		return (int)super.getCounter();
	}

	public final void setValue(final int value)
	{
		super.setCounter(value);
	}

	public final void increment(final int numIncrements)
	{
		super.setCounter((int)super.getCounter() + numIncrements);
	}
}
