/*
 * Moves a grid-walking enemy through the tile map in fixed point, where pixelX >> 8 is pixels and
 * pixelX >> 12 is tiles of 16 pixels. decideMove acts only when the entity sits exactly on a tile
 * boundary. It scans four directions for tile ids, applies the behavior bits and claims one
 * adjacent tile through tryMove, which sets targetX/targetY and marks that tile in TileMap.
 * stepTowardTarget then slides toward the claimed tile through moveBy, which also picks the
 * sprite's walk frame. update spawns event 103, clears the target mark and returns 1 once the tile
 * or target is blocked or state is 1; otherwise it adds the sprite to the scene.
 */
import javax.microedition.lcdui.game.Sprite;

public class Chaser extends GameObject {
    // State constants
    public static final int STATE_DEAD = 1;

    // Animation state
    public int animTick;
    public int direction;       // 0=up 1=right 2=down 3=left

    /**
     * Tile the entity is heading to; tryMove sets it to an adjacent tile, and stepTowardTarget
     * moves until the pixel position reaches targetX << 4.
     */
    public int targetX;
    public int targetY;
    /**
     * Tile of the top-left fixed-point position (pixelX >> 12), refreshed by every moveBy; tryMove
     * and decideMove use the sprite centre instead, which gives the same tile when the entity sits
     * on a boundary.
     */
    public int tileX;
    public int tileY;

    // Sprite frame sequences per direction
    public int[] frames    = {0};
    /**
     * Eight entries, one per two pixels of a 16-pixel tile, indexed by moveBy from the sub-tile
     * position; right reuses the left frames under a mirror transform.
     */
    public int[] moveLeftFrames  = {5, 5, 6, 6, 7, 7, 4, 4};
    public int[] moveRightFrames = {5, 5, 6, 6, 7, 7, 4, 4}; // drawn mirrored
    public int[] moveUpFrames    = {9, 9, 10, 10, 11, 11, 8, 8};
    public int[] moveDownFrames  = {0, 0, 1, 1, 2, 2, 3, 3};

    // ---- AI fields ----
    public int cooldown = 0;      // decisions left before moveBudget falls back to 320
    public int moveBudget;        // movement step size, raised while chasing or evading
    public int stepCount;
    /**
     * Set by tryMove before its tile-101 check, so it can hold a direction that check then
     * refused; decideMove's last fallback retries it forced.
     */
    public int lastDir;
    public int waitTimer = 0;     // pause ticks when idle

    // Props set by decideMove()
    public int sightRange;      // scan length and chase distance in tiles
    public int attackRange;     // side scan limit and give-up distance in tiles
    public int behaviorFlags;   // bit flags: 1=chase player, 4=move away, 8=pass tile 105 and hit nearby actor, 16=avoid tile 101, 32=aligned-line check
    public int targetDistance = -1; // 500 when chasing, 200 in sight, or scan distance to tile 105
    public int retreatPenalty;  // 100 when tile 2 is adjacent and there is room to step

    // Tile found by the last scanBlocked hit
    public int blockTile;

    // Direction deltas [up, right, down, left] = [(0,-1),(1,0),(0,1),(-1,0)]
    public int[] dirDx = {0, 1, 0, -1};
    public int[] dirDy = {-1, 0, 1, 0};
    // probe buffers for terrain scanning
    public byte[] forwardScan = new byte[32];
    public byte[] rightScan = new byte[32];
    public byte[] leftScan = new byte[32];
    public byte[] backScan = new byte[32];

    public Chaser() {
    }

    public Chaser(int tx, int ty, int tileType) {
        super(tx, ty, tileType);
    }

