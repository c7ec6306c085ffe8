/**
 * Runnable whose run method returns at once, doing nothing.
 */
public final class IdleTask implements Runnable
{
	public final void run()
	{
	}
}
