/*
 * Keeps a vertical list of menu entries, draws them each frame and turns key input into a result
 * code for the caller. navigate is called once per frame with the current key bits. It moves the
 * cursor, skipping DotsText entries, or sends a fresh fire press through dispatch, which picks a
 * handler by the entry's runtime class. Then it redraws every row. All screens share the static
 * host GameScreen and the static MenuManager fields for keys, previous keys, pending screen and
 * messages. navigate returns 0 when there are no items, 1 to stay, 2 on back or popping entries, 3
 * after a screen switch is queued, and 4 after a level start or load.
 */
import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;

public class MenuScreen {
  public Vector items;
  /**
   * Static, so every MenuScreen uses the GameScreen passed to the most recent constructor; the
   * static handlers below reach the game only through it.
   */
  public static GameScreen host;
  /**
   * Up and down wrap within 1 to size-1, so entry 0 is never reached by navigation; it is only
   * selected while the cursor still has its initial value.
   */
  public int cursor = 0;
  public int delay = 0;
  public int screenId;
  public int originX, originY;
  public int rowHeight;
  /**
   * Counts only entries added through insertItem and is used for vertical centring in navigate.
   */
  public int count;
  public MenuScreen(int x, int y, GameScreen m) {
    this.items = new Vector();
    this.originX = x;
    this.originY = y;
    this.rowHeight = 14;
    host = m;
  }

  public final void dispose() {
    int n = this.items.size();
    for (int i = 0; i < n; i++) {
      this.items.elementAt(i);
    }
    this.items = null;
  }

  public final void notifyItems() {
    int n = this.items.size();
    for (int i = 0; i < n; i++) {
      this.items.elementAt(i);
    }
  }

  /**
   * Toggles the setting chosen by itemIndex and sets bold to the new state. Cases 3 to 5 persist
   * it with 2 for on and 1 for off. Case 1 returns 4; every other index returns 1, including
   * unknown ones, which change nothing.
   */
  public static int handleToggle(OptionCommand o) {
    switch (o.itemIndex) {
      case 1:
        o.checked = !o.checked;
        host.setHelpOpen(o.checked);
        return 4;

      case 2:
        host.setInfoOpen(true);
        return 1;

      case 3:
        host.applyFullScreen(!host.fullScreen);
        host.sizeChanged(0, 0);
        o.bold = host.fullScreen;
        PersistentStore.writeByte(1, host.fullScreen ? 2 : 1);

        return 1;

      case 4:
        host.vibration = !host.vibration;
        // A 400 ms vibration is given only when vibration is switched on.
        if (host.vibration)
          test.display.vibrate(400);
        o.bold = host.vibration;

        PersistentStore.writeByte(2, host.vibration ? 2 : 1);
        return 1;

      case 5:
        host.sounds = !host.sounds;
        o.bold = host.sounds;

        PersistentStore.writeByte(3, host.sounds ? 2 : 1);
        Audio.enabled = host.sounds;
        return 1;
      // Cases 7 to 9 flip GameTiming flags without writing them to PersistentStore, so they are
      // not kept across restarts.
      case 7:
        GameTiming.showDebugInfo = !GameTiming.showDebugInfo;
        o.bold = GameTiming.showDebugInfo;
        return 1;
      case 8:
        GameTiming.vibrateEnabled = !GameTiming.vibrateEnabled;
        o.bold = GameTiming.vibrateEnabled;
        return 1;
      case 9:
        GameTiming.paused = !GameTiming.paused;
        o.bold = GameTiming.paused;
        return 1;
    }
    return 1;
  }

  /**
   * Runs a button action and returns 4 once a level has been requested or a saved state loaded.
   * Case 3 starts a timed run at level 0, and case 13 starts an untimed run at level 30.
   */
  public static int handleAction(TextLabel2 r) {
    switch (r.action) {
      case 1:
        host.setInfoOpen(false);
        break;
      case 2:
        host.requestLevel(r.level);
        return 4;
      case 10:
        MenuManager.game.restartLevel();
        return 4;
      case 3:
        host.timed = true;
        host.requestLevel(0);
        return 4;
      case 13:
        host.timed = false;
        host.requestLevel(30);
        return 4;
      case 12:
        if (PersistentStore.loadState())
          return 4;
        // A failed load leaves the menu open and shows the message for 50 ticks of messageTimer.
        MenuManager.message = "Saved Game not Found";
        MenuManager.messageTimer = 50;
        return 1;
    }
    // Case 1 and unknown actions end here, so the entry's popsMenu flag decides between 2 and 1.
    return r.popsMenu ? 2 : 1;
  }