    // Place entity at the given position and make it the target; set default speeds if unset.
    public final void setTilePosition(int tx, int ty) {
        // The arguments are shifted by 4 into pixelX: setPixelPosition(32, 48) passes 512 and 768,
        // giving pixelX 8192, tileX 8192 >> 12 = 2 and tileY 3. The target equals the current
        // tile, so stepTowardTarget stays put until tryMove picks another.
        int posX = tx << 4;
        int posY = ty << 4;
        pixelX = posX;
        pixelY = posY;
        targetX = tileX = pixelX >> 12;
        targetY = tileY = pixelY >> 12;
        // velocityX under 100 becomes 256 and a zero velocityY becomes 7; any other values set
        // earlier are kept.
        if (velocityX < 100) {
            velocityX = 256;
        }
        if (velocityY == 0) {
            velocityY = 7;
        }
        // Clears a previous state 1, which update would otherwise treat as finished.
        state = 0;
    }

    // Place entity at a pixel position in the fixed point used here, sprite included.
    public final void setPixelPosition(int px, int py) {
        setTilePosition(px << 4, py << 4);
        // A zero move only positions the sprite and selects the sequence for direction with frame
        // 0.
        moveBy(0, 0);
    }

    // Move by offset; sync sprite position and walk frame; always returns true
    public final boolean moveBy(int dx, int dy) {
        pixelX += dx;
        pixelY += dy;

        if (sprite != null) {
            // The reference point is the pixel position plus 7, near the middle of the 16-pixel
            // tile.
            int newX = (pixelX >> 8) + 7;
            int newY = (pixelY >> 8) + 7;
            sprite.setRefPixelPosition(newX, newY);

            // Pick the frame sequence for the facing direction
            int dir;
            // setFrame below comes after setFrameSequence because setting a sequence resets the
            // current frame index.
            switch (direction) {
                case 0:
                    sprite.setFrameSequence(moveUpFrames);
                    sprite.setTransform(Sprite.TRANS_NONE);
                    break;
                case 1:
                    sprite.setTransform(Sprite.TRANS_MIRROR);
                    sprite.setFrameSequence(moveRightFrames);
                    break;
                case 2:
                    sprite.setFrameSequence(moveDownFrames);
                    sprite.setTransform(Sprite.TRANS_NONE);
                    break;
                case 3:
                    sprite.setFrameSequence(moveLeftFrames);
                    sprite.setTransform(Sprite.TRANS_NONE);
                    break;
                default:
                    break;
            }
            // The frame is the sub-tile pixel 0..15 halved to 0..7, counted down when moving left
            // or up. Example: pixel 37 gives 37 & 15 = 5, frame 2 moving right and 7 - 2 = 5
            // moving left. Horizontal movement wins when both deltas are nonzero.
            int frame = 0;
            if (dx != 0) {
                if (dx > 0) {
                    dir = (pixelX >> 8 & 0xf) >> 1;
                } else {
                    dir = 7 - ((pixelX >> 8 & 0xf) >> 1);
                }
                frame = dir;
            } else if (dy != 0) {
                if (dy > 0) {
                    frame = (pixelY >> 8 & 0xf) >> 1;
                } else {
                    frame = 7 - ((pixelY >> 8 & 0xf) >> 1);
                }
            }
            sprite.setFrame(frame);
        }

        // Recomputed on every call, zero moves included; update reads these for its blocked test
        // and event position.
        tileX = pixelX >> 12;
        tileY = pixelY >> 12;

        return true;
    }

    // Step toward the target tile, clamped to maxStep on each axis
    public final boolean stepTowardTarget(int maxStep) {
        // Precedence makes this ((targetX << 4) - (pixelX >> 8)) << 8: the whole-pixel distance
        // rescaled to fixed point, ignoring the low 8 bits of pixelX. Example: targetX 3 is pixel
        // 48; at pixel 40 the step is 8 << 8 = 2048, clamped to a maxStep such as 384.
        int step = (targetX << 4) - (pixelX >> 8) << 8;
        // halfTile is the Y step, computed the same way from targetY.
        int halfTile = (targetY << 4) - (pixelY >> 8) << 8;
        if (step > maxStep) {
            step = maxStep;
        }
        if (step < -maxStep) {
            step = -maxStep;
        }
        if (halfTile > maxStep) {
            halfTile = maxStep;
        }
        if (halfTile < -maxStep) {
            halfTile = -maxStep;
        }
        // At the target both steps are 0 and moveBy still refreshes the sprite.
        return moveBy(step, halfTile);
    }

