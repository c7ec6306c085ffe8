/*
 * Keeps a fixed pool of 16 BlastCell slots in static state, through which blasts are created,
 * found, ignited, counted and updated. Slots are built on first need and reused once a cell
 * reaches state 10, and clearAll empties them. Lookups match on cell and state: 0 for cells that
 * onTick switches to state 1 under an actor, 1 for cells counted per team, and 2 for armed cells.
 * onTick runs each frame; while GameScreen.infoOpen is set, only state-33 cells update, and
 * tryPlace, spawnNow and igniteCell refuse.
 */
import javax.microedition.lcdui.Image;

public final class BlastManager {
    public static GameScreen screen;
    public static BlastCell[] blasts = new BlastCell[16];
    public static Image blastImage;
    public static int nextEventId = 0;

    public BlastManager(Image image, GameScreen screen2) {
        BlastManager.blastImage = image;
        BlastManager.screen = screen2;
    }

    /**
     * Fails if an armed cell already occupies the cell or the given cell is null, and always fails
     * while infoOpen. On success the cell is armed with the new team and maxLevel and keeps
     * whatever timer it had.
     */
    public static boolean tryPlace(final BlastCell blastCell, final int x, final int y, final int team, final int maxLevel) {
        if (!GameScreen.infoOpen) {
            if (getAt(x, y) != null) {
                return false;
            }
            if (blastCell != null) {
                blastCell.place(2, x, y, team);
                blastCell.maxLevel = maxLevel;
                return true;
            }
            return false;
        }
        if (getAt(x, y) != null) {
            return false;
        }
        return false;
    }

    /**
     * Takes cell coordinates; init receives them shifted to pixels and shifts them back, with
     * timer 100. The earliest empty or state-10 slot wins, and with all 16 in use the call does
     * nothing.
     */
    public static void spawn(final int x, final int y, final int maxLevel, final int newState, final int eventId, final int team) {
        for (int i = 0; i < 16; ++i) {
            if (BlastManager.blasts[i] == null) {
                BlastManager.blasts[i] = new BlastCell(BlastManager.blastImage, 32, 32);
                BlastManager.blasts[i].init(x << 4, y << 4, team, 100, maxLevel, eventId);
                BlastManager.blasts[i].setState(newState);
                return;
            }
            if (BlastManager.blasts[i].state == 10) {
                BlastManager.blasts[i].init(x << 4, y << 4, team, 100, maxLevel, eventId);
                BlastManager.blasts[i].setState(newState);
                return;
            }
        }
    }

    public static void spawnAt(final int x, final int maxLevel, final int team) {
        // Places a hidden (state 1) blast at cell (0,0) for the team.
        spawn(0, 0, maxLevel, 1, BlastManager.nextEventId++, team);
    }

    public static void spawnNow(final int x, final int y, final int team, final int maxLevel) {
        if (GameScreen.infoOpen) {
            return;
        }
        // Spawns a state-0 blast under team 0 with the next event id.
        spawn(x, y, maxLevel, 0, BlastManager.nextEventId++, 0);
    }

    /**
     * Side effect: the first state-0 blast on the pixel's cell is switched to state 1 before it is
     * returned.
     */
    private static BlastCell findIdle(final int pixelX, final int pixelY) {
        final int cellX = pixelX >> 4;
        final int cellY = pixelY >> 4;
        for (int i = 0; i < 16; ++i) {
            if (BlastManager.blasts[i] != null) {
                final BlastCell blastCell;
                if ((blastCell = BlastManager.blasts[i]).state == 0 && blastCell.cellX == cellX) {
                    if (blastCell.cellY == cellY) {
                        blastCell.setState(1);
                        return blastCell;
                    }
                }
            }
        }
        return null;
    }

    private static BlastCell findAt(final int cellX, final int cellY, final int wantedState) {
        for (int i = 0; i < 16; ++i) {
            if (BlastManager.blasts[i] != null) {
                final BlastCell blastCell;
                if ((blastCell = BlastManager.blasts[i]).state == wantedState && blastCell.cellX == cellX && blastCell.cellY == cellY) {
                    return blastCell;
                }
            }
        }
        return null;
    }

