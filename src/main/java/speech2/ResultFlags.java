/*
 * Checks whether the top byte of position is exactly 0x02, ignoring the lower 24 bits. For
 * example, 0x02000005 gives true and 0x03000005 gives false.
 */
package speech2;

public class ResultFlags {
	public static boolean hasTypeBit(int position) {
		return (position & 0xFF000000) == 0x02000000;
	}
}
