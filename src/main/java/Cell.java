/**
 * A track point: position, per-step deltas and flag bits; every field starts at zero.
 */
public final class Cell
{
	public int x;
	public int y;
	public int dx;
	public int dy;
	public int flags;
}
