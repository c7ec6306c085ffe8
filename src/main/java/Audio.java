/*
 * Plays game sound effects and background music through the mobile media API, keeping every effect
 * in a fixed table of Sound objects indexed by sound number. The static block builds tone
 * sequences from shared note constants. startAudio probes the supported content types, fills the
 * table with WAV, tone or MIDI sounds and starts a worker thread. play lets a request through only
 * if its priority suits the sound that last played, and adjustVolume can fade a sound to zero,
 * which stops it and clears that record.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class Audio implements Runnable {

   /**
    * Master switch for play and stop; while it is false, both return true without touching any
    * player.
    */
   public static boolean enabled = false;
   private Thread thread = null;
   public static MusicListener playerListener;
   public static Player wavPlayer, tonePlayer;
   public static Sound[] sounds;
   public static byte[] chimeSequence, fanfareSequence, chordSequence, bassSequence,
       leadSequence, alarmSequence, bellSequence;
   /**
    * silence is -1, the value ToneControl treats as a silent note, so a silence entry in the
    * sequences below rests instead of sounding.
    */
   public static byte silence, rest, tempo;
   public static byte middleC, sharpStep, fifthStep, octaveStep, minorThirdStep;
   /**
    * Written under the monitor by setPendingIndex and read by run after it wakes.
    */
   public int pendingIndex;

   /**
    * Holds the index of the last played sound plus one, so 0 means no sound is recorded; play(4)
    * stores 5.
    */
   public static int lastPlayed = 0;

   static {
      silence = -1;
      rest = 30;
      tempo = 1;
      middleC = 60;
      sharpStep = (byte)(middleC + 2);
      fifthStep = (byte)(middleC + 4);
      octaveStep = (byte)(middleC + 17);
      minorThirdStep = (byte)(middleC + 7);
      // Each sequence starts with the ToneControl header VERSION 1 and TEMPO 120, followed by
      // pairs of note and duration bytes.
      final byte[] chimeSequence = {
         ToneControl.VERSION, 1, (byte)ToneControl.TEMPO, 120,
         fifthStep, 2,
      };
      Audio.chimeSequence = chimeSequence;
      final byte[] bassSequence = {
         ToneControl.VERSION, 1, (byte)ToneControl.TEMPO, 120,
         fifthStep, 2,
      };
      Audio.bassSequence = bassSequence;
      final byte[] leadSequence = {
         ToneControl.VERSION, 1, (byte)ToneControl.TEMPO, 120,
         octaveStep, 4, fifthStep, 4
      };
      Audio.leadSequence = leadSequence;
      final byte[] fanfareSequence = {
         ToneControl.VERSION, 1, (byte)ToneControl.TEMPO, 120,
         octaveStep, 4, fifthStep, 4, middleC, 3, octaveStep, 4, sharpStep, 6, sharpStep, 3, fifthStep, 8, silence, 5
      };
      Audio.fanfareSequence = fanfareSequence;
      final byte[] alarmSequence = {
         ToneControl.VERSION, 1, (byte)ToneControl.TEMPO, 120,
         fifthStep, 7, middleC, 7, octaveStep, 7, sharpStep, 7, octaveStep, 8, fifthStep, 8, silence, 5,
      };
      Audio.alarmSequence = alarmSequence;

      final byte[] chordSequence = {
         ToneControl.VERSION, 1, (byte)ToneControl.TEMPO, 120,
         octaveStep, 3, middleC, 3, sharpStep, 3, octaveStep, 3, fifthStep, 3, silence, 5,
      };
      Audio.chordSequence = chordSequence;
      final byte[] bellSequence = {
         ToneControl.VERSION, 1, (byte)ToneControl.TEMPO, 120,
         minorThirdStep, 2
      };
      Audio.bellSequence = bellSequence;
      playerListener = new MusicListener();
      // Sixteen slots: startAudio fills 0 through 8, with 6 filled only when MIDI is supported,
      // and the rest stay null, which play treats as nothing to do.
      sounds = new Sound[16];
   }

   // Background music streamed from a MIDI resource with its own player and volume control
   private static final class MusicSound extends Sound {

      public MusicSound() {
	 super("music.mid", 0);
      }

      /**
       * Releases any earlier player first, then opens a new stream and player on each call. The
       * player must be realized before getControl can return its VolumeControl. An IOException or
       * MediaException gives false.
       */
      public final boolean play() {
	 try {
	    release();
	    stream = getClass().
	       getResourceAsStream(fileName);
	    player = Manager.createPlayer(stream, "audio/midi");
	    player.realize();
	    player.addPlayerListener(playerListener);
	    volumeControl = (VolumeControl)
	       player.getControl("VolumeControl");
	    player.start();
	 } catch (IOException e) {
	    return false;
	 } catch (MediaException e) {
	    return false;
	 }
	 return true;
      }

      /**
       * Stops and closes the player, then closes the stream, nulling each so a second call does
       * nothing. An exception partway returns false and leaves the later fields untouched.
       */
      public final boolean release() {
	 try {
	    if (player != null) {
	       player.stop();
	       player.close();
	       player = null;
	    }
	    if (stream != null) {
	       stream.close();
	       stream = null;
	    }
	 } catch (IOException e) {
	    return false;
	 } catch (MediaException e) {
	    return false;
	 }
	 return true;
      }
   }

   public final boolean startAudio() {
      boolean wavEnabled, midiEnabled;
      wavEnabled = false;
      midiEnabled = false;
      // Only one worker thread is ever started; later calls return true at once without rebuilding
      // the table.
      if (thread != null) {
	 return true;
      }
      String wavType = "audio/x-wav";
      String midiType = "audio/midi";
      // Passing null asks for the content types of every protocol; the loop only records whether
      // WAV and MIDI are among them.
      String[] contentTypes = Manager.getSupportedContentTypes(null);
      for (int i= 0; i < contentTypes.length; i++) {
	 if (contentTypes[i].equals(wavType)) {
	    wavEnabled = true;
	 } else if (contentTypes[i].equals(midiType)) {
	    midiEnabled = true;
	 }
      }
      // Slot 0 falls back to a tone when WAV is missing. Each ToneSound built here creates and
      // realizes its own tone player.
      sounds[0] = wavEnabled ? new Sound("explode.wav", 2) : 
	new ToneSound(bassSequence, 2);
      sounds[1] =  new ToneSound(chordSequence, 3);
      sounds[5] =  new ToneSound(chimeSequence, 3);
      sounds[2] =  new ToneSound(bellSequence, 3);
      sounds[3] =  new ToneSound(leadSequence, 3);
      sounds[7] = new ToneSound(fanfareSequence, 1);
      sounds[4] = new ToneSound(bassSequence, 1);
      sounds[8] = new ToneSound(alarmSequence, 1);
      if (midiEnabled) {
	 sounds[6] = new MusicSound();
      }
      thread = new Thread(this);
      thread.start();
      return true;
   }
   
   /**
    * Lower priority numbers win: a request is refused while the last played sound has a smaller
    * number. Example: after sounds[7] (priority 1) plays, play(1) (priority 3) returns false. In
    * this code only adjustVolume resets lastPlayed to 0. An index outside 0 to 15 throws
    * ArrayIndexOutOfBoundsException.
    */
   public static boolean play(int sound) {
      if (enabled == false) {
	 return true;
      } else {
	 boolean result = true;
	 Sound sfx = sounds[sound];
	 if (sfx != null) {
	    Sound last = null;
	    if (lastPlayed > 0) {
	       last = sounds[lastPlayed-1];
	    }
	    if (last != null) {
	       if (sfx.priority > last.priority) {
		  return false;
	       }
	       // An equal priority is refused only when the last sound is the music, so a running
	       // MusicSound is not restarted by another priority-0 request.
	       if (sfx.priority == last.priority && last instanceof MusicSound) {
		  System.err.println("Sound bailed");
		  return false;
	       }
	    }
	    result = sfx.play();
	    // Recorded even when sfx.play() returns false.
	    lastPlayed = sound + 1;
	 }
	 return result;
      }
   }

   private static boolean stop(int sound) {
      if (enabled == false) {
	 return true;
      } else {
	 Sound sfx = sounds[sound];
	 if (sfx != null) {
	    return sfx.release();
	 }
      }
      return true;
   }

   /**
    * Only a sound that has both a player and a VolumeControl is changed, which here means a
    * started MusicSound. The level is clamped to 0 through 100. Starting from 10 with delta -25 it
    * becomes 0, which stops the sound and clears lastPlayed so that any priority can play next.
    */
   public static void adjustVolume(int sound, int delta) {
      Sound sfx = sounds[sound];
      if (sfx != null) {
	 if (sfx.player != null) {
	    if (sfx.volumeControl != null) {
	       int volume = sfx.volumeControl.getLevel();
	       volume += delta;
	       if (volume < 0) {
		  volume = 0;
	       }
	       if (volume > 100) {
		  volume = 100;
	       }
	       sfx.volumeControl.setLevel(volume);
	       if (volume <= 0) {
		  stop(sound);
		  lastPlayed = 0;
	       }
	    }
	 }
      }
   }

   /**
    * The assignment and the notify share the monitor with run's wait, so the worker reads the new
    * index when it wakes.
    */
   public final void setPendingIndex(int index) {
      synchronized (this) {
	 pendingIndex = index;
	 notify();
      }
   }

   /**
    * Loops until it is interrupted while waiting. Each wake-up plays the current pendingIndex
    * outside the monitor, so a slow player start does not block setPendingIndex.
    */
   public final void run() {
      while (true) {
	 synchronized (this) {
	    try {
	       wait();
	    } catch (InterruptedException ie) {
	       break;
	    }
	 }
	 play(pendingIndex);
      }
   }
}
