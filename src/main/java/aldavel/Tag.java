package aldavel;

/**
 * This class holds only fields and one tag value; nothing in it reads or writes them.
 */
class Tag
{
	public static final byte TAG_FOUR = 0x04;

	byte first;
	byte second;
	byte third;
	byte fourth;
}
