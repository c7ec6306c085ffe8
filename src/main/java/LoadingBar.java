/*
 * Runs a background thread that repaints a loading screen each pass: the canvas title, a bar image
 * filled one pixel column at a time toward a target percentage, a "Loading" caption, and tiles
 * that fall and ease into a grid. Callers raise the goal with setTargetProgress and can end the
 * loop with stop. The loop also ends on its own once the bar reaches 100 and the tiles have
 * settled. Tile positions are kept in 16.16 fixed point, so drawing shifts them right by 16.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class LoadingBar implements Runnable {

	/**
	 * Tile x, y and resting y in 16.16 fixed point, plus the frame index; each array has 30 slots.
	 */
	public int[] xPos = new int[30];
	public int[] yPos = new int[30];
	public int[] targetY = new int[30];
	public int[] frame = new int[30];

	/**
	 * Each bar column is drawn 1 pixel wide and 3 tall with scan length 1, so entries 0 to 2
	 * become its three rows.
	 */
	public static final int[] pixels = { 0x80af0000, 0x80cf0000, 0x80df0000, 0x80ff0000, 0x80df0000, 0x80af0000, 0x80af0000, 0x808f0000 };

	/**
	 * Five rows of eight cells, read as layout[row * 8 + column]; a nonzero value places a tile
	 * and picks its frame.
	 */
	public int[] layout = { 1, 1, 1, 2, 3, 4, 4, 4, 1, 0, 0, 2, 0, 4, 0, 4,
			1,
			1,
			0,
			2,
			3,
			4,
			4,
			4,
			1,
			0,
			0,
			2,
			3, 4, 0, 0, 1, 2, 2, 2, 3, 4, 0, 0 };

	/**
	 * Pixel offset from x0 for each cell, indexed the same way as layout.
	 */
	public int[] xOffsets = new int[] { 0, 12, 24, 41, 58, 75, 87, 99, 0, 0, 0, 41, 0, 75, 0, 99, 0, 12, 0, 41, 58, 75, 87, 99, 0, 0,
			0, 41, 58, 75, 0, 0, 0, 17, 29, 41, 58, 75, 0, 0 };

	public static Image barImage = null;

	public static Thread thread;
	public static GameScreen canvas;
	public static boolean stopped = false;
	public static int progress;
	public static int targetProgress;
	public static int currentProgress;
	public static boolean finished = false;

	public static Graphics barGraphics;

	// colorfill = inner bar color
	public LoadingBar(GameScreen canv, int w, int h, int colorfill) {

		// The 102x5 bar image is made once and shared by later instances, which repaint it empty
		// before use.
		if (barImage == null) {
			barImage = Image.createImage(102, 5);
		}
		barGraphics = barImage.getGraphics();
		progress = targetProgress = 0;
		canvas = canv;
		stopped = false;
		barGraphics.setColor(0xc0b000);
		barGraphics.fillRect(0, 0, 102, 5);
		barGraphics.setColor(colorfill);
		barGraphics.fillRect(1, 1, 100, 3);
		initLetters();
		thread = new Thread(this);
		thread.start();
	}

	public final void stop() {

		synchronized (this) {
			stopped = true;
			notify();
		}

	}

	public final void setTargetProgress(int progressint) {
		synchronized (this) {
			targetProgress = progressint;
		}

	}

	private void initLetters() {
		int screenW = canvas.getWidth();
		int screenH = canvas.getHeight();
		// Example: on a 240x320 canvas x0 = 65 and y0 = 103, and rows sit 12 pixels apart.
		int x0 = (screenW / 2) - 55;
		int y0 = (screenH / 2) - 57;

		int l = 0;
		for (int i = 0; i < 8; i++) {
			// Rows are walked bottom-up within each column, so slot numbers run column by column;
			// the l * 10 term starts later slots higher, so they land in turn.
			for (int j = 4; j >= 0; j--) {
				if (layout[j * 8 + i] != 0) {

					targetY[l] = (y0 + j * 12) << 16;
					xPos[l] = (x0 + xOffsets[j * 8 + i]) << 16;
					yPos[l] = -targetY[l] - (GameScreen.randomBelow(16) * 10 << 16) - (l * 10 << 16);
					frame[l] = layout[j * 8 + i];
					l++;
				}
			}
		}
	}

	private void animateLetters() {
		Graphics g = canvas.getGraphics();

		finished = true;
		for (int i = 0; i < 30; i++) {
			// Each frame covers a third of the remaining gap, capped at 16 pixels downward: a
			// 300-pixel gap moves 16, a 30-pixel gap moves 10.
			int step = (targetY[i] - yPos[i]) / 3;
			if (step > 0x100000)
				step = 0x100000;
			yPos[i] += step;
			// A tile counts as still moving while its step is more than half a pixel.
			if (Math.abs(step) > 0x8000)
				finished = false;

			// Frames are 11x11 regions of the title image at y 208, 16 pixels apart starting at x
			// 96.
			int frameIdx = 96 + frame[i] * 16;
			g.drawRegion(GameScreen.title, frameIdx, 208, 11, 11, Sprite.TRANS_NONE, xPos[i] >> 16, yPos[i] >> 16, 0);
		}

	}

	public final void run() {
		while (!stopped) {
			canvas.drawTitle(10);

			int target = targetProgress * 100 / 100;
			// Adds at most five columns per pass, and none past column 100 or beyond the target.
			for (int i = 0; i < 5; i++) {
				currentProgress = progress * 100 / 100;
				if ((target) > currentProgress && (progress < 100)) {
					barGraphics.drawRGB(pixels, 0, 1, 1 + progress, 1, 1, 3, false);
					progress++;
				}
			}

			// finished was set by the previous pass's animateLetters, so once the bar is full and
			// the tiles have settled, this exits before drawing again.
			if (finished && progress >= 100) {
				stopped = true;
				return;
			}

			int screenW = canvas.getWidth();
			int screenH = canvas.getHeight();
			Graphics g = canvas.getGraphics();
			g.drawImage(barImage, screenW / 2, (screenH - 10), Graphics.HCENTER | Graphics.VCENTER);
			if (MenuManager.hudFont != null)
				MenuManager.hudFont.drawText(g, "Loading", 0, screenW / 2, screenH - 15 - MenuManager.hudFont.getHeight(),
						Graphics.HCENTER | Graphics.VCENTER,
						0xffffff);

			animateLetters();

			canvas.flushGraphics();
		}
	}
}
