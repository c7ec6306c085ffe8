/**
 * Plain mutable record; every field starts at zero until assigned.
 */
public final class Cell
{
	public int kind;
	public int x;
	public int y;
	public int state;
	public int timer;
}