    /**
     * Only armed cells match, so tryPlace and igniteCell ignore idle, hidden and removed ones.
     */
    public static BlastCell getAt(final int cellX, final int cellY) {
        return findAt(cellX, cellY, 2);
    }

    private static void resetSlot(final int index) {
        if (BlastManager.blasts[index] != null) {
            BlastManager.blasts[index].remove();
        }
    }

    /**
     * Matches by identity; the slot stays filled so spawn can reuse it.
     */
    public static void removeBlast(final BlastCell blastCell) {
        for (int i = 0; i < 16; ++i) {
            if (BlastManager.blasts[i] != null) {
                if (BlastManager.blasts[i] == blastCell) {
                    BlastManager.blasts[i].remove();
                    return;
                }
            }
        }
    }

    public static BlastCell findReady(final int team) {
        for (int i = 0; i < 16; ++i) {
            if (BlastManager.blasts[i] != null) {
                if (BlastManager.blasts[i].team == team) {
                    if (BlastManager.blasts[i].state == 1) {
                        return BlastManager.blasts[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns true whenever an armed cell is found, even if its timer has already run out and
     * ignite changed nothing.
     */
    public static boolean igniteCell(final int cellX, final int cellY) {
        if (GameScreen.infoOpen) {
            return false;
        }
        final BlastCell blastAt;
        if ((blastAt = getAt(cellX, cellY)) != null) {
            blastAt.ignite();
            return true;
        }
        return false;
    }

    public static int countReady(final int team) {

        int count = 0;
        for (int i = 0; i < 16; ++i) {
            final BlastCell blastCell;
            if ((blastCell = BlastManager.blasts[i]) != null && blastCell.team == team && blastCell.state == 1) {
                ++count;
            }
        }
        return count;
    }

    public static int countActive(final int team) {
        int count = 0;
        for (int size = 16, i = 0; i < size; ++i) {
            final BlastCell blastCell = BlastManager.blasts[i];
            // Counts hidden cells and armed cells still counting down; a cell whose flames are
            // running has a timer of 0 and is left out.
            if (blastCell != null && blastCell.team == team && (blastCell.state == 1 || blastCell.state == 2 && blastCell.timer > 0)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Each cell is removed, hiding its sprite, before the slot is dropped, so spawn will build
     * fresh cells.
     */
    public static void clearAll() {
        for (int i = 0; i < 16; ++i) {
           resetSlot(i);
            BlastManager.blasts[i] = null;
        }
    }

    /**
     * Only state-33 cells run while infoOpen is set.
     */
    private static void updateHolds() {
        for (int i = 0; i < 16; ++i) {
            if (BlastManager.blasts[i] == null) continue;
            if (BlastManager.blasts[i].state != 33) continue;
            if (BlastManager.blasts[i].update() == true) {
            }
        }
    }



    /**
     * A teamFilter of 0 or below updates every cell; above 0, only the given team's cells update.
     */
    public final void onTick(final int teamFilter, final int team) {
        if (!GameScreen.infoOpen) {
            for (int i = 0; i < 4; ++i) {
                final PlayerActor playerActor;
                if ((playerActor = GameScreen.actors[i]) != null) {
                    // An actor standing on a state-0 cell switches it to state 1.
                    final BlastCell idle = findIdle(playerActor.pixelX, playerActor.pixelY);
                    if (idle != null) {
                        // a blast under the actor takes the actor's team
                        idle.team = playerActor.owner;
                    }
                }
            }
            for (int j = 0; j < 16; ++j) {
                if (BlastManager.blasts[j] != null) {
                    if (teamFilter <= 0 || BlastManager.blasts[j].team == team) {
                        if (BlastManager.blasts[j].update()) {
                        }
                    }
                }
            }
        }
        else {
            updateHolds();
        }
    }
}