  /**
   * The instanceof tests run in a fixed order, so an entry matching more than one class gets the
   * first handler. A null entry yields 1.
   */
  public final int dispatch(int index) {
    TextLabel elem;
    if ((elem = (TextLabel)this.items.elementAt(index)) != null) {
      if (elem instanceof OptionCommand)
        return handleToggle((OptionCommand)elem);
      if (elem instanceof TextLabel2)
        return handleAction((TextLabel2)elem);
      if (elem instanceof TextItem)
        return 2;
      if (elem instanceof PriorityTextLabel) {
        PriorityTextLabel entry = (PriorityTextLabel) elem;
        // The target screen is only stored here; returning 3 tells the caller to switch to it.
        MenuManager.pendingScreen = entry.screenId;
        MenuManager.pendingKeepStack = entry.keepStack;
        return 3;
      }
    }
    return 1;
  }

  /**
   * An index at or past the end appends, so callers may pass any large index to add at the bottom.
   */
  public final void insertItem(TextLabel item, int index) {
    if (index >= this.items.size())
      this.items.addElement(item);
    else
      this.items.insertElementAt(item, index);
    this.count++;
  }


  public int navigate(int keys) {
    int result = 1;
    try {
      if (this.items == null)
        return 0;

      int size = this.items.size();
      if (size == 0) {
        return 0;
      }
      int oldCursor = this.cursor;
      // Stored before any branch so TextItem.draw sees this frame's keys.
      MenuManager.keys = keys;
      if ((keys & GameCanvas.FIRE_PRESSED) != 0) {
        // The previous keys are kept in MenuManager.lastKeys, so fire acts only on a fresh press.
        if ((MenuManager.lastKeys & GameCanvas.FIRE_PRESSED) == 0) {
          Audio.play(2);
          if ((result = dispatch(this.cursor)) == 4) {
            // Returning early on 4 skips the redraw but still records the keys, so the same press
            // is not taken again on the next screen.
            MenuManager.lastKeys = keys;
            return result;
          }
        }
      } else if ((keys & GameCanvas.UP_PRESSED) != 0) {
        this.delay = (MenuManager.lastKeys & GameCanvas.UP_PRESSED) != 0 ? this.delay - 1 : 0;
        {
          if (this.delay <= 0) {
            Audio.play(2);
            for (; ;) {
              // Example with size 5: from 1 the cursor goes to 4, and from 3 it goes to 2.
              this.cursor = (this.cursor <= 1 ? size : this.cursor) - 1;
              if (!(this.items.elementAt(this.cursor) instanceof DotsText))
                break;
            }
          }
          this.delay = 50;
        }
      } else if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
        this.delay = (MenuManager.lastKeys & GameCanvas.DOWN_PRESSED) != 0 ? this.delay - 1 : 0;
        if (this.delay <= 0) {
          Audio.play(2);
          for (; ;) {
            // Example with size 5: from 4 the cursor wraps to 1.
            this.cursor = (this.cursor >= size - 1 ? 1 : this.cursor + 1);
            if (!(this.items.elementAt(this.cursor) instanceof DotsText))
              break;
          }
        }
        this.delay = 50;
      } else if ((keys & GameCanvas.LEFT_PRESSED) != 0 && this.screenId != 5) {
        return 2;
      }
      // Only the row under the cursor has centered set to true after a move.
      if (oldCursor != this.cursor) {
        for (int i = 0; i < size; i++) {
          ((TextLabel) this.items.elementAt(i)).centered = false;
        }
        ((TextLabel) this.items.elementAt(this.cursor)).centered = true;
      }
      // The shift binds looser than the minus. Example: height 320, count 5 and row 14 give (320 -
      // 70) >> 1 = 125.
      int ypos = GameScreen.screenHeight - this.count * this.rowHeight >> 1;
      for (int i = 0; i < size; i++) {
        ((TextLabel) this.items.elementAt(i)).draw(
          this.originX,
          ypos + this.originY + i * this.rowHeight
        );
      }
      // Stored only after a full pass; the early returns for an empty list and for LEFT leave
      // lastKeys unchanged.
      MenuManager.lastKeys = keys;
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
    return result;
  }
}
