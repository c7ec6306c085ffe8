/*
 * Models one timed blast on a grid of 16-pixel cells. It is positioned with init or place, shown
 * through a 32x32 sprite built on first use, counted down by update, and after detonation it
 * paints flame tiles outward with spread. setState drives the sprite's visibility and frame
 * sequence, and the state number decides what update does. While a cell is in state 2, every flame
 * tile it paints ignites other state-2 blasts on that tile through BlastManager, chaining
 * detonations. The static eventData buffer is shared by all instances and refilled before each
 * spawn call.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BlastCell {
    public Sprite sprite;
    public Image image;
    /**
     * Ticks since detonation; it picks the flame stage, and the blast ends when it reaches 15.
     */
    public int counter;
    /**
     * Starts at -1 so that any first state, including 0, takes effect; BlastManager treats 10 as a
     * reusable slot.
     */
    public int state;
    public int team;
    public int pixelX;
    public int pixelY;
    public int cellX;
    public int cellY;
    /**
     * Ticks left before detonation; 0 or less means the flames are running.
     */
    public int timer;
    /**
     * Caps the spread range, which otherwise equals counter.
     */
    public int maxLevel;
    /**
     * Arm lengths reached by the latest spread, counted from 1 at the first neighbour.
     */
    public int spreadLeft;
    public int spreadRight;
    public int spreadUp;
    public int spreadDown;
    /**
     * Shared argument buffer for spawner calls; only element 0 is written here.
     */
    public static int[] eventData;
    public int[] runFrames;
    public int[] idleFrames;

    /**
     * Repeating the current state returns at once, so ignite's setState(2) changes nothing; states
     * with no case here, such as 33, only store the number.
     */
    public void setState(int newState) {
        if (newState == this.state) {
            return;
        }
        switch (newState) {
            case 0: {
                this.updateSprite(this.image);
                sprite.setFrameSequence(idleFrames);
                break;
            }
            case 2: {
                this.updateSprite(this.image);
                sprite.setFrameSequence(runFrames);
                break;
            }
            case 1:
            case 3:
            case 10: {
                this.updateSprite(null);
                break;
            }
        }
        this.state = newState;
    }

    /**
     * Position is set later by init or place; the sprite is only built on the first state change
     * that reaches updateSprite.
     */
    public BlastCell(Image image, int cx, int cy) {
        int[] blastFrameMap = {4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 7, 7, 7, 7};
        runFrames = new int[]{1, 4, 3, 2, 2, 2};
        idleFrames = new int[]{8, 8, 8, 8};
        this.state = -1;
        this.sprite = null;
        this.image = null;
        this.counter = 0;
        this.image = image;
    }

    /**
     * The sprite is always built from this.image; the argument only decides visibility, and null
     * hides it. Reference pixel (15,19) sits at the cell corner plus 7, so for cell (3,2) at
     * (48,32) the frame's top-left lands at (40,20).
     */
    private boolean updateSprite(Image image) {
        if (this.sprite == null) {
            sprite = new Sprite(this.image, 32, 32);
            SceneLayers.addLayer(sprite, 4, 0);
        }
        if (this.sprite != null) {
            this.sprite.setVisible(true);
            if (image == null) {
                this.sprite.setVisible(false);
            }
            this.sprite.defineReferencePixel(15, 19);
            this.sprite.setRefPixelPosition(this.pixelX + 7, this.pixelY + 7);
        }
        return true;
    }

    /**
     * Takes cell coordinates and rebuilds pixels by shifting 4 (cell 5 gives pixel 80); the state
     * change runs last so the sprite is placed at the new position.
     */
    public final void place(int newState, int cx, int cy, int team) {
        this.cellX = cx;
        this.cellY = cy;
        this.pixelX = this.cellX << 4;
        this.pixelY = this.cellY << 4;
        this.team = team;
        this.setState(newState);
    }

    /**
     * Takes pixel coordinates and snaps them to their cell, e.g. 37 becomes cell 2 and pixel 32;
     * it changes neither the state nor the sprite.
     */
    public final void init(int cx, int cy, int team, int timer, int maxLevel, int eventId) {
        this.cellX = cx >> 4;
        this.cellY = cy >> 4;
        this.pixelX = this.cellX << 4;
        this.pixelY = this.cellY << 4;
        this.timer = timer;
        this.team = team;
        this.maxLevel = maxLevel;
    }

    /**
     * State 10 hides the sprite and lets BlastManager reuse this slot.
     */
    public final void remove() {
        this.setState(10);
    }

    /**
     * Only an armed blast that is still counting down reacts; a timer of 1 makes the next update
     * detonate it.
     */
    public final void ignite() {
        if (this.state == 2 && this.timer > 0) {
            this.setState(2);
            this.timer = 1;
        }
    }

    /**
     * Returns false only on the tick the flames finish, after the cell is removed and its tile
     * reset; every other call returns true.
     */
    public final boolean update() {
        switch (this.state) {
            case 1: {
                break;
            }
            case 10: {
                break;
            }
            case 2:
                // An armed cell marks its tile with 101 on each tick, then falls through to the
                // shared countdown.
                TileMap.markTile(this.cellX, this.cellY,
                        101,false);
            case 3:
            case 33: {
                if (this.timer > 0) {
                    --this.timer;
                    // Detonation: the sprite hides, event 103 is spawned, and counter restarts so
                    // the flames grow from zero. Vibration depends on GameScreen.vibration.
                    if (this.timer <= 0) {
                        if (this.sprite != null) {
                            this.sprite.setVisible(false);
                        }
                        BlastCell.eventData[0] = 0;
                        GameScreen.spawner.spawn(0, 103, this.cellX, this.cellY, BlastCell.eventData);
                        if (GameScreen.vibration) {
                            test.display.vibrate(400);
                        }
                        this.counter = 0;
                        if (this.state != 33) {}
                    } else if (this.sprite != null) {
                        // Cycles frames 0 to 3 as the timer runs down: timer 80 gives 100/25 = 4,
                        // masked to frame 0, and timer 55 gives frame 3.
                        this.sprite.setFrame((this.timer + 20) / 25 & 3);
                    }
                }
                // Also runs on the detonation tick itself, so the first flame stage (counter 1)
                // appears at once.
                if (this.timer <= 0) {
                    ++this.counter;
                    // The range grows by one cell per tick up to maxLevel; for example, maxLevel 3
                    // gives ranges 1, 2, 3, 3 and so on.
                    int range = this.counter;
                    if (this.counter > this.maxLevel) {
                        range = this.maxLevel;
                    }
                    if (this.counter >= 15) {
                        // Stage 0 repaints the same range with tile value 0, erasing the flames
                        // before the cell is removed.
                        this.spread(this.cellX, this.cellY, 0, 0, range);
                        this.remove();
                        TileMap.markTile(this.cellX, this.cellY, 0, true);
                        return false;
                    }
                    this.spread(this.cellX, this.cellY, this.counter, 0, range);
                    break;
                }
                break;
            }
        }
        return true;
    }

    /**
     * Skipped while GameScreen.infoOpen is set; otherwise the cell is passed to
     * EntityManager.triggerAt.
     */
    private static void notifyCell(int x, int y) {
        if (GameScreen.infoOpen) {
            return;
        }
        EntityManager.triggerAt(x, y);
    }

    // Paints the blast outward from (x, y) in four directions, up to range cells each way
    private void spread(int x, int y, int stage, final int start, final int range) {
        // Stage to variant: stages 0-1, 4-5 and 8-9 use 0, stages 2-3 use 1, 6-7 use 2, 10-11 use
        // 3, 12-13 use 4, and 14 or more use 5.
        final int[] variants = {0, 0, 1, 1, 0, 0, 2, 2, 0, 0, 3, 3, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        int visible = 1;
        // Stage 0 multiplies every tile value by 0, so the call clears instead of painting.
        if (stage == 0) {
            visible = 0;
        }
        final int variant = variants[stage];
        int left = x - 1;
        int right = x + 1;
        int up = y - 1;
        int down = y + 1;
        // A range of 0 paints nothing, not even the centre.
        if (start >= range) {
            return;
        }
        // Each variant owns nine values: +3 centre, +2/+1 left middle/end, +6/+7 right, +4/+5 up,
        // +8/+9 down; e.g. variant 2 puts 21 in the centre.
        TileMap.setBlastTile(x, y, visible * (variant * 9 + 3));
        while (true) {
            leftArm:
            {
                // A blocked neighbour is notified, and the arm stays empty.
                if (TileMap.isBlocked(left, y)) {
                    BlastCell.notifyCell(left, y);
                    break leftArm;
                }
                this.spreadLeft = 1;
                while (true) {
                    // Each arm is at most range - 1 cells long: with range 3 it gets a middle tile
                    // at x-1 and an end tile at x-2; with range 1 it stops here unpainted.
                    if (this.spreadLeft >= range || left < 0) {
                        break leftArm;
                    }
                    // Reaching the last allowed cell, or finding the next cell blocked, stops the
                    // walk so the end piece goes on the current cell.
                    if (this.spreadLeft == range - 1) {
                        break;
                    }
                    if (TileMap.isBlocked(left - 1, y)) {
                        break;
                    }
                    TileMap.setBlastTile(left, y, visible * (variant * 9 + 2));
                    // While the cell is still in state 2, the flames ignite other armed blasts
                    // they cross.
                    if (state == 2) {
                        BlastManager.igniteCell(left, y);
                    }
                    --left;
                    ++this.spreadLeft;
                }
                TileMap.setBlastTile(left, y, visible * (variant * 9 + 1));
                if (state == 2) {
                    BlastManager.igniteCell(left, y);
                }
                // An arm cut short by a blocked cell notifies that cell; a full-length arm
                // notifies nothing.
                if (this.spreadLeft >= range - 1) {
                    break leftArm;
                }
                notifyCell(left - 1, y);
            }
            break;
        }
        rightArm:
        {
            if (TileMap.isBlocked(right, y)) {
                notifyCell(right, y);
                break rightArm;
            }
            this.spreadRight = 1;
            while (true) {
                // The right arm is bounded by TileMap.mapColumns and the down arm by TileMap.mapRows;
                // left and up stop below 0.
                if (this.spreadRight >= range || right >= TileMap.mapColumns) {
                    break rightArm;
                }
                if (this.spreadRight == range - 1) {
                    break;
                }
                if (TileMap.isBlocked(right + 1, y)) {
                    break;
                }
                TileMap.setBlastTile(right, y, visible * (variant * 9 + 6));
                if (state == 2) {
                    BlastManager.igniteCell(right, y);
                }
                ++right;
                ++this.spreadRight;
            }
            // The right arm follows the left arm's pattern with tile values +6 and +7.
            TileMap.setBlastTile(right, y, visible * (variant * 9 + 7));
            if (state == 2) {
                BlastManager.igniteCell(right, y);
            }
            if (this.spreadRight < range - 1) {
                notifyCell(right + 1, y);
            }
        }
        // Up and down repeat the same pattern with +4/+5 and +8/+9.
        if (TileMap.isBlocked(x, up)) {
            notifyCell(x, up);
        } else {
            upArm:
            {
                this.spreadUp = 1;
                while (true) {
                    if (this.spreadUp >= range || up < 0) {
                        break upArm;
                    }
                    if (this.spreadUp == range - 1) {
                        break;
                    }
                    if (TileMap.isBlocked(x, up - 1) ) {
                        break;
                    }
                    TileMap.setBlastTile(x, up, visible * (variant * 9 + 4));
                    if (state == 2) {
                        BlastManager.igniteCell(x, up);
                    }
                    --up;
                    ++this.spreadUp;
                }
                TileMap.setBlastTile(x, up, visible * (variant * 9 + 5));
                if (state == 2) {
                    BlastManager.igniteCell(x, up);
                }
                if (this.spreadUp < range - 1) {
                    notifyCell(x, up - 1);
                }
            }
        }
        if (TileMap.isBlocked(x, down)) {
            notifyCell(x, down);
            return;
        }
        this.spreadDown = 1;
        while (true) {
            // The down arm returns from the method when it runs out of range or rows, skipping its
            // end tile and notification.
            if (this.spreadDown >= range) {
                return;
            }
            if (down >= TileMap.mapRows) {
                return;
            }
            if (this.spreadDown == range - 1) {
                break;
            }
            if (TileMap.isBlocked(x, down + 1)) {
                break;
            }
            TileMap.setBlastTile(x, down, visible * (variant * 9 + 8));
            if (state == 2) {
                BlastManager.igniteCell(x, down);
            }
            ++down;
            ++this.spreadDown;
        }
        TileMap.setBlastTile(x, down, visible * (variant * 9 + 9));
        if (state == 2) {
            BlastManager.igniteCell(x, down);
        }
        if (this.spreadDown < range - 1) {
            notifyCell(x, down + 1);
        }
    }

    static {
        BlastCell.eventData = new int[16];
    }
}
