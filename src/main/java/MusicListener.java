import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicListener implements PlayerListener
{
	public final void playerUpdate(Player player, String event, Object data)
	{
		// Identity comparison relies on the player passing the PlayerListener constant strings.
		// Both events reset lastPlayed.
		if (event == PlayerListener.END_OF_MEDIA)
		{
			Audio.lastPlayed = 0;
		}

		if (event == PlayerListener.STOPPED)
		{
			Audio.lastPlayed = 0;
		}
	}
}
