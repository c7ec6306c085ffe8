/*
 * Base sound that plays a WAV resource through the shared static Audio.wavPlayer, reopening the
 * stream and player on each play. Because the player is shared, release on any Sound stops
 * whichever WAV is playing. Subclasses override both methods for tones and music.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Sound {

   public String fileName;
   public InputStream stream;
   public Player player;
   public VolumeControl volumeControl;
   /**
    * Compared in Audio.play, where a smaller number takes precedence.
    */
   public int priority;

   public Sound() { }
   
   public Sound(String fileName, int priority) {
      this.priority = priority;
      this.fileName = fileName;
      stream = null;
   }
   
   public boolean play() {
      try {
	 // Closes the previous shared player before a new one replaces it in Audio.wavPlayer.
	 release();
	 stream = getClass().
	    getResourceAsStream(fileName);
	 Audio.wavPlayer = Manager.createPlayer(stream, "audio/X-wav");
	 Audio.wavPlayer.realize();
	 Audio.wavPlayer.addPlayerListener(Audio.playerListener);
	 Audio.wavPlayer.start();
      } catch (MediaException e) {
	 System.err.println("media exception ");
	 return false;
      } catch (IOException e) {
	 return false;
      }
      return true;
   }
   
   public boolean release() {
      try {
	 if (Audio.wavPlayer != null) {
	    Audio.wavPlayer.stop();
	    Audio.wavPlayer.close();
	 }
	 if (stream != null) {
	    stream.close();
	    stream = null;
	 }
      } catch (MediaException e) {
	 return false;
      } catch (IOException e) {
	 return false;
      }
      return true;
   }
}
