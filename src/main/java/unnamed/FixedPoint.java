package unnamed;

/**
 * 16.16 fixed point numbers in an int.
 */
public final class FixedPoint
{
	public static int toFixed(int value)
	{
		return value << 16;
	}
	
	public static int toInt(int fixed)
	{
		// The arithmetic shift rounds down, so -1.5 in 16.16 gives -2, not -1.
		return fixed >> 16;
	}
}
