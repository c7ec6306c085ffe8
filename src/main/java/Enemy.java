/*
 * A computer-controlled PlayerActor that eases toward a target speed, moves on the tile grid and
 * drops bombs from its items at random. update dispatches on actorState and runs the movement and
 * bomb logic only for states without a case of their own. It then handles trap tiles, a flag-128
 * shield and the invulnerability countdown, and spawns a blast for its owner when none are active.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Enemy extends PlayerActor {
	public int pursuitLevel, pursuitTimer, idleTimer, currentSpeed,
		targetSpeed, spawnTileX, spawnTileY;

	public Enemy(Image sheet, int w, int h, GameScreen game)
		throws IOException {
		super(sheet, w, h, game); actorState = IDLE;
	}

	/**
	 * Never places a bomb without a current item. If findActorNear returns an actor other than
	 * this one for a radius of 32, a 10% draw comes first.
	 */
	private boolean shouldPlaceBomb() {

		BlastCell cell = null;
		PlayerActor nearby;
		boolean confront;
		boolean place;
		place = false;

		if (hasItems()) {

			cell = currentItem();
			if (cell != null) {

				confront = false;
				nearby = EntityManager.findActorNear(
					sprite.getRefPixelX(), sprite.getRefPixelY(),
					32);
				if (nearby != null && nearby != this) {
					confront = true;
				}

				if (confront && GameScreen.randomBelow(100) < 10) {
					return true;
				}
				// Below pursuitLevel 5, one draw under 50 places a bomb. Below 3, a failed first
				// draw gets a second draw under 80. An active pursuitTimer always places one.
				if (pursuitLevel < 5) {
					if (GameScreen.randomBelow(100) < 50) {
						return true;
					} else if (pursuitLevel < 3
						&& GameScreen.randomBelow(100) < 80) {
						return true;
					}
				}

				if (pursuitTimer > 0) {
					return true;
				}
			}
		}
		return place;
	}

	private int updateState() {

		int newAnimation;
		boolean place;

		if (!hasItems()) {newAnimation = 53;}
		else {newAnimation = 51;}

		setAnimation(newAnimation, 512, 5, 7);
		place = shouldPlaceBomb();

		if (place) {
			BlastManager.tryPlace(currentItem(), tileX, tileY,
			   owner, maxPower);
		}
		// Closes one sixteenth of the gap to targetSpeed per frame: going from 0 toward 256 it
		// gains 16. The arithmetic shift leaves a rising gap under 16 unclosed.
		currentSpeed += ((targetSpeed - currentSpeed) >> 4);
		moveStep(currentSpeed);

		return 0;
	}

	// Decides at each tile as a chaser that hunts the player and shuns
	// bombs, steps toward the tile it claimed, and keeps tileX on the tile
	// under its centre, where it places bombs and meets flames.
	private void moveStep(int speed) {
		decideMove(1 | 16, speed, velocityY, 7);
		stepTowardTarget(speed);
		// Operator precedence makes this ((pixelX >> 8) + 7) >> 4; a pixelX of 40 << 8 gives (40 +
		// 7) >> 4 = tile 2.
		tileX = (pixelX >> 8) + 7 >> 4; tileY = (pixelY >> 8) + 7 >> 4;
	}

	private int hideSprite() {
		sprite.setVisible(false);
		return 0;
	}

	public void hide() {
		// The current tile becomes the spawn tile, and the position is set to its tile coordinates
		// times 16. idleTimer lands between 250 and 449.
		spawnTileX = tileX; spawnTileY = tileY;
		super.setPixelPosition(spawnTileX << 4, spawnTileY << 4);
		idleTimer = 250 + GameScreen.randomBelow(200);
		currentSpeed = 256; targetSpeed = 256;
	}

	public boolean update(int frameTime) {

		boolean tileFree = true;
		// Made visible first; the DEAD case hides it again in the same call.
		sprite.setVisible(true);

		switch (actorState) {
			default: updateState(); break; case 1: break;
			case 2: break; case 3: break;
			case DEAD: hideSprite(); return true;
			case CARRIED: actorState = IDLE; return true;
		}

		if (GameScreen.blastLayer != null && TileMap.isTrap(tileX, tileY)) {

			// Bit 128 absorbs one trap hit: the bit is cleared, 30 frames of invulnerability start
			// and event 106 is spawned instead of death.
			if ((flags & 128) != 0) {
				flags = (flags & ~128);
				invulnTimer = 30;
				setSpriteImage(owner);
				GameScreen.spawner.spawn(0, 106, tileX, tileY, eventArgs);
				tileFree = false;
			}

			if (invulnTimer > 0) tileFree = false;
			if (tileFree) {

				actorState = DEAD; timer = 200; drainItems();
				eventArgs[0] = 1; GameScreen.spawner.spawn(0,
					103, tileX, tileY, eventArgs);
			        TileMap.markTile(targetX, targetY, 0, true);
			}
		}

		if (invulnTimer > 0) invulnTimer--;
		if ((flags & 128) != 0) setSpriteImage(GameScreen.frameCount
			& 3);
		// Every path through update returns true.
		if (BlastManager.countActive(owner) < 1) {
			BlastManager.spawnAt(100, 4, owner);
		}

		lastInput = frameTime;
		return true;
	}
}
