/*
 * A Sound that replays a fixed tone sequence on its own realized tone player.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.ToneControl;

public final class ToneSound extends Sound {

   public ToneControl toneControl;

   /**
    * The player is realized but not prefetched, the state in which ToneControl.setSequence is
    * allowed. Each construction overwrites Audio.tonePlayer. On failure, the early return leaves
    * player null and priority 0, so play returns false.
    */
   public ToneSound(byte[] sequence, int priority) {

      try {
	 Audio.tonePlayer = Manager.createPlayer("device://tone");
	 Audio.tonePlayer.realize();
	 Audio.tonePlayer.addPlayerListener(Audio.playerListener);
	 toneControl = (ToneControl)Audio.tonePlayer.getControl("ToneControl");
	 toneControl.setSequence(sequence);
      } catch (IOException e) {
	 return;
      } catch (MediaException e) {
	 return;
      }
      this.priority = priority;
      this.player = Audio.tonePlayer;
   }

 /**
  * A no-op, so the player stays realized with its sequence for the next play.
  */
 public boolean release() { return true; }
   
   public boolean play() {
      if (player == null) return false;
      try {
	 player.stop();
	 player.start();
      } catch (MediaException e) {
	 return false;
      }
      return true;
   }
}
