package game.storage;

/**
 * A counter that can hold byte values.
 */
public final class ByteCounter extends CounterBase
{
	public ByteCounter()
	{
		super(0);
	}

	public ByteCounter(final byte initialValue)
	{
		super(initialValue);
	}

	public final void reset()
	{
		super.setCounter(0);
	}

	public final byte getByteValue()
	{
		// Only byte values or 0 are ever stored here, so this cast loses nothing.
		return (byte)super.getCounter();
	}
}
