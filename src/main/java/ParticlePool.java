/**
 * Holds a fixed array of preallocated Cell objects and a 16-int buffer; count starts at zero.
 */
public final class ParticlePool
{
	public Cell[] items;
	public int[] buffer = new int[16];
	public int count;

	public ParticlePool(int capacity)
	{
		this.items = new Cell[capacity];

		for (int i = 0; i < capacity; ++i)
		{
			this.items[i] = new Cell();
		}

		this.count = 0;
	}

}