    // Check if the adjacent tile in given direction (0=up..3=left) is passable; if so, claim it as target
    public final boolean tryMove(int direction, boolean forced) {
        // The direction is masked to 0..3, so callers may pass values such as forward + 2.
        int dirUnit = dirDx[direction & 3];
        int dirUnitY = dirDy[direction & 3];
        // Tile of the sprite centre, rounded to the nearest: pixel 40 gives 47 >> 4 = 2, pixel 41
        // gives 48 >> 4 = 3.
        int curX = (pixelX >> 8) + 7 >> 4;
        int curY = (pixelY >> 8) + 7 >> 4;
        int nextX = curX + dirUnit;
        int nextY = curY + dirUnitY;
        // An Enemy marks its target 105, the id decideMove looks for in its scans and flag 8 lets
        // probeTile pass.
        int markTile = 28;
        if (this instanceof Enemy) markTile = 105;
        // A blast on the next tile blocks the move even when the tile id there is 0.
        boolean hasBlast = BlastManager.getAt(nextX, nextY) != null;
        if (probeTile(nextX, nextY, false) == 0 && !hasBlast) {
            lastDir = direction;
            // With flag 16 and not forced, the move is refused when tile 101 lies one or two tiles
            // past the next tile straight on or to either side; scanBlocked returns 2 per open
            // tile, so < 4 means a stop at its first or second step. blockTile is tested right
            // after each scan, so it comes from that scan. forced skips only this test.
            if (!forced && (behaviorFlags & 16) != 0 && (scanBlocked(nextX, nextY, 4, direction) < 4 && blockTile == 101 || scanBlocked(nextX, nextY, 4, direction + 1 & 3) < 4 && blockTile == 101 || scanBlocked(nextX, nextY, 4, direction + 3 & 3) < 4 && blockTile == 101)) {
                return false;
            } else {
                // The old tile's mark is cleared before the new one is set, except where a blast
                // sits on the old tile.
                if (BlastManager.getAt(curX, curY) == null) {
                    TileMap.markTile(curX, curY, 0, true);
                }
                targetX = nextX;
                targetY = nextY;
                TileMap.markTile(targetX, targetY, markTile, false);
                // Facing changes only on a successful move, so moveBy switches walk sequence from
                // here.
                this.direction = direction & 3;
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns 0 for open; -1 for tile types 3 and 4 or, with flag 16 unless forced, blocked tiles;
     * otherwise the raw id. Callers treat any nonzero value as a stop. With flag 8 unless forced,
     * tile 105 reads as open.
     */
    public final int probeTile(int tx, int ty, boolean forced) {
        int tile = TileMap.tileAt(tx, ty);
        if (TileMap.tileType(tx, ty) == 4) return -1;
        if (TileMap.tileType(tx, ty) == 3) return -1;
        if ((behaviorFlags & 16) != 0 && !forced && TileMap.isBlocked(tx, ty)) return -1;
        if ((behaviorFlags & 8) != 0 && !forced) {
            if (tile == 105) return 0;
            return tile;
        }
        return tile;
    }

    /**
     * Walks up to maxSteps tiles and returns twice the open tiles before the first stop, which is
     * also where that stop's id sits in outBuf. Example: one open tile, then a wall: outBuf[0] =
     * 0, outBuf[2] = the wall id, result 2. With no stop the result is maxSteps * 2, a slot this
     * call does not write. Probes are forced, so flags 8 and 16 do not change what scans see.
     */
    public final int scanDirection(byte[] outBuf, int maxSteps, int direction) {
        int px = pixelX >> 8;
        int py = pixelY >> 8;
        int tx = px >> 4;
        int ty = py >> 4;
        int ddx = dirDx[direction & 3];
        int ddy = dirDy[direction & 3];

        for (int off = 0; off < maxSteps; ++off) {
            tx += ddx;
            ty += ddy;
            int tile = probeTile(tx, ty, true);
            if (tile != 0) {
                // The byte cast keeps ids 2, 101 and 105 and the -1 stop unchanged for
                // decideMove's comparisons.
                outBuf[off * 2] = (byte) tile;
                return off * 2;
            }
            outBuf[off * 2] = 0;
        }

        return maxSteps * 2;
    }

    /**
     * Same walk as scanDirection from a given tile without a buffer; the stopping id goes to
     * blockTile, which stays unchanged when nothing stops the scan.
     */
    public final int scanBlocked(int startX, int startY, int maxSteps, int direction) {
        int ddx = dirDx[direction & 3];
        int ddy = dirDy[direction & 3];

        for (int off = 0; off < maxSteps; ++off) {
            startX += ddx;
            startY += ddy;
            int tile = probeTile(startX, startY, true);
            if (tile != 0) {
                blockTile = tile;
                return off * 2;
            }
        }

        return maxSteps * 2;
    }

    /**
     * decideMove passes a scan length as distance.
     */
    public final boolean isWithinRange(int startX, int startY, int distance, int direction) {
        return EntityManager.findAlignedDistance(startX, startY, dirDx[direction & 3], dirDy[direction & 3]) < distance;
    }

    // Set state to STATE_DEAD
    public final void onStop() {
        // update sees state 1 on its next call, spawns event 103, clears the target mark and
        // returns 1.
        state = STATE_DEAD;
    }

    // ---- Getters ----
    // Return tile X (pixel >> 12)
    public final int getTileX() {
        return tileX;
    }

    // Return tile Y
    public final int getTileY() {
        return tileY;
    }

    // If current or target tile is blocked, clear the target tile, spawn event 103 and return 1
    public final int updateFrozen() {
        // Same test as update without changing state; only the target carries this entity's mark,
        // since tryMove clears the old tile when claiming a new one.
        if (TileMap.isBlocked(tileX, tileY) || TileMap.isBlocked(targetX, targetY)) {
            TileMap.markTile(targetX, targetY, 0, true);
            // eventParams is a shared static array, so it is filled immediately before spawn reads
            // it.
            EntityManager.eventParams[0] = 1;
            EntityManager.instance.spawn(0, 103, tileX, tileY, EntityManager.eventParams);
            return 1;
        }

        return 0;
    }

    public int update() {
        // A blocked tile switches to state 1 in the same call, so the branch below runs at once.
        if (TileMap.isBlocked(tileX, tileY) || TileMap.isBlocked(targetX, targetY)) {
            state = 1;
        }

        if (state == 1) {
            EntityManager.eventParams[0] = 1;
            EntityManager.instance.spawn(0, 103, tileX, tileY, EntityManager.eventParams);
            TileMap.markTile(targetX, targetY, 0, true);
            return 1;
        }

        if ((behaviorFlags & 8) != 0) {
            // With flag 8 any actor within 16 of the sprite's reference point dies each tick;
            // sprite must be non-null here.
            PlayerActor actor = EntityManager.findActorNear(sprite.getRefPixelX(), sprite.getRefPixelY(), 16);
            if (actor != null) {
                actor.die(0);
            }
        }
        SceneLayers.addSprite(sprite);
        return 0;
    }

    /**
     * Returns 1 after claiming a new target or while pausing, 0 between tiles or when no move
     * succeeded. The arguments go into fields because probeTile and tryMove read them during this
     * call.
     */
    public final int decideMove(int flags, int push, int attackRange, int sightRange) {
        this.behaviorFlags = flags;
        this.sightRange = sightRange;
        this.attackRange = attackRange;
        // Reset each call; only the chase block sets it again.
        retreatPenalty = 0;

        int tileCenterX = (pixelX >> 8) + 7 >> 4;
        int tileCenterY = (pixelY >> 8) + 7 >> 4;
        // Compared with roll out of 100: 10 when wandering, 20 with the player in sight, 70 when
        // ahead is shorter than both sides, 1000 (always) when the adjacent tile ahead is closed.
        int turnChance = 10;

        // Decide only when aligned to the tile grid
        if ((pixelX >> 8 & 0xf) == 0 && (pixelY >> 8 & 0xf) == 0) {
            // One roll per decision drives every random choice below.
            int roll = readStageValue(100);
            int turnRight = direction + 1 & 3;
            int turnLeft = direction + 3 & 3;
            int forward = direction;
            int opposite = direction + 2 & 3;
            // Lengths are 2 per open tile: 0 means the adjacent tile is closed, < 10 fewer than
            // five open tiles before the stop.
            int fProbeLen = scanDirection(forwardScan, sightRange, direction);
            int rtProbeLen = scanDirection(rightScan, sightRange, turnRight);
            int ltProbeLen = scanDirection(leftScan, sightRange, turnLeft);
            int bkProbeLen = scanDirection(backScan, sightRange, opposite);
            // moveBudget falls back to 320 once cooldown has counted down.
            if (cooldown > 0) {
                --cooldown;
            } else {
                moveBudget = 320;
            }
            // Saved so a branch that moves keeps the raised budget and cooldown, while one that
            // does not move restores the old pair.
            int cachedBudget = moveBudget;
            int oldCooldown = cooldown;
            moveBudget = 384;
            cooldown = 3;

            // ---- avoid nearby tile 101 ----
            boolean blocked = false;
            // Each direction stopping at tile 101 tries both sides first and then the way away
            // from it; blocked enables the forced fallback at the end.
            if ((behaviorFlags & 16) != 0) {
                if (forwardScan[fProbeLen] == 101 && fProbeLen < 10) {
                    blocked = true;
                    if (tryMove(turnRight, false)) return 1;
                    if (tryMove(turnLeft, false)) return 1;
                    if (tryMove(opposite, false)) return 1;
                }
                if (backScan[bkProbeLen] == 101 && bkProbeLen < 10) {
                    blocked = true;
                    if (tryMove(turnRight, false)) return 1;
                    if (tryMove(turnLeft, false)) return 1;
                    if (tryMove(forward, false)) return 1;
                }
                if (rightScan[rtProbeLen] == 101 && rtProbeLen < 10) {
                    blocked = true;
                    if (tryMove(forward, false)) return 1;
                    if (tryMove(opposite, false)) return 1;
                    if (tryMove(turnLeft, false)) return 1;
                }
                if (leftScan[ltProbeLen] == 101 && ltProbeLen < 10) {
                    blocked = true;
                    if (tryMove(forward, false)) return 1;
                    if (tryMove(opposite, false)) return 1;
                    if (tryMove(turnRight, false)) return 1;
                }
            }
            moveBudget = cachedBudget;
            cooldown = oldCooldown;
            int attackDir = -1;
            boolean hasAttLine = false;
            if ((behaviorFlags & 1) != 0) {
                targetDistance = 500;
                int playerX = getPlayerX();
                int playerY = getPlayerY();
                // Offsets compare the player's pixelX with this entity's pixelX >> 8.
                int targetDx = playerX - (pixelX >> 8);
                int targetDy = playerY - (pixelY >> 8);
                int absDx = abs(targetDx);
                int absDy = abs(targetDy);
                // Tile 2 on any adjacent tile flags a possible retreat; the test below keeps the
                // flag only if there is room to step.
                if (forwardScan[fProbeLen] == 2 && fProbeLen < 2) {
                    retreatPenalty = 100;
                }
                if (backScan[bkProbeLen] == 2 && bkProbeLen < 2) {
                    retreatPenalty = 100;
                }
                if (rightScan[rtProbeLen] == 2 && rtProbeLen < 2) {
                    retreatPenalty = 100;
                }
                if (leftScan[ltProbeLen] == 2 && ltProbeLen < 2) {
                    retreatPenalty = 100;
                }
                if (retreatPenalty >= 100) {
                    retreatPenalty = 0;
                    int d2x = dirDx[direction & 3];
                    int d2y = dirDy[direction & 3];
                    // Kept when tile 2 is directly ahead and the tile behind is open, or when the
                    // tile ahead is open with an open tile beyond it or to its right or left.
                    if (forwardScan[fProbeLen] == 2 && fProbeLen < 2 && probeTile(tileCenterX - d2x, tileCenterY - d2y, false) == 0) {
                        retreatPenalty = 100;
                    }
                    int aheadX = tileCenterX + d2x;
                    int aheadY = tileCenterY + d2y;
                    if (probeTile(aheadX, aheadY, false) == 0) {
                        if (probeTile(aheadX + d2x, aheadY + d2y, false) == 0) {
                            retreatPenalty = 100;
                        }
                        if (probeTile(aheadX + dirDx[turnRight & 3], aheadY + dirDy[turnRight & 3], false) == 0) {
                            retreatPenalty = 100;
                        }
                        if (probeTile(aheadX + dirDx[turnLeft & 3], aheadY + dirDy[turnLeft & 3], false) == 0)
                            retreatPenalty = 100;
                    }
                }
                // A retreat cancels any pause; otherwise a pause counts down and returns 1 without
                // moving.
                if (retreatPenalty > 0) {
                    waitTimer = 0;
                }
                if (waitTimer > 0) {
                    --waitTimer;
                    return 1;
                }
                // Later hits overwrite attackDir, so left wins over right and right over forward;
                // behind is not checked.
                if ((behaviorFlags & 32) != 0) {
                    if (isWithinRange(tileCenterX, tileCenterY, fProbeLen, forward)) {
                        attackDir = forward;
                        hasAttLine = true;
                    }

                    if (isWithinRange(tileCenterX, tileCenterY, rtProbeLen, turnRight)) {
                        attackDir = turnRight;
                        hasAttLine = true;
                    }

                    if (isWithinRange(tileCenterX, tileCenterY, ltProbeLen, turnLeft)) {
                        attackDir = turnLeft;
                        hasAttLine = true;
                    }
                }

                // Player within sightRange << 4 on both axes, e.g. 96 for sightRange 6.
                if (absDx < sightRange << 4 && absDy < sightRange << 4) {
                    // A move made by the tile-105 tests below keeps moveBudget 384 and cooldown
                    // 10.
                    targetDistance = 200;
                    moveBudget = 384;
                    cooldown = 10;
                    // A stop at tile 105 records its scan length in targetDistance. Without flag 4
                    // the entity heads toward it; with flag 4 it turns away (direction + 2) only
                    // when the 105 is within two tiles. The sides are limited to attackRange * 2.
                    if (fProbeLen <= sightRange * 2 && forwardScan[fProbeLen] == 105) {
                        targetDistance = fProbeLen;
                        if ((behaviorFlags & 4) == 0) {
                            if (tryMove(forward, false)) return 1;
                        } else if (fProbeLen < 4 && tryMove(forward + 2, false)) return 1;
                    }

                    if (rtProbeLen <= attackRange * 2 && rightScan[rtProbeLen] == 105) {
                        targetDistance = rtProbeLen;
                        if ((behaviorFlags & 4) == 0) {
                            if (tryMove(turnRight, false)) return 1;
                        } else if (rtProbeLen < 4 && tryMove(turnRight + 2, false)) return 1;
                    }

                    if (ltProbeLen <= attackRange * 2 && leftScan[ltProbeLen] == 105) {
                        targetDistance = ltProbeLen;
                        if ((behaviorFlags & 4) == 0) {
                            if (tryMove(turnLeft, false)) return 1;
                        } else if (ltProbeLen < 4 && tryMove(turnLeft + 2, false)) return 1;
                    }

                    if (bkProbeLen <= attackRange * 2 && backScan[bkProbeLen] == 105) {
                        targetDistance = bkProbeLen;
                    }
                    moveBudget = cachedBudget;
                    cooldown = oldCooldown;
                    // Directions toward the player: 3 or 1 across, 0 or 2 down; flag 4 adds 2 to
                    // turn them away. Example: targetDx -40, targetDy 10 gives 3 and 2, and the
                    // larger |dx| puts 3 first.
                    int primaryOpenDir = targetDx < 0 ? 3 : 1;
                    int secondaryOpenDir = targetDy < 0 ? 0 : 2;
                    if ((behaviorFlags & 4) != 0) {
                        primaryOpenDir += 2;
                        secondaryOpenDir += 2;
                    }

                    int firstDir;
                    int secondDir;
                    if (absDx > absDy) {
                        firstDir = primaryOpenDir;
                        secondDir = secondaryOpenDir;
                    } else {
                        firstDir = secondaryOpenDir;
                        secondDir = primaryOpenDir;
                    }
                    if (!hasAttLine) {
                        // Precedence makes this (firstDir - direction) & 3, which is 2 only for a
                        // reversal, e.g. firstDir 3 while facing 1; reversals are skipped, and
                        // each try needs roll < 70.
                        if ((firstDir - direction & 3) != 2 && roll < 70 && tryMove(firstDir, false)) {
                            return 1;
                        }

                        if ((secondDir - direction & 3) != 2 && roll < 70 && tryMove(secondDir, false)) {
                            return 1;
                        }
                    }

                    turnChance = 20;
                }

                // Since + binds before &, waitTimer is (100 + roll) & 63: roll 5 gives 105 & 63 =
                // 41 decisions of pause, and rolls 0 to 9 give 36 to 45.
                if (cachedBudget < 2 && roll < 10 && absDx > attackRange << 4 && absDy > attackRange << 4) {
                    waitTimer = 100 + roll & 63;
                    return 1;
                }
            }

            // An aligned line found under flag 32 is followed when roll < 80.
            if (hasAttLine && roll < 80 && tryMove(attackDir, false)) {
                return 1;
            }

            if (fProbeLen < rtProbeLen && fProbeLen < ltProbeLen) {
                turnChance = 70;
            }

            if (fProbeLen < 1) {
                turnChance = 1000;
            }
            int nextDir = forward;
            int sideDir;
            // The side with the longer scan wins; equal lengths pick left when roll > 50, else
            // right.
            if (rtProbeLen <= ltProbeLen) {
                sideDir = rtProbeLen < ltProbeLen ? turnLeft : (roll > 50 ? turnLeft : turnRight);
            } else {
                sideDir = turnRight;
            }

            if (roll < turnChance) {
                nextDir = sideDir;
            }

            // Fallbacks: the chosen way, then reversing, then lastDir forced past tryMove's 101
            // test, only after the tile-101 block ran.
            if (tryMove(nextDir, false)) {
                return 1;
            } else if (tryMove(opposite, false)) {
                return 1;
            } else if (blocked && tryMove(lastDir, true)) {
                return 1;
            }
        }
        return 0;
    }

    public static int readStageValue(int maxExclusive) {
        return GameScreen.randomBelow(maxExclusive);
    }

    /**
     * Actor 0 is read as the player; without it 0 is returned, so chase offsets are measured from
     * the origin.
     */
    public static int getPlayerX() {
        PlayerActor player;
        if ((player = GameScreen.getActor(0)) != null) {
            return player.pixelX;
        } else {
            return 0;
        }
    }

    public static int getPlayerY() {
        PlayerActor player;
        if ((player = GameScreen.getActor(0)) != null) {
            return player.pixelY;
        } else {
            return 0;
        }
    }

    /**
     * Integer.MIN_VALUE negates to itself and stays negative.
     */
    public static int abs(int value) {
        if (value < 0) {
            value = -value;
        }
        return value;
    }
}
