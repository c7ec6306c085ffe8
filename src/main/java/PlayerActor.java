/*
 * Player-controlled actor moving on a 16-pixel tile grid. update is called once per frame with key
 * bits and runs a state machine. DEAD counts down to a level restart or game over, TELEPORT and
 * REVIVE step through frame sequences, and in other states input drives tile-to-tile moves in
 * small pixel steps, sliding on type-2 tiles or following a push while CARRIED under tryLock and
 * releaseLock. Position is kept in three linked forms, the sprite reference pixel, pixelX/pixelY
 * (reference minus 7) and tileX/tileY, which setTile, movePixels and moveSmooth keep in step.
 * Bombs go through BlastManager keyed by owner, and start must run before update to set the frames
 * and reference pixel.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public class PlayerActor extends Chaser {
  /**
   * Directions and states share the values 0 to 3, so IDLE equals DIR_UP; keep facing and
   * actorState apart.
   */
  public static final int DIR_UP = 0,
  DIR_RIGHT = 1,
  DIR_DOWN = 2,
  DIR_LEFT = 3,
 
  IDLE = 0,
  DEAD = 4,
  CARRIED = 5,
  SLIDE = 6,
  TELEPORT = 7,
  REVIVE = 8;
  /**
   * Colour codes pick one of four player images in setSpriteImage; any other value falls back to
   * p1Pic.
   */
  public static final int COLOUR_PLAIN = 0;
  public static final int COLOUR_RED = 1;
  public static final int COLOUR_GREEN = 2;
  public static final int COLOUR_BLUE = 3;
  /**
   * Bits in flags: SPEED raises the step from 2 to 4 pixels, SHIELD absorbs one hit, and GRIP
   * stops type-2 tiles from sliding the player.
   */
  public static final int FLAG_SPEED = 0x40;
  public static final int FLAG_SHIELD = 0x80;
  public static final int FLAG_GRIP = 0x100;
  public int actorState = 0;
  public int facing;
  /**
   * Static, so all players share one argument buffer for spawner events.
   */
  public static int[] eventArgs = new int[16];
  public int turnDelay;
  /**
   * lockToken is -1 while nobody holds the lock; pushX and pushY are the per-frame push applied
   * while CARRIED.
   */
  public int lockToken, pushX, pushY;
  /**
   * Upper limit on this owner's active blasts kept topped up in update, within 1 to 5.
   */
  public int baseValue;
  public int coinProgress;
  public int health;
  /**
   * Target tile of the current step; equals the current tile when standing still.
   */
  public int nextTileX = 0, nextTileY = 0;
  public int tileIndex = 0;
  public int dirX = 0,
  dirY = 0;
  public int offsetX = 0,
  offsetY = 0;
  public int flags;
  /**
   * Previous frame's keys, so fire places a bomb only on a fresh press.
   */
  public int lastInput;
  public int timer = 0;
  /**
   * maxPower goes to BlastManager.tryPlace; chargeA and chargeB stay within 0 to 9.
   */
  public int maxPower, chargeA, chargeB;
  public int startX, startY;
  public BlastManager blastManager;
  public GameScreen game;
  /**
   * Walk sequences have 8 entries to match the frame & 7 used in setAnimation; teleport and revive
   * have 9.
   */
  public int[] idleFrames = new int[] { 0 },
  sideFrames = {5,5,6,6,7,7,4,4},
  sideFramesMirrored = {5,5,6,6,7,7,4,4},
  backFrames = {9,9,10,10,11,11,8,8},
  frontFrames = {0,0,1,1,2,2,3,3},
  teleportFrames = new int[] { 12, 12, 12, 13, 13, 13, 14, 14, 14 },
  reviveFrames = new int[] { 14, 14, 14, 13, 13, 13, 12, 12, 12 },
  walkLeftFrames = sideFrames,
  walkRightFrames = sideFramesMirrored,
  walkUpFrames = backFrames,
  walkDownFrames = frontFrames;
  public PlayerActor(Image img, int w, int h, GameScreen gs) throws IOException {
    super();
    this.game = gs;
    resetState();
    this.sprite = new Sprite(img, w, h);
  }

  public final void resetState() {
    this.owner = 0;
    this.chargeA = 0;
    this.chargeB = 0;
    this.flags = 0;
    this.health = 3;
    this.maxPower = 2;
    this.baseValue = 1;
    this.coinProgress = 0;
  }

  public void hide() {
    sprite.setVisible(false);
    this.actorState = REVIVE;
    sprite.setFrame(0);
  }

  public final boolean hasItems() {
    return BlastManager.countReady(this.owner) > 0;
  }

  public final BlastCell currentItem() {
    return BlastManager.findReady(this.owner);
  }

  public final boolean consumeCharge(int type, boolean consume) {
    if (type == 0) return true;
    if (type == 1 && this.chargeA > 0) {
      if (consume) this.chargeA--;
      return true;
    }
    if (type == 2 && this.chargeB > 0) {
      if (consume) this.chargeB--;
      return true;
    }
    return false;
  }
  public final void addCharge(int type) {
    if (type == 1 && this.chargeA < 9) this.chargeA++;
    if (type == 2 && this.chargeB < 9) this.chargeB++;
  }

  public final void setTile(int tx, int ty) {
    // Example: tile (3, 2) gives pixel (48, 32) and reference pixel (55, 39).
    this.tileX = this.nextTileX = tx;
    this.tileY = this.nextTileY = ty;
    this.pixelX = tx << 4;
    this.pixelY = ty << 4;
    this.sprite.setRefPixelPosition(
      (tx << 4) + 7,
      (ty << 4) + 7
    );
  }
  /**
   * The tile comes from the moved reference pixel, so a move crossing a 16-pixel boundary changes
   * tileX and tileY. pixelX and pixelY stay on the top-left, 7 pixels before the reference pixel.
   */
  public final void movePixels(int dx, int dy) {
    int px = this.sprite.getRefPixelX();
    int py = this.sprite.getRefPixelY();
    this.nextTileX = this.tileX = (px + dx) >> 4;
    this.nextTileY = this.tileY = (py + dy) >> 4;
    this.pixelX = px + dx - 7;
    this.pixelY = py + dy - 7;
    this.sprite.setRefPixelPosition(
      px + dx,
      py + dy
    );
  }

  public final boolean start(int tx, int ty, BlastManager bombs, int colour) {
    
    // The start position comes in pixels and is turned into tiles. Example: 48 becomes tile 3.
    tx >>= 4;
    ty >>= 4;
    this.blastManager = bombs;

    this.chargeA = 0;
    this.chargeB = 0;
    this.flags = 0;
    this.facing = DIR_DOWN;
    this.turnDelay = 0;
    this.lockToken = -1;
    // The image is chosen from owner, so each owner index gets its own colour.
    setSpriteImage(owner);
    this.invulnTimer = 0;

    this.sprite.setFrameSequence(this.idleFrames);
    this.sprite.defineReferencePixel(16, 20);
    setTile(tx, ty);

    // Restores the default walk sequences in case they were swapped since the last start.
    this.walkLeftFrames = sideFrames;
    this.walkRightFrames = sideFramesMirrored;
    this.walkUpFrames = backFrames;
    this.walkDownFrames = frontFrames;

    sprite.setVisible(true);
    actorState = IDLE;
    return true;
  }

  public int invulnTimer;

  /**
   * Clamps each axis to plus or minus maxStep and moves from the current top-left. Example: an
   * offset of 16 with maxStep 2 moves 2 pixels. A zero offset leaves position and animation
   * untouched.
   */
  public final void moveSmooth(int dx, int dy, int maxStep) {
    int anchorX = this.sprite.getRefPixelX() - 7;
    int anchorY = this.sprite.getRefPixelY() - 7;
    if (dx != 0 || dy != 0) {
      if (dx > maxStep) dx = maxStep;
      if (dx < -maxStep) dx = -maxStep;
      if (dy > maxStep) dy = maxStep;
      if (dy < -maxStep) dy = -maxStep;
      this.pixelX = anchorX + dx;
      this.pixelY = anchorY + dy;
      int sx = this.pixelX + 7,
      sy = this.pixelY + 7;
      this.sprite.setRefPixelPosition(sx, sy);
      this.tileX = sx >> 4;
      this.tileY = sy >> 4;

      setAnimation(dx, dy, 0, 0);
    }
  }

  public final void drainItems() {
    // Repeats until BlastManager reports no ready item for this owner.
    while (hasItems()) {
      BlastManager.removeBlast(currentItem());
    }
  }

  public final void addPower(int power) {
    this.baseValue += power;
    if (baseValue > 5) this.baseValue = 5;
  }
  public final void addHealth(int amount) {
    this.health += amount;
    if (this.health > 9) this.health = 9;
  }
  /**
   * Health is only awarded when the total lands exactly on a multiple of 100. Example: 95 + 5
   * gives 100, so health goes up by 1 and progress resets to 0, while 95 + 10 leaves 105.
   */
  public final void addCoins(int amount) {
    this.coinProgress += amount;
    if (this.coinProgress % 100 == 0) {
      addHealth(1);
      this.coinProgress = 0;
    }
  }
  /**
   * Only enemyType 0 can be stopped by a shield or invulnerability; other types always kill. It
   * returns false only when the hit was absorbed, and true also when already dead.
   */
  public final boolean die(int enemyType) {
    if (enemyType == 0) {
      // a shield absorbs one hit and grants a short invulnerability
      if ((this.flags & FLAG_SHIELD) != 0) {
        this.flags &= ~FLAG_SHIELD;
        this.invulnTimer = 30;
        setSpriteImage(this.owner);
        this.game.spawner.spawn(0, 106,
          this.tileX, this.tileY, eventArgs);
        return false;
      }
      
      if (this.invulnTimer > 0) return false;
    }
    // The guard keeps a repeated hit from restarting the 50-frame death timer or spawning event
    // 103 again.
    if (actorState != DEAD) {
      this.actorState = DEAD;
      this.timer = 50;
      drainItems();
      eventArgs[0] = 1;
      game.spawner.spawn(0, 103,
        tileX, tileY, eventArgs);
    }
    return true;
  }

  public final void moveWithCollision(int px, int py, int dx, int dy) {
    // For positive moves, 15 is added so the probe checks the far edge of the 16-pixel body.
    // Example: px 32 with dx 2 probes pixel 49, which is tile 3.
    int spritePixelX = px + dx,
    spritePixelY = py + dy;
    if (dx > 0) spritePixelX += 15;
    if (dy > 0) spritePixelY += 15;
    // On a diagonal each axis is tested and applied on its own, so the player can slide along a
    // wall.
    if (dx != 0 && dy != 0) {
      int txNew = spritePixelX >> 4,
      tyOld = py >> 4;
      if (!TileMap.isBlocked(txNew, tyOld))
        movePixels(dx, 0);
      int txOld = px >> 4,
      tyNew = spritePixelY >> 4;
      if (!TileMap.isBlocked(txOld, tyNew))
        movePixels(0, dy);
    } else {
      int tx2 = spritePixelX >> 4,
      ty2 = spritePixelY >> 4;
      if (TileMap.isBlocked(tx2, ty2)) {
        // A blocked straight move also clears the stored offsets, which stops any slide momentum.
        this.offsetX = 0;
        this.offsetY = 0;
        dx = 0;
        dy = 0;
      }

      movePixels(dx, dy);
    }
  }

  public final int directionOf(int dx, int dy) {
    // Vertical movement wins over horizontal, and zero movement keeps the current facing.
    if (dy < 0) return DIR_UP;
    if (dy > 0) return DIR_DOWN;
    if (dx < 0) return DIR_LEFT;
    if (dx > 0) return DIR_RIGHT;
    return this.facing;
  }
  public final void setDirection(int dx, int dy) {
    this.facing = directionOf(dx, dy);
  }

  public final void setAnimation(int dx, int dy, int frame, int mode) {
    if (dx > 0) {
      this.sprite.setTransform(Sprite.TRANS_MIRROR);
      this.sprite.setFrameSequence(this.walkRightFrames);
    
      // Mode 0 takes the frame from the position inside the tile. Example: pixelX 38 gives (6) >>
      // 1 = 3. Left and up count down from 7 instead. Other modes advance the given frame by one.
      frame = mode == 0 ? (pixelX & 0xF) >> 1 : frame + 1;
    } else if (dx < 0) {
      this.sprite.setTransform(Sprite.TRANS_NONE);
      this.sprite.setFrameSequence(this.walkLeftFrames);
      frame = mode == 0 ? (7 - ((pixelX & 0xF) >> 1)) : frame + 1;
    } else if (dy > 0) {
      this.sprite.setTransform(Sprite.TRANS_NONE);
      this.sprite.setFrameSequence(this.walkDownFrames);
      frame = mode == 0 ? ((pixelY & 0xF) >> 1) : frame + 1;
    } else if (dy < 0) {
      this.sprite.setTransform(Sprite.TRANS_NONE);
      this.sprite.setFrameSequence(this.walkUpFrames);
      frame = mode == 0 ? 7 - (
        (pixelY & 0xF) >> 1) : frame + 1;
    }
    // Masking wraps into the 8-entry walk sequences. Example: frame 8 becomes 0.
    this.sprite.setFrame(frame & 7);
  }

  /**
   * A lock is only taken while no lock is held and the player sits exactly on a tile; after that
   * only the same token succeeds.
   */
  public final boolean tryLock(int token, int px, int py) {
    // A dead player cannot be grabbed.
    if (actorState == DEAD) return false;
    if (this.lockToken == -1 && (pixelX & 0xF) == 0 && (pixelY & 0xF) == 0)
      this.lockToken = token;
    if (token == this.lockToken) {
      this.actorState = CARRIED;
      this.pushX = px;
      this.pushY = py;
      return true;
    }
    return false;
  }
  /**
   * Only the token holding the lock can release it.
   */
  public final void releaseLock(int token) {
    if (this.lockToken == token) {
      this.lockToken = -1;
      this.actorState = IDLE;
    }
  }

  public final void setSpriteImage(int colour) {
    switch (colour) {
      case COLOUR_RED:
        this.sprite.setImage(GameScreen.p2Pic, 32, 32);
        break;
      case COLOUR_GREEN:
        this.sprite.setImage(GameScreen.p3Pic, 32, 32);
        break;
      case COLOUR_BLUE:
        this.sprite.setImage(GameScreen.p4Pic, 32, 32);
        break;
      default:
        this.sprite.setImage(GameScreen.p1Pic, 32, 32);
    }
  }

  /**
   * Runs one frame and returns true on every path.
   */
  public boolean update(int input) {
    {
      // Clears the mark left on the target tile by the previous frame before the new target is
      // chosen; it is set again further down.
      TileMap.markTile(this.nextTileX, this.nextTileY, 0, true);
      if (actorState == DEAD) {
        {
          sprite.setVisible(false);
        }
        if (timer > 0) timer--;
        // Runs after 50 frames. Health drops by one, and only a timed game with health left
        // restarts the level; otherwise game over is shown. The timer of 10000 keeps this branch
        // from running again for that many frames.
        if (timer <= 0) {
          if (health > 0) this.health--;
          if (health > 0 && game.timed) {
            game.requestLevel(game.level);
          } else {
            game.showGameOver();
            timer = 10000;
          }
          // Death resets power, charges and flags but not coins.
          baseValue = 1;
          this.maxPower = 2;
          this.chargeA = this.chargeB = 0;
          this.flags = 0;
        }
        return true;
      }

      // Steps once per update through the teleport frames, then revives at the start tile.
      if (actorState == TELEPORT) {
        int frame = this.sprite.getFrame() + 1;
        this.sprite.setFrameSequence(this.teleportFrames);
        if (frame >= this.teleportFrames.length) {
          this.sprite.setFrameSequence(this.reviveFrames);
          this.sprite.setFrame(0);
          actorState = REVIVE;
          setTile(this.startX, this.startY);
        } else
          this.sprite.setFrame(frame);
        return true;
      }

      if (actorState == REVIVE) {
        int frame = this.sprite.getFrame() + 1;
        // Both sequences have 9 entries, so the revive plays 9 frames, with the sprite hidden on
        // frame 1.
        this.sprite.setVisible(frame != 1);
        this.sprite.setFrameSequence(this.reviveFrames);
        if (frame >= this.teleportFrames.length) {
          actorState = IDLE;
          this.sprite.setFrameSequence(this.idleFrames);
          this.sprite.setFrame(0);
        } else this.sprite.setFrame(frame);
        return true;
      }

      this.sprite.setVisible(true);
      // At 2 pixels per frame a 16-pixel tile takes 8 frames; with FLAG_SPEED it takes 4.
      int speed = 2;
    
      if ((this.flags & FLAG_SPEED) != 0)
        speed = 4;
      if (invulnTimer > 0) invulnTimer--;
      // While shielded, the image cycles through the four colours using frameCount & 3.
      if ((this.flags & FLAG_SHIELD) != 0)
        setSpriteImage(game.frameCount & 3);

      int px = this.sprite.getRefPixelX() - 7;
      int py = this.sprite.getRefPixelY() - 7;
      int tx = px >> 4,
      ty = py >> 4;
      this.dirX = this.dirY = 0;
      // Only one direction is taken per frame, in the order left, right, up, down.
      if ((input & GameCanvas.LEFT_PRESSED) != 0) this.dirX = -1;
      else if ((input & GameCanvas.RIGHT_PRESSED) != 0) this.dirX = +1;
      else if ((input & GameCanvas.UP_PRESSED) != 0) this.dirY = -1;
      else if ((input & GameCanvas.DOWN_PRESSED) != 0) this.dirY = +1;

      // The bomb is placed only on a fresh fire press with a ready item, and the sound is queued
      // only when tryPlace succeeds.
      if ((input & GameCanvas.FIRE_PRESSED) != 0
        && ((lastInput & GameCanvas.FIRE_PRESSED) == 0
        && hasItems()
        && BlastManager.tryPlace(
          currentItem(), tx, ty, this.owner, this.maxPower
        ))) {
        game.audio.setPendingIndex(4);
      }

      int tc = TileMap.tileType(
        (px + 7) >> 4,
        (py + 7) >> 4
      );
      // tile type 2 carries the player along
      if (tc == 2 && (flags & FLAG_GRIP) == 0) {
        this.actorState = SLIDE;
        // Slide momentum is capped at speed. When it is zero it is taken from the input, so
        // pressing a direction on a type-2 tile starts a slide.
        if (offsetX > speed) offsetX = speed;
        if (offsetX < -speed) offsetX = -speed;
        if (offsetY > speed) offsetY = speed;
        if (offsetY < -speed) offsetY = -speed;
        if (offsetX == 0 && offsetY == 0) {
          offsetX = dirX * speed;
          offsetY = dirY * speed;
        }
        // Sets the target to the current tile so the grid step starts cleanly when the slide ends.
        nextTileY = (py + 7) >> 4;
        nextTileX = (px + 7) >> 4;
        moveWithCollision(px, py, offsetX, offsetY);
      }

      if (actorState == CARRIED) {
        // Input only adds to an axis that is being pushed. Example: a push of (2, 0) with right
        // held moves (3, 0), and up is ignored.
        if (pushX == 0) dirX = 0;
        if (pushY == 0) dirY = 0;
        int moveX = pushX + dirX,
        moveY = pushY + dirY;
        setAnimation(dirX, dirY, this.sprite.getFrame(), 1);
        moveWithCollision(px, py, moveX, moveY);
      } else if (actorState == SLIDE) {
        // The slide ends when the player leaves the type-2 tile or gains grip.
        if (tc != 2) actorState = IDLE;
        if ((flags & FLAG_GRIP) != 0) actorState = IDLE;
        setAnimation(dirX, dirY, this.sprite.getFrame(), 2);
      } else {
        int moveX = 0, moveY = 0;
        this.tileIndex = ty * TileMap.mapColumns + tx;

        // New steps and turns are taken only when aligned to the grid; mid-tile the player keeps
        // heading to nextTile.
        if ((px & 0xF) == 0 && (py & 0xF) == 0) {

          {
            int dir = directionOf(this.dirX, this.dirY);
            // Turning sets the new facing and waits: turnDelay of 2 is cut to 1 in this frame and
            // to 0 in the next, so the step starts two frames after the turn.
            if (dir != this.facing) {
              setAnimation(this.dirX, this.dirY, 0, 0);
              setDirection(dirX, dirY);
              this.turnDelay = 2;
            }
          }

          if (this.turnDelay > 0)
            this.turnDelay--;
          else {
            // Aims one tile ahead and undoes it if that tile is blocked.
            this.nextTileY += this.dirY;
            this.nextTileX += this.dirX;
            boolean blocked = TileMap.isBlocked(this.nextTileX, this.nextTileY);
            if (blocked) {
              this.nextTileY = this.nextTileY - this.dirY;
              this.nextTileX = this.nextTileX - this.dirX;
            }
          }
        }
        // Remaining distance to the target tile. Example: target tile 4 (pixel 64) and px 60 give
        // 4, which moveSmooth clamps to the speed.
        this.offsetX = (this.nextTileX << 4) - px;
        this.offsetY = (this.nextTileY << 4) - py;
        moveSmooth(this.offsetX, this.offsetY, speed);
        // Facing follows the actual motion; a zero offset keeps the old facing.
        setDirection(this.offsetX, offsetY);
        if (TileMap.tileType(this.tileX, this.tileY) == 3) {
          // Type-3 tiles kill through die(0), so a shield or invulnerability can still save the
          // player.
          if (die(0)) return true;
        }
        TileMap.markTile(this.nextTileX, this.nextTileY, 105, false);
      }

      // Uses the tile from the top-left before this frame's move, and only when a blast layer
      // exists.
      if (game.blastLayer != null
        && TileMap.isTrap(tx, ty)) die(0);

      if (!game.infoOpen) {
        // While the info panel is closed, one blast is requested per frame while this owner has
        // fewer active than baseValue.
        if (BlastManager.countActive(this.owner) < this.baseValue)
          BlastManager.spawnAt(100, 4, this.owner);
      }
      lastInput = input;
      return true;
    }
  }
}
