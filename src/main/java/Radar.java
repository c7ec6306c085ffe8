/*
 * Draws the HUD overlay with MIDP game sprites held in a shared LayerManager. In timed games,
 * update builds a fixed row of icons and digit sprites for the time and for the first slot's
 * stats. Otherwise it keeps four corner slots, each with an actor icon and a linked chain of
 * counter sprites sized to that actor's ready blasts. layout places the slots and shifts existing
 * chains when the view size changes, and clearSprites removes either group.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class Radar {

	/**
	 * A Sprite with a next link, so a slot's counter sprites form a singly linked list that starts
	 * at HudSlot.sprites.
	 */
	public static class HudSprite extends Sprite {

		public HudSprite next = null;

		public HudSprite(Image image, int frameWidth, int frameHeight) {
			super(image, frameWidth, frameHeight);
		}
	}

	/**
	 * count is how many chain sprites were last made visible; x and y are the slot's anchor on
	 * screen.
	 */
	public static class HudSlot {
		public Sprite sprite;
		public PlayerActor actor;
		public int x;
		public int y;
		public int count;
		public HudSprite sprites;
	}

	public static Image iconImage, layoutImage;
	public static Sprite scoreIcon, timeIcon, ammoIcon, coinIcon,
		healthIcon, shieldIcon, timerDigit0, timerDigit1,
		timerDigit2, timerDigit3, statDigit0, statDigit1, statDigit2,
		statDigit3, statDigit4, statDigit5, statDigit6;
	public static LayerManager layers;
	/**
	 * These are frame sequences: setFrame on such a sprite picks an index into its sequence, so
	 * timer digit frame 10 selects the eleventh entry.
	 */
	public int[] scoreFrames = {0}, ammoFrames = {0}, timeFrames = {60},
		coinFrames = {41}, healthFrames = {64}, shieldFrames = {65},

		timerDigitFrames = {8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18},
		statDigitFrames = {28, 29, 30, 31, 32, 33, 34, 35, 36, 37};
	public int panelWidth, panelHeight;
	public boolean active = false;
	public HudSlot slots[] = new HudSlot[4];

	public Radar(LayerManager manager, int viewWidth, int viewHeight, Image layout,
		GameScreen screen) throws IOException {

		layers = manager;
		iconImage = Image.createImage("/panelicons.png");
		layoutImage = layout;
		slots[0] = new HudSlot(); slots[1] = new HudSlot();
		slots[2] = new HudSlot(); slots[3] = new HudSlot();
		layout(viewWidth, viewHeight);
	}

	public void layout(int viewWidth, int viewHeight) {

		int topRightX;
		int topRightY;

		// The offsets use the old slot positions, so they must be taken before the slots are
		// reassigned below. Example: a width change from 176 to 240 gives rightX = 154 - 218 =
		// -64, which moves the right-side chains 64 pixels right.
		int topLeftY = slots[0].y - (viewHeight - 20);
		// Slots 1 and 3 sit at the right edge, so their chains move by the change in width.
		int rightX = slots[1].x - (viewWidth - 22);
		slots[0].x = 2; slots[0].y = viewHeight - 20;
		topRightX = viewWidth - 22; topRightY = viewHeight - 20;
		slots[1].x = topRightX; slots[1].y = topRightY;
		slots[2].x = 2; slots[2].y = 8;
		// viewWidth - 16 - 6 equals slot 1's viewWidth - 22, so both right-hand slots share a
		// column.
		slots[3].x = viewWidth - 16 - 6; slots[3].y = 8;
		for (int i = 0; i < 4; i++) {

			if (slots[i].sprite != null) {
			   slots[i].sprite.setPosition(slots[i].x, slots[i].y);
			}
			HudSprite sprite;
			// Slots 0 and 1 are the bottom pair and follow height changes; the odd slots follow
			// width changes.
			for (sprite = slots[i].sprites; sprite != null;
				sprite = sprite.next) {
			      sprite.setPosition(sprite.getX() - ((i & 1) != 0 ? rightX : 0),
				 sprite.getY() - (i < 2 ? topLeftY : 0));
			}
		}
		panelWidth = viewWidth;
		panelHeight = viewHeight;
	}

	public void bindSlot(PlayerActor actor, int index) {
		slots[index].actor = actor;
		// The icon's frame equals the slot index, and the icon stays hidden until update finds the
		// slot bound.
		Sprite sprite = new Sprite(iconImage, 16, 16);
		slots[index].sprite = sprite; layers.append(sprite);
		sprite.setPosition(slots[index].x, slots[index].y);
		sprite.setFrame(index); sprite.setVisible(false);
	}

	/**
	 * Creates the sprite only when it is null. A new sprite is appended to the bottom of the layer
	 * stack for layerIndex 0, or otherwise inserted at index 0, which draws above everything.
	 * Either way it is moved to x, y on each call.
	 */
	private static Sprite ensureSprite(Sprite sprite,
		Image image, int frameWidth, int frameHeight, int x, int y,
		int[] frameSequence, int layerIndex) {

		if (sprite == null) {
			sprite = new Sprite(image, frameWidth,
			   frameHeight);
			sprite.setFrameSequence(frameSequence);
			sprite.setPosition(x, y);
			sprite.setVisible(true);
			if (layerIndex == 0) {
				layers.append(sprite);
			} else {
				layers.insert(sprite, 0);
			}
		}
		sprite.setPosition(x, y);
		return sprite;
	}

	/**
	 * Returns null so that callers can clear their reference in the same assignment.
	 */
	private static Sprite removeSprite(Sprite sprite) {
		if (sprite != null) {
			layers.remove(sprite);
		}
		return null;
	}

	/**
	 * Chain sprites are only removed from the layer manager; dropping the head and zeroing count
	 * lets update rebuild the chain.
	 */
	private void clearSlot(int index) {

		if (slots[index].sprite != null) {
		   slots[index].sprite = removeSprite(
			slots[index].sprite);
		}
		HudSprite sprite = slots[index].sprites;
		while (sprite != null) {
			layers.remove(sprite);
			sprite = sprite.next;
		}
		slots[index].sprites = null;
		slots[index].count = 0;
	}

	/**
	 * Bit 1 removes the timed-mode icons and digits, and bit 2 clears all four slots; mode 3 does
	 * both.
	 */
	public void clearSprites(int mode) {
		
		if ((mode & 1) != 0) {

			removeSprite(scoreIcon); scoreIcon = null;
			removeSprite(timeIcon); timeIcon = null;
			removeSprite(ammoIcon); ammoIcon = null;
			removeSprite(timerDigit0); timerDigit0 = null;
			removeSprite(timerDigit1); timerDigit1 = null;
			removeSprite(timerDigit2); timerDigit2 = null;
			removeSprite(timerDigit3); timerDigit3 = null;
			removeSprite(coinIcon); coinIcon = null;
			removeSprite(healthIcon); healthIcon = null;
			removeSprite(shieldIcon); shieldIcon = null;
			removeSprite(statDigit0); statDigit0 = null;
			removeSprite(statDigit1); statDigit1 = null;
			removeSprite(statDigit2); statDigit2 = null;
			removeSprite(statDigit3); statDigit3 = null;
			removeSprite(statDigit4); statDigit4 = null;
			removeSprite(statDigit5); statDigit5 = null;
			removeSprite(statDigit6); statDigit6 = null;
		}

		if ((mode & 2) != 0) {

			for (int i = 0; i < 4; i++) {
				clearSlot(i);
			}
		}
	}

	public void update() {

		if (!active) {
			return;
		}

		if (GameScreen.timed) {

			int bottomY = panelHeight - 20;
			int digitY = panelHeight - 10;
			int width = panelWidth;
			int half = panelWidth / 2;
			int total = GameScreen.timeRemaining;
			// The milliseconds are split into digits: 125000 gives minutes 2, tensOfSeconds 5000 /
			// 10000 = 0 and seconds 5, drawn as 2, frame index 10, 0, 5. Minutes wrap past 9.
			int minutes = total / 60000 % 10;
			int tensOfSeconds = total % 60000 / 10000 % 10;
			int seconds = total % 60000 / 1000 % 10;

			scoreIcon = ensureSprite(scoreIcon, iconImage,
				16, 16, 0, bottomY, scoreFrames, 0);
			timeIcon = ensureSprite(timeIcon, GameScreen.pics,
				16, 16, 20, bottomY, timeFrames, 0);
			ammoIcon = ensureSprite(ammoIcon, layoutImage,
				16, 16, 40, bottomY, ammoFrames, 0);

			// A negative time removes the four timer digits; they are recreated once the time is
			// non-negative again.
			if (total >= 0) {

				timerDigit0 = ensureSprite(timerDigit0, iconImage,
					8, 8, half - 20, digitY, timerDigitFrames, 0);
				timerDigit1 = ensureSprite(timerDigit1, iconImage,
					8, 8, half - 10, digitY, timerDigitFrames, 0);
				timerDigit2 = ensureSprite(timerDigit2, iconImage,
					8, 8, half - 0, digitY, timerDigitFrames, 0);
				timerDigit3 = ensureSprite(timerDigit3, iconImage,
					8, 8, half + 10, digitY, timerDigitFrames, 0);
				timerDigit0.setFrame(minutes);
				timerDigit1.setFrame(10);
				timerDigit2.setFrame(tensOfSeconds);
				timerDigit3.setFrame(seconds);
			} else {

				timerDigit0 = removeSprite(
					timerDigit0);
				timerDigit1 = removeSprite(
					timerDigit1);
				timerDigit2 = removeSprite(
					timerDigit2);
				timerDigit3 = removeSprite(
					timerDigit3);
			}
			coinIcon = ensureSprite(coinIcon, GameScreen.pics,
				16, 16, width - 60, bottomY, coinFrames, 0);
			healthIcon = ensureSprite(healthIcon, GameScreen.pics,
				16, 16, width - 40, bottomY, healthFrames, 0);
			shieldIcon = ensureSprite(shieldIcon, GameScreen.pics,
				16, 16, width - 20, bottomY, shieldFrames, 0);
			// The stat digits sit 11 pixels below the icon tops and use layerIndex 1 so that they
			// draw over the icons.
			int y = scoreIcon.getY() + 11;
			statDigit0 = ensureSprite(statDigit0, iconImage,
				8, 8, scoreIcon.getX() + 8, y, statDigitFrames, 1);
			statDigit1 = ensureSprite(
				statDigit1, iconImage, 8, 8, ammoIcon.getX()
				+ 8, y, statDigitFrames, 1);
			statDigit2 = ensureSprite(statDigit2, 
				iconImage, 8, 8, timeIcon.getX() + 8, y,
				statDigitFrames, 1);
			statDigit3 = ensureSprite(statDigit3, 
				iconImage, 8, 8, coinIcon.getX() + 2, y,
				statDigitFrames, 1);
			statDigit4 = ensureSprite(statDigit4, 
				iconImage, 8, 8, coinIcon.getX() + 8, y,
				statDigitFrames, 1);
			statDigit5 = ensureSprite(statDigit5, 
				iconImage, 8, 8, healthIcon.getX() + 8, y,
				statDigitFrames, 1);
			statDigit6 = ensureSprite(statDigit6, 
				iconImage, 8, 8, shieldIcon.getX() + 8, y,
				statDigitFrames, 1);
			// Each stat shows only its last digit, and coinProgress its last two. A negative value
			// would give a negative frame index, which makes setFrame throw.
			if (slots[0] != null && slots[0].actor != null) {

				PlayerActor player = slots[0].actor;
				statDigit0.setFrame(player.health % 10);
				statDigit1.setFrame(player.maxPower % 10);
				statDigit2.setFrame((player.baseValue - 1) % 10);
				statDigit3.setFrame(player.coinProgress / 10 % 10);
				statDigit4.setFrame(player.coinProgress % 10);
				statDigit5.setFrame(player.chargeA % 10);
				statDigit6.setFrame(player.chargeB % 10);
			}
			// The timed layout never reaches the slot logic below.
			return;
		}

		for (int slotIndex = 0; slotIndex < 4; slotIndex++) {

			HudSlot slot = slots[slotIndex];
			if (slot.actor != null && slot.sprite != null) {
				slot.sprite.setVisible(true);
			}
			HudSprite prev = null;
			HudSprite current = null;
			if (slot != null) {

				// A dead actor's sprites are removed and the slot is unbound, so later frames skip
				// it.
				if (slot.actor != null && slot.actor.actorState == PlayerActor.DEAD) {

					clearSlot(slotIndex);
					slot.actor = null;
				}

				if (slot.actor != null) {

					int count = 0; int offsetX; int stepX;
					int liveCount = BlastManager.countReady(slot.actor.owner);
					// The chain is rebuilt only when the ready count changes. Existing chain
					// sprites are reused: the first liveCount stay visible, and the surplus ones
					// are hidden, not removed.
					if (slot.count != liveCount) {

						count = 0;
						prev = slot.sprites;
						current = slot.sprites;
						HudSprite last = slot.sprites;
						while (prev != null) {

							current = prev.next;
							last = prev;
							if (count >= liveCount) {
								prev.setVisible(false);
							} else {
								prev.setVisible(true);
								count++;
							}
							prev = current;
						}

						// Grows the chain to liveCount. Even slots extend right from x + 20 in
						// 8-pixel steps, odd slots extend left from x - 20, and every second entry
						// drops 4 pixels. For slot 0 at x 2, entries land at 22, 30 and 38 with y
						// offsets 0, 4 and 0.
						for (; count < liveCount; count++) {

							HudSprite item = new HudSprite(layoutImage,
								16, 16); if (last == null) slot.sprites = item;
							else last.next = item; last = item;
							offsetX = 20; stepX = 8; if ((slotIndex & 1) != 0) {
							   offsetX = -20; stepX = -8;
							}
							item.setPosition(slot.x + offsetX
							   + count * stepX, slot.y
							   + ((count & 1) != 0 ? 4 : 0));
							layers.append(item);
							item.setFrame(0);
						}

						// count now equals liveCount, whether the walk or the growth loop reached
						// it.
						slot.count = count;
					}
				}
			}
		}
	}
}
