/*
 * Keeps every level object in the static entities vector and builds each one in spawn, whose
 * switch on a type code creates an anonymous GameObject subclass, a Chaser variant, a Spawner or a
 * local Teleporter, runs its init, lists it and puts its sprite on a layer. The constructor must
 * run first, because it fills the static game, effects, instance and entities fields that the
 * objects reach from inside their own update. Objects act on each other only through the static
 * lookups here: switches call onStart on targets found by kind, triggerAt and other objects call
 * onStop, and several objects raise further objects or events through the shared eventParams
 * array. Each removeFinished call advances the listed objects one step, and clearAll empties the
 * list and resets the actor start slots.
 */
import java.util.Vector;

import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Creates game objects by type code in spawn, keeps them in one shared list and answers lookups by
 * tile, position, type code and kind. update on each object advances it one step, and a positive
 * result makes removeFinished drop it.
 */
public final class EntityManager
{

    /**
     * Next id for spawn calls that pass -1; it advances only then, so ids passed explicitly, such
     * as 0 for bursts and flying items, can repeat. getIdCounter exposes the value, which type 9
     * hands to tryLock and releaseLock.
     */
    private int nextId = 0;
    /**
     * Four actor start slots written by spawn type 3, in pixels. -1 in slotX marks an unused
     * slot.
     */
    public static int slotX[] = {
        -1, -1, -1, -1
    };
    /**
     * Start y for each slot, written together with slotX by setSlot. clearAll does not reset it,
     * so a caller should test slotX for -1 before trusting the matching slotY.
     */
    public static int slotY[] = {
        -1, -1, -1, -1
    };

    /**
     * i comes from params[0] of a type 3 spawn. An index outside 0..3 throws
     * ArrayIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException, which spawn's try
     * catches and prints, leaving both arrays unchanged.
     */
    private static void setSlot(int i, int x, int y)
    {
        slotX[i] = x;
        slotY[i] = y;
    }

    public static int getSlotX(int i)
    {
        return slotX[i];
    }

    public static int getSlotY(int i)
    {
        return slotY[i];
    }
    /**
     * Static references filled by the constructor; the objects built in spawn reach the screen,
     * the sounds and the list through them, so spawn and the lookups assume a manager has been
     * constructed.
     */
    public static GameScreen game;
    public static Audio effects;
    public static EntityManager instance;
    public static Vector entities;
    /**
     * Scratch parameter array shared by dispatchEvent, types 2, 5 and 11 and the Spawner. Each
     * caller overwrites only the entries it needs, so the rest, including index 15 that spawn
     * reads for layer and kind, keep whatever an earlier call left there.
     */
    public static int eventParams[] = new int[16];

    /**
     * Looks at actor indices 0 to getAliveCount() - 1 in order, skipping null slots, and returns
     * the first actor whose tileX and tileY both match, or null. Every tile contact check in the
     * spawned objects goes through this.
     */
    public static PlayerActor findActor(int tileX, int tileY)
    {
        int n = GameScreen.getAliveCount();
        for(int i = 0; i < n; i++)
        {
            PlayerActor actor;
            if((actor = GameScreen.getActor(i)) != null && actor.tileX == tileX && actor.tileY == tileY)
                return actor;
        }

        return null;
    }

    /**
     * Matches on the sprite's reference pixel inside an open square of half-width r around (px,
     * py): with r = 10 and px = 100, x values 91 to 109 match while 90 and 110 do not.
     */
    public static PlayerActor findActorNear(int px, int py, int r)
    {
        int n = GameScreen.getAliveCount();
        for(int i = 0; i < n; i++)
        {
            PlayerActor actor;
            if((actor = GameScreen.getActor(i)) != null)
            {
                int spriteX = actor.sprite.getRefPixelX();
                int spriteY = actor.sprite.getRefPixelY();
                if(spriteX > px - r && spriteX < px + r && spriteY > py - r && spriteY < py + r)
                    return actor;
            }
        }

        return null;
    }

    /**
     * Same open square test as findActorNear, but over the entity list and only for Chaser
     * instances, returning the first in list order; the sliding block calls it with r = 10.
     */
    public static GameObject findChaserNear(int px, int py, int r)
    {
        if(entities != null)
        {
            int count = entities.size();
            for(int i = 0; i < count; i++)
            {
                GameObject go;
                if((go = (GameObject)entities.elementAt(i)) instanceof Chaser)
                {
                    int spriteX = go.sprite.getRefPixelX();
                    int spriteY = go.sprite.getRefPixelY();
                    if(spriteX > px - r && spriteX < px + r && spriteY > py - r && spriteY < py + r)
                        return go;
                }
            }

        }
        return null;
    }

    /**
     * objectType -1 matches any object; otherwise it is compared with type, the type code set by
     * spawn.
     */
    public static GameObject findEntity(int tileX, int tileY, int objectType)
    {
        if(entities != null)
        {
            int n = entities.size();
            for(int i = 0; i < n; i++)
            {
                GameObject go = (GameObject)entities.elementAt(i);
                // The tile comes from getTileX and getTileY, which subtypes override to suit how
                // they store pixelX: the sliding block uses >> 12 and the Spawner >> 4.
                if((objectType == -1 || go.type == objectType) && go.getTileX() == tileX && go.getTileY() == tileY)
                    return go;
            }

        }
        return null;
    }

    /**
     * Inclusive rectangle in tile units; with x1 > x2 or y1 > y2 nothing matches, so types 7 and 9
     * put their ends into ascending order before calling.
     */
    public static PlayerActor findActorInRect(int x1, int y1, int x2, int y2)
    {
        int n = GameScreen.getAliveCount();
        for(int i = 0; i < n; i++)
        {
            PlayerActor actor;
            if((actor = GameScreen.getActor(i)) != null && actor.tileX >= x1 && actor.tileY >= y1 && actor.tileX <= x2 && actor.tileY <= y2)
                return actor;
        }

        return null;
    }

    /**
     * Because all four fields are static, the newest manager replaces the list with an empty
     * Vector and becomes the instance every object reaches.
     */
    public EntityManager(GameScreen t, Audio audio)
    {
        game = t;
        entities = new Vector(8);
        effects = audio;
        instance = this;
    }

    /**
     * One step for every listed object. Objects appended during the pass by spawn calls inside an
     * update lie at or beyond n, so they get their first step on the next call.
     */
    public static void removeFinished(int frozen)
    {
        if(entities != null)
        {
            int n = entities.size();
            for(int i = 0; i < n; i++)
            {
                GameObject entity;
                if((entity = (GameObject)entities.elementAt(i)) != null)
                {
                    // frozen <= 0 runs update on every object. Otherwise updateFrozen runs, which
                    // several types override to run the same update. A positive result removes
                    // the object.
                    int res = frozen <= 0 ? entity.update() : entity.updateFrozen();
                    if(res > 0)
                    {
                        // release runs before the object leaves the list; type 7 overrides it to
                        // take its own row of sprites off the layers.
                        entity.release();
                        entities.removeElement(entity);
                        // Removing index i shifts later elements down by one, so n shrinks and i
                        // steps back to revisit the slot. Worked: with 5 objects and index 2
                        // removed, the old index 3 becomes 2 and is updated next, and the loop
                        // stops after index 3 of the remaining 4.
                        n--;
                        i--;
                    }
                }
            }

        }
    }

    /**
     * Returns the first object of go's type whose velocityX equals id. Teleporters pass their own
     * velocityY, so pad A leads to pad B when A.velocityY equals B.velocityX; go itself qualifies
     * when its own velocityX equals id.
     */
    public static GameObject findMatching(GameObject go, int id)
    {
        if(entities != null)
        {
            int count = entities.size();
            for(int i = 0; i < count; i++)
            {
                GameObject entity;
                if((entity = (GameObject)entities.elementAt(i)).type == go.type && entity.velocityX == id)
                    return entity;
            }

        }
        return null;
    }

    /**
     * First object of the given kind.
     */
    public static GameObject findByKind(int kind)
    {
        // Most types take kind from the low byte of params[15], and Spawner children get the
        // spawner's kind; when several objects share a kind, only the earliest listed one is
        // returned, so a switch reaches one target per kind.
        if(entities != null)
        {
            int n = entities.size();
            for(int i = 0; i < n; i++)
            {
                GameObject entity;
                if((entity = (GameObject)entities.elementAt(i)).kind == kind)
                    return entity;
            }

        }
        return null;
    }

    /**
     * Calls onStop on the first object whose pixelX and pixelY, shifted right by 4, equal (tx,
     * ty), and stops there. That shift yields a tile for types whose own tile is pixelX >> 4, such
     * as type 14 and the Spawner; types storing other units match at other scales.
     */
    public static void triggerAt(int tx, int ty)
    {
        if(entities != null)
        {
            int count = entities.size();
            for(int i = 0; i < count; i++)
            {
                GameObject entity;
                if((entity = (GameObject)entities.elementAt(i)).pixelX >> 4 == tx && entity.pixelY >> 4 == ty)
                {
                    entity.onStop();
                    return;
                }
            }

        }
    }

    // Signed tile distance to a spawner on the same row or column in the given direction, or 1000 if there is none.
    public static int findAlignedDistance(int tx, int ty, int dirX, int dirY)
    {
        // Only Spawners with a sprite count, in list order, and the first one found ahead in the
        // given direction wins, not the nearest. Worked: from tx = 5 with dirX = -1, a spawner at
        // x = 2 on the same row returns -3, while one at x = 8 is skipped. A spawner on the same
        // tile gives 0 for a positive direction and is skipped for a negative one.
        if(entities != null)
        {
            int n = entities.size();
            for(int i = 0; i < n; i++)
            {
                GameObject entity;
                if((entity = (GameObject)entities.elementAt(i)) instanceof Spawner && entity.sprite != null)
                {
                    int x = entity.sprite.getRefPixelX() >> 4;
                    int y = entity.sprite.getRefPixelY() >> 4;
                    // With y - ty == 0 also required, this branch handles only spawners on the
                    // same row for horizontal directions; the next branch handles the same column
                    // for vertical ones.
                    if((tx == x || ty == y) && dirX != 0 && y - ty == 0)
                    {
                        if(dirX < 0 && x - tx < 0)
                            return x - tx;
                        if(dirX > 0 && x - tx >= 0)
                            return x - tx;
                    }
                    if(dirY != 0 && x - tx == 0)
                    {
                        if(dirY < 0 && y - ty < 0)
                            return y - ty;
                        if(dirY > 0 && y - ty >= 0)
                            return y - ty;
                    }
                }
            }

        }
        return 1000;
    }

    /**
     * Counts by the type code spawn assigns, so objects from forwarded codes 17 to 26 and 34 count
     * as 16. Type 12 uses this to wait until every object of one type is gone.
     */
    public static int countByType(int n)
    {
        int count = 0;
        if(entities != null)
        {
            int ctr = entities.size();
            for(int i = 0; i < ctr; i++)
            {
                GameObject entity = (GameObject)entities.elementAt(i);
                if(entity.type == n)
                    count++;
            }

        }
        return count;
    }

    /**
     * The Spawner calls this with its child type and kind to keep its live children below
     * frameIndex.
     */
    public static int countByTypeAndKind(int n, int k)
    {
        int count = 0;
        if(entities != null)
        {
            int ctr = entities.size();
            for(int i = 0; i < ctr; i++)
            {
                GameObject entity = (GameObject)entities.elementAt(i);
                if(entity.type == n && entity.kind == k)
                    count++;
            }

        }
        return count;
    }

    /**
     * Takes element 0 ctr times, removing each sprite from every layer before release, so the
     * vector empties front to back without index shifting problems.
     */
    public static void clearAll()
    {
        if(entities != null)
        {
            int ctr = entities.size();
            for(int n = 0; n < ctr; n++)
            {
                GameObject object;
                if((object = (GameObject)entities.firstElement()) != null)
                {
                    if(object.sprite != null)
                        SceneLayers.removeFromAllLayers((Layer) object.sprite);
                    object.release();
                    entities.removeElementAt(0);
                }
            }

        }
        // Only slotX is reset; slotY keeps its numbers, and a slot counts as unused by its x of
        // -1.
        slotX[0] = -1;
        slotX[1] = -1;
        slotX[2] = -1;
        slotX[3] = -1;
    }

    /**
     * Turns a numbered event into an object at (x, y). Event types 1 to 10 map to codes 17 to 26
     * and 12 to code 34, which spawn forwards to a type 16 pickup whose item code equals the event
     * type; 11 sets off a blast instead. Worked: type 7 spawns code 23, which becomes item 7 and
     * sets FLAG_SHIELD on collection.
     */
    public final void dispatchEvent(int x, int y, int type, int p, int data)
    {
        // Only entries 0 to 2 are written here; for the forwarded codes spawn replaces entry 0
        // with the item code before type 16 reads it.
        eventParams[0] = type;
        eventParams[1] = p;
        eventParams[2] = data;
        switch(type)
        {
        default:
            break;

        case 5:
            spawn(-1, 21, x, y, eventParams);
            break;

        case 6:
            spawn(-1, 22, x, y, eventParams);
            break;

        case 7:
            spawn(-1, 23, x, y, eventParams);
            break;

        case 8:
            spawn(-1, 24, x, y, eventParams);
            break;

        case 9:
            spawn(-1, 25, x, y, eventParams);
            break;

        case 10:
            spawn(-1, 26, x, y, eventParams);
            break;

        case 11:
            // x and y are shifted to tile units for BlastManager; every other case passes them to
            // spawn unchanged.
            BlastManager.spawnNow(x >> 4, y >> 4, 100, 4);
            break;

        case 1:
            spawn(-1, 17, x, y, eventParams);
            break;

        case 2:
            spawn(-1, 18, x, y, eventParams);
            break;

        case 3:
            spawn(-1, 19, x, y, eventParams);
            break;

        case 4:
            spawn(-1, 20, x, y, eventParams);
            break;

        case 12:
            spawn(-1, 34, x, y, eventParams);
            break;
        }
    }

    /**
     * Returns false only for the two refused cases, code 1 with baseValue at 5 or more and code 4
     * with maxPower above 5. Every other code, including 11 and unknown ones, plays sound index 3
     * and returns true, which makes a type 16 pickup remove itself.
     */
    public static boolean applyItem(PlayerActor actor, int itemType)
    {
        switch(itemType)
        {
        case 11:
        default:
            break;

        case 1:
            // Refused once baseValue, the bomb count, has reached 5.
            if(actor.baseValue >= 5)
                return false;
            actor.addPower(1);
            break;

        case 2:
            actor.addCharge(1);
            break;

        case 3:
            actor.addCharge(2);
            break;

        case 4:
            // The check comes before the increment, so maxPower, the flame range, can reach 6: 5
            // goes to 6, and 6 is refused.
            if(actor.maxPower > 5)
                return false;
            actor.maxPower++;
            break;

        case 5:
            // Stores 300 in GameScreen.skipUpdates and the collector's owner in stopwatchTeam,
            // replacing whatever an earlier pickup of this code set.
            GameScreen.skipUpdates = 300;
            GameScreen.stopwatchTeam = actor.owner;
            break;

        case 6:
            // Flags are ORed in, so collecting the same item twice changes nothing more yet still
            // returns true and consumes the pickup.
            actor.flags |= PlayerActor.FLAG_SPEED;
            break;

        case 7:
            actor.flags |= PlayerActor.FLAG_SHIELD;
            break;

        case 8:
            actor.flags |= PlayerActor.FLAG_GRIP;
            break;

        case 9:
            actor.flags |= 0x200;
            break;

        case 10:
            actor.flags |= 0x400;
            break;

        case 12:
            actor.addHealth(1);
            break;
        }
        // Reached by every code that was not refused, including the codes that change nothing.
        effects.setPendingIndex(3);
        return true;
    }
    /**
     * Layer for the object spawn is building. It is static so cases and inits can override the
     * value spawn takes from params[15]: type 16 init sets 4, and cases 8 and 102 set 4 and 1.
     * Every spawn call sets it again first, so earlier calls leave no effect.
     */
    public static int layerId = 0;
    /**
     * Sprite frame per item code, indexed by velocityX in types 16 and 102. The lookup happens in
     * init, which runs outside spawn's try, so an item code outside 0..15 throws out of spawn
     * instead of being caught.
     */
    public byte frameTable[] = {
        0, 69, 64, 65, 60, 63, 62, 61, 66, 66, 
        68, 69, 70, 70, 70, 70
    };

    /**
     * Builds the object for a type code at (x, y); id -1 takes the next counter value. Codes 17 to
     * 26 and 34 rewrite params[0] and call spawn again as code 16, returning that inner result.
     * The units of x and y differ by type, since each init rescales pixelX and pixelY with its own
     * shifts. params needs at least 16 entries because index 15 is read first.
     */
    public final GameObject spawn(int id, int type, int x, int y, int params[])
    {
        if(id == -1)
        {
            id = nextId++;
        }
        GameObject object = null;
        // The high byte of params[15] picks the layer. Many types use its low byte as their kind,
        // which findByKind and countByTypeAndKind look up. Worked: 0x0305 gives layer 3
        // and kind 5.
        layerId = params[15] >> 8;
          // Only the switch is guarded. An index or null exception while building the object is
          // printed and leaves object null. init runs after the try, so its exceptions
          // reach the caller.
          try {
        switch(type)
        {
        // Tile hazard that opens and closes. velocityX is the tick at which it opens, a nonzero
        // velocityY puts it under switch control, and bit 0 of frameIndex decides what the next
        // onStart does. While open (state 1) it kills any actor on its tile, ignites a blast cell
        // there and calls onStop on a type 28 object there.
        case 4:
            object = new GameObject(id, x, y) {

                public int openFrames[] = {
                    0, 1, 2, 3
                };
                public int closeFrames[] = {
                    3, 2, 1, 0
                };
                public int idleFrames[] = {
                    0
                };
                public int ticks = 0;

                public final boolean init(int params[])
                {
                    // The coordinates are shifted right by 4 and used as sprite pixels; update
                    // shifts them right by 4 again to get the tile.
                    pixelX = pixelX >> 4;
                    pixelY = pixelY >> 4;
                    sprite = createSprite16(GameScreen.pics, pixelX, pixelY, idleFrames);
                    velocityX = params[0];
                    velocityY = params[1];
                    frameIndex = params[2];
                    kind = params[15] & 0xff;
                    // Under switch control onStart runs once here, so the object starts opening or
                    // closing from frameIndex instead of waiting in state 0.
                    if(velocityY != 0)
                        onStart();
                    return true;
                }

                public final void onStart()
                {
                    EntityManager.effects.setPendingIndex(5);
                    if(velocityY != 0)
                    {
                        // Even frameIndex closes and odd opens, and the bit is flipped afterwards,
                        // so successive onStart calls alternate. Worked: frameIndex 2 closes now,
                        // becomes 3, and the next onStart opens.
                        if((frameIndex & 1) == 0)
                        {
                            sprite.setFrameSequence(closeFrames);
                            sprite.setFrame(0);
                            state = 2;
                        } else
                        {
                            sprite.setFrameSequence(openFrames);
                            sprite.setFrame(0);
                            state = 1;
                        }
                        frameIndex = frameIndex ^ 1;
                    }
                }

                public final int update()
                {
                    int curFrame = sprite.getFrame();
                    // ticks counts from creation or from the last return to state 0, and every
                    // automatic transition compares it with velocityX.
                    ticks++;
                    switch(state)
                    {
                    default:
                        break;

                    case 0:
                        // Equality test: state 0 is left only on that exact tick, which works
                        // because ticks is reset to 0 whenever state 0 is re-entered.
                        if(ticks == velocityX)
                        {
                            sprite.setFrameSequence(openFrames);
                            sprite.setFrame(0);
                            state = 1;
                        }
                        break;

                    case 1:
                    {
                        // All three effects repeat on every tick of state 1, including the ticks
                        // of the opening animation.
                        int mapX = pixelX >> 4;
                        int mapY = pixelY >> 4;
                        PlayerActor actor;
                        if((actor = EntityManager.findActor(mapX, mapY)) != null)
                            actor.die(0);
                        BlastCell cell;
                        if((cell = BlastManager.getAt(mapX, mapY)) != null)
                            cell.ignite();
                        GameObject object;
                        if((object = EntityManager.findEntity(mapX, mapY, 28)) != null)
                            object.onStop();
                        // Frames 0 to 2 of the four-frame sequence advance; only on the last frame
                        // can an automatic cycle begin to close.
                        if(curFrame < openFrames.length - 1)
                        {
                            sprite.nextFrame();
                            break;
                        }
                        // Automatic cycle worked with velocityX = 30: opening starts at tick 30,
                        // closing at tick 50, the closing frames run through tick 53, and at tick
                        // 54, being above 40, it returns to state 0 with ticks reset.
                        if(velocityY == 0 && ticks == velocityX + 20)
                        {
                            sprite.setFrameSequence(closeFrames);
                            sprite.setFrame(0);
                            state = 2;
                        }
                        break;
                    }

                    case 2:
                        if(curFrame < openFrames.length - 1)
                        {
                            sprite.nextFrame();
                            break;
                        }
                        // Both automatic transitions need velocityY == 0, so under switch control
                        // the animation rests on its last frame in state 1 or 2 until the next
                        // onStart.
                        if(velocityY == 0 && ticks > velocityX + 10)
                        {
                            sprite.setFrameSequence(idleFrames);
                            ticks = 0;
                            sprite.setFrame(0);
                            state = 0;
                        }
                        break;
                    }
                    return 0;
                }
            }
;
            break;

        // Pushable block. Its position is kept in 1/256 pixel, so pixelX >> 8 gives pixels and >>
        // 12 the tile, which is why getTileX and getTileY are overridden. velocityX is a bit mask
        // of the directions it may be pushed, and its value also picks the sprite frame.
        case 15:
            object = new GameObject(id, x, y) {

                public int frames[] = {
                    50, 51, 52, 53, 54, 55, 56, 57
                };
                public int shapeFrame;
                public int moveX;
                public int moveY;
                public int probeX;
                public int probeY;

                public final int getTileX()
                {
                    return pixelX >> 12;
                }

                public final int getTileY()
                {
                    return pixelY >> 12;
                }

                public final boolean init(int params[])
                {
                    // x >> 8 is taken as the tile and stored as tile << 12, the tile's corner in
                    // 1/256-pixel units.
                    pixelX = pixelX >> 8;
                    pixelY = pixelY >> 8;
                    pixelX = pixelX << 12;
                    pixelY = pixelY << 12;
                    sprite = createSprite16(GameScreen.pics, pixelX >> 8, pixelY >> 8, frames);
                    velocityX = params[0];
                    speed = 0;
                    // Tile code 15 marks the cell the block occupies; update moves the mark along
                    // with it.
                    TileMap.markTile(pixelX >> 12, pixelY >> 12, 15, false);
                    // Masks 1, 2, 4, 8, 3, 12 and 15 get frames 0 to 6; any other mask is replaced
                    // by 15, allowing pushes from all four sides.
                    switch(velocityX)
                    {
                    default:
                        shapeFrame = 6;
                        velocityX = 15;
                        break;

                    case 1:
                        shapeFrame = 0;
                        break;

                    case 2:
                        shapeFrame = 1;
                        break;

                    case 4:
                        shapeFrame = 2;
                        break;

                    case 8:
                        shapeFrame = 3;
                        break;

                    case 3:
                        shapeFrame = 4;
                        break;

                    case 12:
                        shapeFrame = 5;
                        break;

                    case 15:
                        shapeFrame = 6;
                        break;
                    }
                    sprite.setFrame(shapeFrame);
                    state = 0;
                    return true;
                }

                public final int update()
                {
                    int mx = pixelX >> 12;
                    int my = pixelY >> 12;
                    int markX;
                    int markY;
                    int markValue;
                    boolean markRefresh;
                    switch(state)
                    {
                    case 0:
                    {
                        boolean blocked = false;
                        // Each bit needs an actor on the facing neighbour tile moving toward the
                        // block: bit 4 wants one on the right moving left and moves the block
                        // left, bit 8 the left side moving right, bit 1 below moving up, bit 2
                        // above moving down. The first match in that order wins, and each move is
                        // 512 per tick, that is 2 pixels.
                        moveX = 0;
                        moveY = 0;
                        PlayerActor creature = null;
                        if((velocityX & 4) != 0 && (creature = EntityManager.findActor(mx + 1, my + 0)) != null && creature.dirX < 0)
                        {
                            blocked = true;
                            moveX = -512;
                        }
                        if((velocityX & 8) != 0 && !blocked && (creature = EntityManager.findActor(mx - 1, my + 0)) != null && creature.dirX > 0)
                        {
                            blocked = true;
                            moveX = 512;
                        }
                        if((velocityX & 1) != 0 && !blocked && (creature = EntityManager.findActor(mx + 0, my + 1)) != null && creature.dirY < 0)
                        {
                            blocked = true;
                            moveY = -512;
                        }
                        if((velocityX & 2) != 0 && !blocked && (creature = EntityManager.findActor(mx + 0, my - 1)) != null && creature.dirY > 0)
                        {
                            moveY = 512;
                            blocked = true;
                        }
                        if(blocked)
                        {
                            // A push by an Enemy returns here without counting and without
                            // resetting speed; only a tick with no pusher at all sets speed back
                            // to 0.
                            if(!(creature instanceof Enemy))
                            {
                                // the block starts sliding once it has been pushed for a few ticks
                                speed++;
                                // speed counts consecutive pushed ticks; the slide starts on the
                                // fifth, and only if the tile one step ahead is free, with moveX
                                // >> 9 and moveY >> 9 giving -1, 0 or 1.
                                if(speed > 4 && !TileMap.isBlocked(mx + (moveX >> 9), my + (moveY >> 9)))
                                {
                                    state = 1;
                                    probeX = 0;
                                    probeY = 0;
                                    // probeX and probeY point at the pixel just past the leading
                                    // edge: 16 from the top-left corner when moving right or down,
                                    // -1 when moving left or up.
                                    if(moveX > 0)
                                        probeX = 16;
                                    if(moveX < 0)
                                        probeX = -1;
                                    if(moveY > 0)
                                        probeY = 16;
                                    if(moveY < 0)
                                        probeY = -1;
                                    // Leaving through break runs the shared markTile below with
                                    // value 0 and refresh on, clearing the mark on the tile being
                                    // left.
                                    markX = pixelX >> 12;
                                    markY = pixelY >> 12;
                                    markValue = 0;
                                    markRefresh = true;
                                    break;
                                }
                            }
                            return 0;
                        }
                        speed = 0;
                        return 0;
                    }

                    default:
                    {
                        int tx = (pixelX >> 8) + 7;
                        int ty = (pixelY >> 8) + 7;
                        // The mark on the tile under the block's centre is cleared first and set
                        // again with code 15 at the end, so it follows the centre as the block
                        // moves.
                        TileMap.markTile(tx >> 4, ty >> 4, 0, true);
                        // When the pixel past the leading edge is blocked, the block stops and its
                        // position is truncated back to the corner of its current tile.
                        if(TileMap.isBlocked((pixelX >> 8) + probeX >> 4, (pixelY >> 8) + probeY >> 4))
                        {
                            state = 0;
                            pixelX = pixelX >> 12;
                            pixelY = pixelY >> 12;
                            pixelX = pixelX << 12;
                            pixelY = pixelY << 12;
                            sprite.setRefPixelPosition((pixelX >> 8) + 7, (pixelY >> 8) + 7);
                        } else
                        {
                            pixelX += moveX;
                            pixelY += moveY;
                            tx = (pixelX >> 8) + 7;
                            ty = (pixelY >> 8) + 7;
                            sprite.setRefPixelPosition(tx, ty);
                            // Worked: from tile 3 moving right, pixelX starts at 12288 and gains
                            // 512 per tick, reaching 16384 after 8 ticks; pixelX >> 8 is then 64,
                            // a multiple of 16, so the cell check runs at tile 4.
                            if((pixelX >> 8 & 0xf) == 0 && (pixelY >> 8 & 0xf) == 0)
                            {
                                int cellType;
                                GameObject object;
                                cellType = TileMap.tileType(tx >> 4, ty >> 4);
                                if(cellType == 2 && (object = EntityManager.findChaserNear(pixelX >> 8, pixelY >> 8, 10)) != null)
                                {
                                    cellType = 0;
                                    object.onStop();
                                }
                                // The slide continues only over cells whose tileType is 2; a
                                // chaser near such a cell gets onStop and the slide ends there, as
                                // it does on any other cell type.
                                if(cellType != 2)
                                    state = 0;
                            }
                        }
                        markX = tx >> 4;
                        markY = ty >> 4;
                        markValue = 15;
                        markRefresh = false;
                        break;
                    }
                    }
                    TileMap.markTile(markX, markY, markValue, markRefresh);
                    return 0;
                }
            }
;
            break;

        // Hazard moving along Sequencer track velocityX, with velocityY handed to advanceTrack; it
        // kills any actor on its tile and update never removes it. Positions from Sequencer are
        // used in 1/256 pixel, as the >> 8 and >> 12 shifts show.
        case 6:
            object = new GameObject(id, x, y) {

                public int frames[] = {
                    7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 
                    12, 12, 13, 13, 14, 14
                };
                public int trackIndex;

                public final boolean init(int params[])
                {
                    sprite = createSprite16(GameScreen.pics, (pixelX >> 4) + 7, (pixelY >> 4) + 7, frames);
                    velocityX = params[0];
                    velocityY = params[1];
                    frameIndex = params[2];
                    frameCount = params[3];
                    // pixelX and pixelY are scaled up only after the sprite is placed; state 0
                    // replaces them with the track's start position before any use.
                    pixelX = pixelX << 4;
                    pixelY = pixelY << 4;
                    trackIndex = 0;
                    return true;
                }

                public final int update()
                {
                    int frame = sprite.getFrame();
                    int nextFrame = frame + 1;
                    if(nextFrame >= frames.length)
                        nextFrame = 0;
                    switch(state)
                    {
                    default:
                        break;

                    case 0:
                        // State 0 runs once, jumping to the track start, and state 1 then steps
                        // along the track every tick. The flag value 2 for advanceTrack is fixed
                        // here, whereas type 5 passes its own flags.
                        Sequencer.seekFrame(velocityX, trackIndex);
                        pixelX = Sequencer.getCurX();
                        pixelY = Sequencer.getCurY();
                        sprite.setRefPixelPosition((pixelX >> 8) + 7, (pixelY >> 8) + 7);
                        state = 1;
                        break;

                    case 1:
                        PlayerActor creature;
                        if((creature = EntityManager.findActor(pixelX >> 12, pixelY >> 12)) != null)
                            creature.die(0);
                        Sequencer.advanceTrack(velocityX, trackIndex, 2, pixelX, pixelY, velocityY);
                        pixelX = Sequencer.getCurX();
                        pixelY = Sequencer.getCurY();
                        trackIndex = Sequencer.getCurIndex();
                        break;
                    }
                    // The frame advances by one per tick through the 16-entry sequence and wraps
                    // to 0; the doubled entries keep each picture for two ticks.
                    int tx = pixelX >> 8;
                    int ty = pixelY >> 8;
                    sprite.setFrame(nextFrame);
                    sprite.setRefPixelPosition(tx, ty);
                    return 0;
                }
            }
;
            break;

        case 27:
            object = new Spawner(id, x, y);
            break;

        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
            // Codes 21 to 26 become item codes 5 to 10; the inner spawn sets type to 16, and its
            // result is returned as is.
            params[0] = type - 16;
            return spawn(id, 16, x, y, params);

        case 17:
        case 18:
        case 19:
        case 20:
            // Same forwarding for codes 17 to 20, giving item codes 1 to 4.
            params[0] = type - 16;
            return spawn(id, 16, x, y, params);

        case 28:
            // Chaser that also places a blast at its tile whenever cooldown runs out; cooldown is
            // 250 plus GameScreen.randomBelow(200) ticks and is drawn again after each blast. A
            // nonzero result from Chaser.update removes it before it moves.
            object = new Chaser(id, x, y) {

                public final boolean init(int params[])
                {
                    sprite = createSprite32(GameScreen.p2Pic, pixelX >> 4, pixelY >> 4, frames);
                    velocityX = params[0];
                    velocityY = params[1];
                    setTilePosition(pixelX, pixelY);
                    cooldown = 250 + GameScreen.randomBelow(200);
                    return true;
                }

                public final int update()
                {
                    if(super.update() != 0)
                        return 1;
                    decideMove(3, velocityX, velocityY, 7);
                    stepTowardTarget(velocityX);
                    if(cooldown > 0)
                    {
                        cooldown--;
                    } else
                    {
                        cooldown = 250 + GameScreen.randomBelow(200);
                        BlastManager.spawn(pixelX >> 12, pixelY >> 12, 3, 2, 0, 99);
                    }
                    return 0;
                }
            }
;
            break;

        case 29:
            // Types 29 to 31 differ from each other only in image, and 31 also in its reference
            // pixel; they move like type 28 but pass 11 to decideMove and place no blasts.
            object = new Chaser(id, x, y) {

                public final boolean init(int params[])
                {
                    sprite = createSprite32(GameScreen.pics2, pixelX >> 4, pixelY >> 4, frames);
                    velocityX = params[0];
                    velocityY = params[1];
                    setTilePosition(pixelX, pixelY);
                    return true;
                }

                public final int update()
                {
                    if(super.update() != 0)
                        return 1;
                    decideMove(11, velocityX, velocityY, 7);
                    stepTowardTarget(velocityX);
                    return 0;
                }
            }
;
            break;

        case 30:
            object = new Chaser(id, x, y) {

                public final boolean init(int params[])
                {
                    sprite = createSprite32(GameScreen.pics3, pixelX >> 4, pixelY >> 4, frames);
                    velocityX = params[0];
                    velocityY = params[1];
                    setTilePosition(pixelX, pixelY);
                    return true;
                }

                public final int update()
                {
                    if(super.update() != 0)
                        return 1;
                    decideMove(11, velocityX, velocityY, 7);
                    stepTowardTarget(velocityX);
                    return 0;
                }
            }
;
            break;

        case 31:
            object = new Chaser(id, x, y) {

                public final boolean init(int params[])
                {
                    sprite = createSprite32(GameScreen.pics4, pixelX >> 4, pixelY >> 4, frames);
                    sprite.defineReferencePixel(16, 16);
                    velocityX = params[0];
                    velocityY = params[1];
                    setTilePosition(pixelX, pixelY);
                    return true;
                }

                public final int update()
                {
                    if(super.update() != 0)
                        return 1;
                    decideMove(11, velocityX, velocityY, 7);
                    stepTowardTarget(velocityX);
                    return 0;
                }
            }
;
            break;

        // Waits for an actor on any of the four tiles next to it, not on its own tile, then plays
        // its frame sequence once and is removed. pixelX and pixelY hold the tile, and the sprite
        // sits at tile << 4 pixels.
        case 36:
            object = new GameObject(id, x, y) {

                public int frames[] = {
                    5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 
                    6, 6
                };

                public final boolean init(int params[])
                {
                    pixelX = pixelX >> 8;
                    pixelY = pixelY >> 8;
                    sprite = createSprite32(GameScreen.bombPics, pixelX << 4, pixelY << 4, frames);
                    state = 0;
                    return true;
                }

                public final int update()
                {
                    int oldFrame = sprite.getFrame();
                    switch(state)
                    {
                    default:
                        break;

                    case 0:
                        PlayerActor actor1 = EntityManager.findActor(pixelX - 1, pixelY);
                        PlayerActor actor2 = EntityManager.findActor(pixelX, pixelY - 1);
                        PlayerActor actor3 = EntityManager.findActor(pixelX, pixelY + 1);
                        PlayerActor actor4 = EntityManager.findActor(pixelX + 1, pixelY);
                        if(actor1 != null || actor4 != null || actor2 != null || actor3 != null)
                            state = 1;
                        break;

                    case 1:
                        sprite.nextFrame();
                        // oldFrame is read before nextFrame, so removal comes on the twelfth tick
                        // of state 1, when the frame already shown was the last of the 12.
                        if(oldFrame >= frames.length - 1)
                            return 1;
                        break;
                    }
                    return 0;
                }
            }
;
            break;

        case 35:
            // Sets the level time without creating an object, so spawn returns null. Worked:
            // params[0] = 90 gives 90000.
            GameScreen.timeRemaining = params[0] * 1000;
            break;

        case 16:
            // Item pickup on tile pixelX >> 8, pixelY >> 8. velocityX is the item code given to
            // applyItem and also picks the sprite frame from frameTable. A refused item stays and
            // is tried again on every tick an actor stands on it.
            object = new GameObject(id, x, y) {

                private final EntityManager manager;
                public int frames[] = {
                    60
                };

                {
                    manager = EntityManager.this;
                }

                public final boolean init(int params[])
                {
                    pixelX = pixelX >> 8;
                    pixelY = pixelY >> 8;
                    velocityX = params[0];
                    frames[0] = manager.frameTable[velocityX];
                    sprite = createSprite16(GameScreen.pics, pixelX << 4, pixelY << 4, frames);
                    velocityY = params[1];
                    frameIndex = params[2];
                    state = 0;
                    // Forces layer 4 whatever params[15] said; spawn reads layerId only after init
                    // returns.
                    EntityManager.layerId = 4;
                    return true;
                }

                public final int updateFrozen()
                {
                    // updateFrozen runs the same pickup check, so removeFinished collects it in
                    // either mode.
                    return (update());
                }

                public final int update()
                {
                    PlayerActor creature;
                    if((creature = EntityManager.findActor(pixelX, pixelY)) != null && EntityManager.applyItem(creature, velocityX))
                        return 1;
                    else
                        return 0;
                }
            }
;
            break;

        case 9:
            // Animated tile strip laid along the line between the first two points of Sequencer
            // track velocityX. While an actor stands inside it, tryLock gets the manager's current
            // nextId together with stepX << 1 and stepY << 1; once the strip is empty again the
            // locked actor is released.
            object = new GameObject(id, x, y) {

                private final EntityManager manager;
                public int tileId;
                public int animStep;
                public int endX;
                public int endY;
                public int stepX;
                public int stepY;
                public int toggled;
                public PlayerActor lockedActor;

                {
                    manager = EntityManager.this;
                }

                public final boolean init(int params[])
                {
                    velocityX = params[0];
                    velocityY = params[1];
                    frameIndex = params[2];
                    frameCount = params[3];
                    speed = params[4];
                    kind = params[15] & 0xff;
                    animStep = 0;
                    pixelX = pixelX >> 8;
                    pixelY = pixelY >> 8;
                    state = 0;
                    toggled = 0;
                    return true;
                }

                // Swaps the two animation bases held in speed and frameIndex and reverses the sign
                // of the step passed to tryLock.
                public final void onStart()
                {
                    EntityManager.effects.setPendingIndex(8);
                    toggled = toggled ^ 1;
                    int t = speed;
                    speed = frameIndex;
                    frameIndex = t;
                    stepX = -stepX;
                    stepY = -stepY;
                }

                public final int update()
                {
                    TiledLayer layer = TileMap.getLayer();
                    switch(state)
                    {
                    case 0:
                        if(layer != null)
                        {
                            // createAnimatedTile returns a negative tile index starting at
                            // frameIndex; every cell of the strip gets that index, so one
                            // setAnimatedTile call animates them all.
                            tileId = layer.createAnimatedTile(frameIndex);
                            int x1 = Sequencer.sampleFrame(velocityX, 0) >> 12;
                            int y1 = Sequencer.getSampleY() >> 12;
                            int x2 = Sequencer.sampleFrame(velocityX, 1) >> 12;
                            int y2 = Sequencer.getSampleY() >> 12;
                            int dx = 0;
                            int dy = 0;
                            stepX = 0;
                            stepY = 0;
                            int n;
                            // A change in x makes a horizontal strip, otherwise a vertical one.
                            // The ends are ordered so findActorInRect gets ascending bounds, while
                            // stepX or stepY keep the original sign. Worked: x1 = 10 and x2 = 6
                            // give n = 4, stepX = -1 and cells 6 to 10.
                            if(x1 != x2)
                            {
                                n = x2 - x1;
                                dx = 1;
                                stepX = 1;
                                if(n < 0)
                                {
                                    stepX = -1;
                                    n = -n;
                                    x1 = x2;
                                }
                            } else
                            {
                                n = y2 - y1;
                                dy = 1;
                                stepY = 1;
                                if(n < 0)
                                {
                                    stepY = -1;
                                    n = -n;
                                    y1 = y2;
                                }
                            }
                            pixelX = x1;
                            pixelY = y1;
                            endX = x1 + dx * n;
                            endY = y1 + dy * n;
                            for(int k2 = 0; k2 <= n; k2++)
                            {
                                layer.setCell(x1, y1, tileId);
                                x1 += dx;
                                y1 += dy;
                            }

                        }
                        state = 1;
                        break;

                    case 1:
                        // animStep cycles 0 to 7, so the animated tile shows frameIndex through
                        // frameIndex + 7.
                        if(animStep >= 8)
                            animStep = 0;
                        layer.setAnimatedTile(tileId, frameIndex + animStep++);
                        PlayerActor actor;
                        if((actor = EntityManager.findActorInRect(pixelX, pixelY, endX, endY)) != null)
                        {
                            // When tryLock returns false, lockedActor keeps its previous value.
                            if(!actor.tryLock(EntityManager.getIdCounter(manager), stepX << 1, stepY << 1))
                                break;
                            lockedActor = actor;
                            break;
                        }
                        // Reached only with no actor in the strip: the last locked actor, if any,
                        // is released with the current nextId.
                        if(lockedActor == null)
                            break;
                        lockedActor.releaseLock(EntityManager.getIdCounter(manager));
                        lockedActor = null;
                        break;

                    default:
                        break;
                    }
                    return 0;
                }
            }
;
            break;

        case 14:
            // Cell drawn on the blast layer as 64 at tile cellX, cellY, with map mark 14. After
            // onStop each tick advances the cell, and on reaching 68 both cell and mark are
            // cleared and the object is removed. Worked: 65, 66, 67, then cleared on the fourth
            // tick after onStop.
            object = new GameObject(id, x, y) {

                public int cellX;
                public int cellY;

                public final boolean init(int params[])
                {
                    pixelX = pixelX >> 4;
                    pixelY = pixelY >> 4;
                    velocityX = 0;
                    cellX = pixelX >> 4;
                    cellY = pixelY >> 4;
                    GameScreen.blastLayer.setCell(cellX, cellY, 64);
                    TileMap.markTile(cellX, cellY, 14, false);
                    state = 0;
                    return true;
                }

                public final void onStop()
                {
                    state = 1;
                }

                public final int update()
                {
                    switch(state)
                    {
                    case 1:
                        int cell;
                        if((cell = GameScreen.blastLayer.getCell(cellX, cellY) + 1) >= 68)
                        {
                            GameScreen.blastLayer.setCell(cellX, cellY, 0);
                            TileMap.markTile(cellX, cellY, 0, true);
                            return 1;
                        }
                        GameScreen.blastLayer.setCell(cellX, cellY, cell);
                        break;

                    default:
                        break;
                    }
                    return 0;
                }
            }
;
            break;

        case 12:
            // Level-end tile: when open, a non-Enemy actor on it ends the level through showWin or
            // showWon. State 0 is closed and any other value open; velocityX other than 1 starts
            // it open, frameIndex other than 1 starts it visible, and onStart toggles visibility
            // only.
            object = new GameObject(id, x, y) {

                public int frames[] = {
                    15, 16
                };
                public int shown;

                public final boolean init(int params[])
                {
                    pixelX = pixelX >> 8;
                    pixelY = pixelY >> 8;
                    sprite = createSprite16(GameScreen.pics, pixelX << 4, pixelY << 4, frames);
                    velocityX = params[0];
                    velocityY = params[1];
                    frameIndex = params[2];
                    frameCount = params[3];
                    kind = params[15] & 0xff;
                    state = 0;
                    shown = 0;
                    if(velocityX != 1)
                        state = 1;
                    if(frameIndex != 1)
                        shown = 1;
                    sprite.setVisible(true);
                    if((shown & 1) == 0)
                        sprite.setVisible(false);
                    return true;
                }

                public final void onStart()
                {
                    shown = shown ^ 1;
                    EntityManager.effects.setPendingIndex(5);
                    sprite.setVisible(true);
                    if((shown & 1) == 0)
                        sprite.setVisible(false);
                }

                public final int update()
                {
                    int i;
                    PlayerActor actor;
                    switch(state)
                    {
                    case 0:
                        sprite.setFrame(0);
                        // In timed mode it opens once no object of type frameCount is left, and
                        // never on its own when frameCount is 0. Worked: frameCount 28 waits until
                        // every type 28 chaser is gone.
                        if(GameScreen.timed)
                        {
                            if(frameCount != 0 && EntityManager.countByType(frameCount) == 0)
                                state = 1;
                        } else
                        {
                            i = 0;
                            // Otherwise it opens when fewer than two of actors 0..3 exist and are
                            // not dead.
                            for(int i1 = 0; i1 < 4; i1++)
                                if((actor = GameScreen.getActor(i1)) != null && actor.actorState != PlayerActor.DEAD)
                                    i++;

                            if(i < 2)
                                state = 1;
                        }
                        break;

                    default:
                        // Frame 0 or 1 chosen by bit 2 of the level number: level 5 gives 1, level
                        // 3 gives 0.
                        sprite.setFrame((GameScreen.level & 4) >> 2);
                        // Visibility is not checked, so a hidden open tile still reacts.
                        if((actor = EntityManager.findActor(pixelX, pixelY)) != null && !(actor instanceof Enemy))
                        {
                            EntityManager.effects.setPendingIndex(1);
                            if(GameScreen.timed)
                            {
                                // velocityY 99 calls showWin and keeps the object listed, so it
                                // fires again on later ticks while the actor stays; any other
                                // value saves the score, passes velocityY to showWon and removes
                                // the object. Untimed play passes -1 and removes it.
                                if(velocityY == 99)
                                {
                                    GameScreen.showWin();
                                    break;
                                }
                                GameScreen.savescore();
                                EntityManager.game.showWon(velocityY);
                                return 1;
                            }
                            EntityManager.game.showWon(-1);
                            return 1;
                        }
                        break;
                    }
                    return 0;
                }
            }
;
            break;

        case 13:
            // Floor switch pressed by an actor or a type 15 block on its tile. A press toggles
            // state and calls onStart on the first object of each of the kinds velocityX,
            // velocityY and frameIndex. frameCount sets the mode: 0 springs back to off without
            // firing when vacated, 1 fires only from state 0, and 2 also fires when vacated while
            // on.
            object = new GameObject(id, x, y) {

                public int frames[] = {
                    48, 49
                };
                public int toggleFrames[] = {
                    38, 39
                };
                public int latchFrames[] = {
                    71, 72
                };
                public PlayerActor lastActor;
                public GameObject lastObject;

                public final boolean init(int params[])
                {
                    pixelX = pixelX >> 8;
                    pixelY = pixelY >> 8;
                    sprite = createSprite16(GameScreen.pics, pixelX << 4, pixelY << 4, frames);
                    velocityX = params[0];
                    velocityY = params[1];
                    frameIndex = params[2];
                    frameCount = params[3];
                    // Start state from bit 0 of params[4]; mode 2 starts at 0 with the toggle
                    // frames, and mode 1 uses the latch frames.
                    state = params[4] & 1;
                    if(frameCount == 2)
                    {
                        state = 0;
                        sprite.setFrameSequence(toggleFrames);
                    } else
                    if(frameCount == 1)
                        sprite.setFrameSequence(latchFrames);
                    kind = params[15] & 0xff;
                    return true;
                }

                public final void onStart()
                {
                    state = state ^ 1;
                    EntityManager.effects.setPendingIndex(5);
                }

                public final int update()
                {
                    PlayerActor actor = EntityManager.findActor(pixelX, pixelY);
                    GameObject object = null;
                    boolean occupied = false;
                    boolean changed = false;
                    // An actor takes precedence, and a block is looked for only when no actor is
                    // there. A press counts only when the occupant differs from the last one, so
                    // standing still fires once.
                    if(actor == null)
                    {
                        object = EntityManager.findEntity(pixelX, pixelY, 15);
                        if(object != null)
                        {
                            occupied = true;
                            if(object != lastObject)
                                changed = true;
                        }
                    } else
                    {
                        occupied = true;
                        if(actor != lastActor)
                            changed = true;
                    }
                    // Mode 2 worked: stepping on turns state 0 to 1 and fires the targets;
                    // stepping off turns it back to 0 and fires them again.
                    if(!occupied && frameCount == 2 && state == 1)
                        changed = true;
                    if(changed && (frameCount == 0 || frameCount == 2 || frameCount == 1 && state == 0))
                    {
                        state = state ^ 1;
                        lastActor = actor;
                        lastObject = object;
                        GameObject tObj;
                        if((tObj = EntityManager.findByKind(velocityX)) != null)
                            tObj.onStart();
                        if((tObj = EntityManager.findByKind(velocityY)) != null)
                            tObj.onStart();
                        if((tObj = EntityManager.findByKind(frameIndex)) != null)
                            tObj.onStart();
                    }
                    // Mode 0 returns to 0 silently once the tile is empty, so the next arrival
                    // fires again.
                    if(!occupied && frameCount == 0)
                        state = 0;
                    // lastActor follows the tile every tick, while lastObject changes only when a
                    // press is handled.
                    lastActor = actor;
                    int frame;
                    switch(state)
                    {
                    case 0:
                        frame = 0;
                        break;

                    default:
                        frame = 1;
                        break;
                    }
                    sprite.setFrame(frame);
                    return 0;
                }
            }
;
            break;

        case 11:
            // Block opened from an adjacent tile by an actor for whom consumeCharge(velocityX,
            // ...) returns true. Opening spawns a type 102 flying item that later applies item
            // velocityY to that actor, and the sprite shows frame 1 from then on.
            object = new GameObject(id, x, y) {

                private final EntityManager manager;
                public int frames[] = {
                    0, 1
                };

                {
                    manager = EntityManager.this;
                }

                public final boolean init(int params[])
                {
                    pixelX = pixelX >> 8;
                    pixelY = pixelY >> 8;
                    sprite = createSprite16x24(GameScreen.objects, pixelX << 4, pixelY << 4, frames);
                    velocityX = params[0];
                    velocityY = params[1];
                    frameIndex = params[2];
                    frameCount = params[3];
                    kind = params[15] & 0xff;
                    state = 0;
                    // Marks its tile 11 in init; nothing in this type clears the mark.
                    TileMap.markTile(pixelX, pixelY, 11, false);
                    return true;
                }

                public final void onStart()
                {
                }

                public final int update()
                {
                    int curFrame = 0;
                    switch(state)
                    {
                    default:
                        curFrame = 1;
                        break;

                    case 0:
                        boolean actorNear = false;
                        PlayerActor creature;
                        // Neighbours are tried right, left, below, above, each with
                        // consumeCharge(velocityX, false); the chosen actor then gets one more
                        // call with true.
                        if((creature = EntityManager.findActor(pixelX + 1, pixelY + 0)) != null && creature.consumeCharge(velocityX, false))
                            actorNear = true;
                        if(!actorNear && (creature = EntityManager.findActor(pixelX - 1, pixelY + 0)) != null && creature.consumeCharge(velocityX, false))
                            actorNear = true;
                        if(!actorNear && (creature = EntityManager.findActor(pixelX + 0, pixelY + 1)) != null && creature.consumeCharge(velocityX, false))
                            actorNear = true;
                        if(!actorNear && (creature = EntityManager.findActor(pixelX + 0, pixelY - 1)) != null && creature.consumeCharge(velocityX, false))
                            actorNear = true;
                        if(actorNear)
                        {
                            state = 1;
                            creature.consumeCharge(velocityX, true);
                            // Parameters for the flying item: entry 0 is the item code, entry 1
                            // the actor index, left at 0 unless the actor is index 1, 2 or 3, and
                            // entry 3 is set to 62.
                            EntityManager.eventParams[0] = velocityY;
                            EntityManager.eventParams[1] = 0;
                            if(creature == GameScreen.getActor(1))
                                EntityManager.eventParams[1] = 1;
                            if(creature == GameScreen.getActor(2))
                                EntityManager.eventParams[1] = 2;
                            if(creature == GameScreen.getActor(3))
                                EntityManager.eventParams[1] = 3;
                            EntityManager.eventParams[3] = 62;
                            manager.spawn(0, 102, pixelX << 4, pixelY << 4, EntityManager.eventParams);
                            EntityManager.effects.setPendingIndex(3);
                        }
                        break;
                    }
                    sprite.setFrame(curFrame);
                    return 0;
                }
            }
;
            break;

        case 5:
            // Track mover like type 6, but reachable by kind: onStart flips bit 0 of the flags
            // passed to advanceTrack. On an actor's tile it spawns a type 103 burst, kills the
            // actor and removes itself.
            object = new GameObject(id, x, y) {

                public int frames[] = {
                    4, 4, 5, 5, 6, 6, 5, 5
                };
                public int trackIndex;
                public int trackFlags;

                public final boolean init(int params[])
                {
                    sprite = createSprite16(GameScreen.pics, (pixelX >> 4) + 7, (pixelY >> 4) + 7, frames);
                    velocityX = params[0];
                    velocityY = params[1];
                    frameIndex = params[2];
                    frameCount = params[3];
                    kind = params[15] & 0xff;
                    pixelX = pixelX << 4;
                    pixelY = pixelY << 4;
                    trackIndex = 0;
                    trackFlags = 0;
                    return true;
                }

                public final void onStart()
                {
                    EntityManager.effects.setPendingIndex(5);
                    trackFlags = trackFlags ^ 1;
                }

                public final int update()
                {
                    int frame = sprite.getFrame();
                    int nextFrame = frame + 1;
                    if(nextFrame >= frames.length)
                        nextFrame = 0;
                    switch(state)
                    {
                    default:
                        break;

                    case 0:
                        Sequencer.seekFrame(velocityX, trackIndex);
                        pixelX = Sequencer.getCurX();
                        pixelY = Sequencer.getCurY();
                        sprite.setRefPixelPosition((pixelX >> 8) + 7, (pixelY >> 8) + 7);
                        state = 1;
                        break;

                    case 1:
                        PlayerActor creature;
                        if((creature = EntityManager.findActor(pixelX >> 12, pixelY >> 12)) != null)
                        {
                            EntityManager.eventParams[0] = 0;
                            GameScreen.spawner.spawn(0, 103, pixelX >> 12, pixelY >> 12, EntityManager.eventParams);
                            creature.die(0);
                            return 1;
                        }
                        Sequencer.advanceTrack(velocityX, trackIndex, trackFlags, pixelX, pixelY, velocityY);
                        pixelX = Sequencer.getCurX();
                        pixelY = Sequencer.getCurY();
                        trackIndex = Sequencer.getCurIndex();
                        // trackFlags is replaced by Sequencer's value after every step, so a flip
                        // from onStart holds only as Sequencer carries it forward.
                        trackFlags = Sequencer.getCurFlags();
                        break;
                    }
                    int tx = pixelX >> 8;
                    int ty = pixelY >> 8;
                    sprite.setFrame(nextFrame);
                    sprite.setRefPixelPosition(tx, ty);
                    return 0;
                }
            }
;
            break;

        case 7:
            // Row of sprites spanning the first two points of Sequencer track velocityX that kills
            // any actor in its tile rectangle during state 2. States run build (0), frames 0 to 2
            // (1), active with frames 2 and 3 (2), frames 4 to 8 (3) and wait (4). With frameCount
            // bit 0 clear it loops by itself, velocityY ticks active and frameIndex ticks waiting;
            // with it set it waits in state 2 or 4 for onStart, and bit 0 of speed holds whether
            // it is on.
            object = new GameObject(id, x, y) {

                public int verticalFrames[] = {
                    20, 21, 22, 23, 24, 25, 26, 26, 36
                };
                public int horizontalFrames[] = {
                    28, 29, 30, 31, 32, 33, 34, 35, 36
                };
                public int animStep;
                public int holdTicks;
                public int endX;
                public int endY;
                public Sprite sprites[];

                // This type has no main sprite, so spawn puts nothing on a layer; the row added in
                // state 0 is removed here, which clearAll reaches through release.
                public final void release()
                {
                    if(sprites != null)
                    {
                        int n = sprites.length;
                        for(int i = 0; i < n; i++)
                        {
                            SceneLayers.removeFromAllLayers((Layer) sprites[i]);
                            sprites[i] = null;
                        }

                    }
                }

                public final boolean init(int params[])
                {
                    image = GameScreen.pics;
                    velocityX = params[0];
                    state = 0;
                    velocityY = params[1];
                    frameIndex = params[2];
                    frameCount = params[3];
                    speed = params[4];
                    kind = params[15] & 0xff;
                    return true;
                }

                public final void onStart()
                {
                    EntityManager.effects.setPendingIndex(8);
                    // Only switch-controlled instances react: odd speed goes to state 3, even
                    // speed to state 1, and speed flips to record the new setting.
                    if((frameCount & 1) != 0)
                    {
                        if((speed & 1) != 0)
                        {
                            animStep = 0;
                            state = 3;
                        } else
                        {
                            animStep = 0;
                            state = 1;
                        }
                        speed = speed ^ 1;
                    }
                }

                public final int update()
                {
                    switch(state)
                    {
                    default:
                        break;

                    case 0:
                    {
                        int x1 = Sequencer.sampleFrame(velocityX, 0) >> 12;
                        int y1 = Sequencer.getSampleY() >> 12;
                        int x2 = Sequencer.sampleFrame(velocityX, 1) >> 12;
                        int y2 = Sequencer.getSampleY() >> 12;
                        int seq[] = verticalFrames;
                        int dx = 0;
                        int dy = 0;
                        int n;
                        // Worked: x1 = 3 and x2 = 7 give n = 4, the horizontal frames and five
                        // sprites at x pixels 48, 64, 80, 96 and 112, with endX = 7.
                        if(x1 != x2)
                        {
                            seq = horizontalFrames;
                            n = x2 - x1;
                            if(n < 0)
                            {
                                n = -n;
                                x1 = x2;
                            }
                            dx = 16;
                        } else
                        {
                            n = y2 - y1;
                            dy = 16;
                            if(n < 0)
                            {
                                n = -n;
                                y1 = y2;
                            }
                        }
                        int px = x1 << 4;
                        int py = y1 << 4;
                        pixelX = x1;
                        pixelY = y1;
                        endX = x1 + (dx >> 4) * n;
                        endY = y1 + (dy >> 4) * n;
                        // One sprite per tile, n + 1 in all, each on layer 1 showing frame 8 until
                        // state 1 runs.
                        sprites = new Sprite[n + 1];
                        for(int k2 = 0; k2 <= n; k2++)
                        {
                            sprites[k2] = createSprite16(image, px, py, seq);
                            SceneLayers.addLayer(sprites[k2], 1, 0);
                            sprites[k2].setFrame(8);
                            px += dx;
                            py += dy;
                        }

                        animStep = 0;
                        state = 1;
                        // A switch-controlled instance with even speed starts waiting in state 4
                        // for onStart.
                        if((frameCount & 1) != 0 && (speed & 1) == 0)
                            state = 4;
                        break;
                    }

                    case 1:
                    {
                        int len = sprites.length;
                        for(int k = 0; k < len; k++)
                            sprites[k].setFrame(animStep);

                        // Post-increment: frames 0, 1 and 2 show over three ticks, then state 2
                        // starts with holdTicks = velocityY.
                        if(animStep++ > 1)
                        {
                            state = 2;
                            holdTicks = velocityY;
                        }
                        break;
                    }

                    case 2:
                    {
                        PlayerActor actor;
                        if((actor = EntityManager.findActorInRect(pixelX, pixelY, endX, endY)) != null)
                            actor.die(0);
                        // Frames alternate 2 and 3 by the parity of holdTicks. A switch-controlled
                        // instance stays in state 2 after holdTicks reaches 0, still killing,
                        // until onStart.
                        if(holdTicks > 0)
                        {
                            int len = sprites.length;
                            holdTicks--;
                            for(int k = 0; k < len; k++)
                                sprites[k].setFrame(2 + (holdTicks & 1));

                            if((frameCount & 1) == 0 && holdTicks == 0)
                            {
                                state = 3;
                                animStep = 0;
                            }
                        } else
                        if((frameCount & 1) == 0)
                            state = 3;
                        break;
                    }

                    case 3:
                    {
                        int len = sprites.length;
                        for(int k = 0; k < len; k++)
                            sprites[k].setFrame(4 + animStep);

                        // Frames 4 to 8 over five ticks, then state 4 with holdTicks = frameIndex.
                        if(animStep++ == 4)
                        {
                            state = 4;
                            holdTicks = frameIndex;
                        }
                        break;
                    }

                    case 4:
                        // A switch-controlled instance skips the countdown and stays here until
                        // onStart; an automatic one waits frameIndex ticks, then returns to state
                        // 1.
                        if((frameCount & 1) == 0)
                            if(holdTicks > 0)
                            {
                                holdTicks--;
                            } else
                            {
                                state = 1;
                                return 0;
                            }
                        break;
                    }
                    return 0;
                }
            }
;
            break;

        case 8:
            // Collectable on tile pixelX, pixelY that gives a touching actor one coin and is
            // removed. Otherwise it rests on frame 0 for frameCount ticks, 10 plus
            // GameScreen.randomBelow(20), then plays frames 1 to 3 and draws a new count.
            object = new GameObject(id, x, y) {

                public int frames[] = {
                    40, 41, 42, 41
                };

                public final boolean init(int params[])
                {
                    pixelX = pixelX >> 8;
                    pixelY = pixelY >> 8;
                    int mapX = pixelX;
                    int mapY = pixelY;
                    sprite = createSprite16(GameScreen.pics, mapX << 4, mapY << 4, frames);
                    velocityX = params[0];
                    velocityY = params[1];
                    frameIndex = params[2];
                    frameCount = 10 + GameScreen.randomBelow(20);
                    state = 0;
                    return true;
                }

                // updateFrozen runs the same step, so removeFinished collects and animates it in
                // either mode.
                public final int updateFrozen()
                {
                    return update();
                }

                public final int update()
                {
                    int mx = pixelX;
                    int my = pixelY;
                    int frame = sprite.getFrame();
                    int nextFrame = frame;
                    PlayerActor actor;
                    // Contact gives the actor a coin and removes the object, ahead of any animation.
                    if((actor = EntityManager.findActor(mx, my)) != null)
                    {
                        actor.addCoins(1);
                        EntityManager.effects.setPendingIndex(4);
                        return 1;
                    }
                    switch(state)
                    {
                    case 0:
                        if(frameCount > 0)
                        {
                            frameCount--;
                        } else
                        {
                            state = 1;
                        }
                        nextFrame = 0;
                        break;

                    default:
                        if(frame >= frames.length - 1)
                        {
                            nextFrame = 0;
                            state = 0;
                            frameCount = 10 + GameScreen.randomBelow(20);
                        } else
                        {
                            nextFrame = frame + 1;
                        }
                        break;
                    }
                    sprite.setFrame(nextFrame);
                    return 0;
                }
            }
;
            // Layer 4, set before init, which leaves layerId alone.
            layerId = 4;
            break;

        case 3:
            // Records an actor start slot from x and y as given and creates no object, so spawn
            // returns null.
            setSlot(params[0], x, y);
            break;

        case 2:
            // Cell whose first update draws blast-layer cell 56 + frameIndex, marks the tile 2,
            // and saves and clears the map cell. onStop restores that cell and spawns a type 104
            // carrying velocityX, velocityY and frameIndex; since update returns state, which
            // onStop set to 1, the object goes on the next update.
            object = new GameObject(id, x, y) {

                private final EntityManager manager;
                public int savedCell;

                {
                    manager = EntityManager.this;
                }

                public final boolean init(int params[])
                {
                    // -1 makes the first update do the setup; update then returns 0 and keeps the
                    // object until onStop.
                    state = -1;
                    pixelX = pixelX >> 4;
                    pixelY = pixelY >> 4;
                    velocityX = params[0];
                    velocityY = params[1];
                    frameIndex = params[2];
                    return true;
                }

                public final void onStop()
                {
                    state = 1;
                    int x = pixelX >> 4;
                    int y = pixelY >> 4;
                    EntityManager.eventParams[0] = velocityX;
                    EntityManager.eventParams[1] = velocityY;
                    EntityManager.eventParams[2] = frameIndex;
                    // eventParams entries 0 to 2 are overwritten here; the type 104 later passes
                    // velocityX and velocityY on to dispatchEvent as event type and second value.
                    manager.spawn(0, 104, x, y, EntityManager.eventParams);
                    TileMap.layer.setCell(x, y, savedCell);
                }

                public final int updateFrozen()
                {
                    return (update());
                }

                public final int update()
                {
                    if(state == -1)
                    {
                        int mx = pixelX >> 4;
                        int my = pixelY >> 4;
                        GameScreen.blastLayer.setCell(mx, my, 56 + frameIndex);
                        TileMap.markTile(mx, my, 2, false);
                        savedCell = TileMap.layer.getCell(mx, my);
                        TileMap.getLayer().setCell(mx, my, 0);
                        state = 0;
                    }
                    return state;
                }
            }
;
            break;

        case 1:
        {
            // Pad that sends an actor to its partner, the type 1 object found by findMatching.
            // Even state is active and animates its map cell, odd state holds the cell at
            // frameIndex + 1, and onStart toggles between them.
            class Teleporter extends GameObject
            {
                public int lastOwner;
                public int stayTicks;

                Teleporter(int objectId, int px, int py)
                {
                    super(objectId, px, py);
                    // -1 marks the pad as free; without this the field would start at 0, which is
                    // a possible owner value.
                    lastOwner = -1;
                }

                public final boolean init(int params[])
                {
                    velocityX = params[0];
                    velocityY = params[1];
                    frameIndex = params[2];
                    frameCount = params[3];
                    state = params[4];
                    kind = params[15] & 0xff;
                    pixelX = pixelX >> 8;
                    pixelY = pixelY >> 8;
                    TileMap.getLayer().setCell(pixelX, pixelY, frameIndex + 1);
                    stayTicks = 0;
                    return true;
                }

                public final void onStart()
                {
                    EntityManager.effects.setPendingIndex(5);
                    state ^= 1;
                }

                public final int updateFrozen()
                {
                    return (update());
                }

                public final int update()
                {
                    if((state & 1) == 0)
                    {
                        int mapY;
                        // Cycles the map cell from frameIndex + 1 up to frameCount and wraps.
                        // Worked: frameIndex 3 and frameCount 6 show 4, 5, 6, 4 and so on.
                        int mapX = mapY = TileMap.getLayer().getCell(pixelX, pixelY) + 1;
                        if(mapX > frameCount)
                            mapY = frameIndex + 1;
                        TileMap.getLayer().setCell(pixelX, pixelY, mapY);
                        PlayerActor creature;
                        if((creature = EntityManager.findActor(pixelX, pixelY)) != null && creature.actorState != PlayerActor.TELEPORT)
                        {
                            // lastOwner -1 means the pad is free. An actor arriving in REVIVE is
                            // recorded, so it is not sent straight back.
                            if(creature.actorState == PlayerActor.REVIVE)
                                lastOwner = creature.owner;
                            Teleporter other;
                            // Sends only when this pad is free or the actor has stood on it for
                            // more than 100 ticks, and the partner pad is free. The actor's start
                            // position becomes the partner's pixelX, pixelY, which hold its tile
                            // since init shifted them, and it enters TELEPORT, which the test
                            // above excludes.
                            if((lastOwner == -1 || stayTicks > 100) && (other = (Teleporter)EntityManager.findMatching(this, velocityY)) != null && other.lastOwner == -1)
                            {
                                creature.startX = other.pixelX;
                                creature.startY = other.pixelY;
                                creature.sprite.setFrame(0);
                                creature.actorState = PlayerActor.TELEPORT;
                                EntityManager.effects.setPendingIndex(1);
                            }
                            stayTicks++;
                            // Any occupant is recorded, so an actor not sent this tick, for
                            // example because the partner was busy, waits until stayTicks passes
                            // 100.
                            lastOwner = creature.owner;
                        } else
                        {
                            // An empty pad, or one holding a teleporting actor, counts as free
                            // again with its stay count reset.
                            lastOwner = -1;
                            stayTicks = 0;
                        }
                    } else
                    {
                        TileMap.getLayer().setCell(pixelX, pixelY, frameIndex + 1);
                    }
                    return 0;
                }
            }
            object = new Teleporter(id, x, y);
            break;
        }

        case 10:
            // Gate on tile pixelX, pixelY that opens for an actor on the neighbouring tile moving
            // toward it, if consumeCharge(velocityY, true) succeeds. params[0] is both its sprite
            // frame and, minus 44, its facing: 0 checks above for downward motion, 1 the right for
            // leftward, 2 the left for rightward, 3 below for upward. Other values leave both
            // offsets 0 and never trigger.
            object = new GameObject(id, x, y) {

                public int frames[] = {
                    44
                };
                public int offsetX;
                public int offsetY;

                public final boolean init(int params[])
                {
                    pixelX = pixelX >> 8;
                    pixelY = pixelY >> 8;
                    frames[0] = params[0];
                    sprite = createSprite16(GameScreen.pics, pixelX << 4, pixelY << 4, frames);
                    velocityX = params[0] - 44;
                    velocityY = params[1];
                    frameIndex = params[2];
                    kind = params[15] & 0xff;
                    offsetX = 0;
                    offsetY = 0;
                    switch(velocityX)
                    {
                    case 0:
                        offsetY = -1;
                        break;

                    case 1:
                        offsetX = 1;
                        break;

                    case 2:
                        offsetX = -1;
                        break;

                    case 3:
                        offsetY = 1;
                        break;
                    }
                    // With bit 0 of state set the sprite is hidden and the tile unmarked; with it
                    // clear the sprite shows and the tile is marked 10 again on every update.
                    state = frameIndex & 1;
                    return true;
                }

                public final void onStart()
                {
                    // From the clear state the mark is removed at once; toggling back leaves
                    // re-marking to the next update.
                    if((state & 1) == 0)
                        TileMap.markTile(pixelX, pixelY, 0, true);
                    state = state ^ 1;
                    EntityManager.effects.setPendingIndex(8);
                }

                public final int updateFrozen()
                {
                    return (update());
                }

                public final int update()
                {
                    sprite.getFrame();
                    boolean closed;
                    if((closed = (state & 1) == 1 ? true : false) == false)
                    {
                        boolean trigger = false;
                        PlayerActor creature;
                        if((creature = EntityManager.findActor(pixelX + offsetX, pixelY + offsetY)) != null)
                        {
                            switch(velocityX)
                            {
                            default:
                                break;

                            case 0:
                                if(creature.dirY > 0)
                                    trigger = true;
                                break;

                            case 3:
                                if(creature.dirY < 0)
                                    trigger = true;
                                break;

                            case 1:
                                if(creature.dirX < 0)
                                    trigger = true;
                                break;

                            case 2:
                                if(creature.dirX > 0)
                                    trigger = true;
                                break;
                            }
                            if(trigger && creature.consumeCharge(velocityY, true))
                            {
                                TileMap.markTile(pixelX, pixelY, 0, true);
                                EntityManager.effects.setPendingIndex(8);
                                // The bit is set so the code below hides the sprite on this same
                                // tick.
                                state |= 1;
                            }
                        }
                    }
                    if((closed = (state & 1) == 1 ? true : false) != false)
                    {
                        sprite.setVisible(false);
                    } else
                    {
                        sprite.setVisible(true);
                        TileMap.markTile(pixelX, pixelY, 10, false);
                    }
                    return 0;
                }
            }
;
            break;

        case 34:
            // Code 34 becomes item 12, which adds one health on collection.
            params[0] = 12;
            return spawn(id, 16, x, y, params);

        case 104:
            // Follow-up of type 2: while its blast-layer cell is 55 or more it runs a 16-tick
            // animation, then clears the cell and mark and raises event velocityX through
            // dispatchEvent at pixelX << 4, pixelY << 4 with velocityY as the second value. A cell
            // below 55 removes it without any event.
            object = new GameObject(id, x, y) {

                private final EntityManager manager;

                {
                    manager = EntityManager.this;
                    // Runs after the GameObject constructor and before init.
                    pixelX = pixelX >> 4;
                    pixelY = pixelY >> 4;
                }

                public final boolean init(int params[])
                {
                    velocityX = params[0];
                    velocityY = params[1];
                    frameIndex = params[2];
                    timer = 0;
                    return true;
                }

                public final int updateFrozen()
                {
                    return update();
                }

                public final int update()
                {
                    int tile = GameScreen.blastLayer.getCell(pixelX, pixelY);
                    if(tile >= 55)
                    {
                        // timer runs 1 to 16 over the animation: values 1 to 7 show cell
                        // frameIndex + 57 + (timer >> 1), for example 59 with frameIndex 0 and
                        // timer 5, and the rest show 55; the seventeenth tick clears.
                        if(timer++ < 16)
                        {
                            TileMap.markTile(pixelX, pixelY, 104, false);
                            if(timer < 8)
                                GameScreen.blastLayer.setCell(pixelX, pixelY, (frameIndex + 55 + 2) + (timer >> 1));
                            else
                                GameScreen.blastLayer.setCell(pixelX, pixelY, 55);
                            return 0;
                        }
                        GameScreen.blastLayer.setCell(pixelX, pixelY, 0);
                        TileMap.markTile(pixelX, pixelY, 0, true);
                        manager.dispatchEvent(pixelX << 4, pixelY << 4, velocityX, velocityY, 0);
                    }
                    return 1;
                }
            }
;
            // Marks the tile straight from x and y, before init, which only copies params.
            TileMap.markTile(x, y, 104, false);
            break;

        case 103:
            // Short burst: a 32x32 sprite from explosionPicB placed 7 past pixelX, pixelY, showing
            // the burst frames with sound 0 when params[0] is 0 and the puff frames otherwise.
            // Both sequences have five frames, so burstFrames.length serves for either; it
            // advances four times, then hides and is removed on the fifth update.
            object = new GameObject(id, x, y) {

                public int burstFrames[] = {
                    0, 1, 2, 3, 4
                };
                public int puffFrames[] = {
                    5, 6, 7, 8, 9
                };

                public final boolean init(int params[])
                {
                    image = GameScreen.explosionPicB;
                    Sprite newSprite = new Sprite(image, 32, 32);
                    sprite = newSprite;
                    newSprite.defineReferencePixel(15, 15);
                    newSprite.setRefPixelPosition(pixelX + 7, pixelY + 7);
                    if(params[0] == 0)
                    {
                        newSprite.setFrameSequence(burstFrames);
                        EntityManager.effects.setPendingIndex(0);
                    } else
                    {
                        newSprite.setFrameSequence(puffFrames);
                    }
                    return true;
                }

                public final int updateFrozen()
                {
                    return update();
                }

                public final int update()
                {
                    int fr;
                    if((fr = sprite.getFrame()) < burstFrames.length - 1)
                    {
                        fr++;
                        sprite.setFrame(fr);
                        return 0;
                    } else
                    {
                        sprite.setVisible(false);
                        return 1;
                    }
                }

            }
;
            break;

        case 106:
            // Four 16x16 pieces of p2Pic set as a 32x32 square around pixelX, pixelY that drift
            // apart, each along its own diagonal, for 51 ticks; then they are taken off the layers
            // and the object is removed.
            object = new GameObject(id, x, y) {

                public Sprite topRight;
                public Sprite bottomLeft;
                public Sprite bottomRight;

                {
                    int firstFrames[] = {
                        0, 1, 2, 3, 4
                    };
                    int secondFrames[] = {
                        5, 6, 7, 8, 9
                    };
                }

                public final boolean init(int params[])
                {
                    image = GameScreen.p2Pic;
                    sprite = new Sprite(image, 16, 16);
                    topRight = new Sprite(image, 16, 16);
                    bottomLeft = new Sprite(image, 16, 16);
                    bottomRight = new Sprite(image, 16, 16);
                    topRight.setFrame(1);
                    bottomLeft.setFrame(30);
                    bottomRight.setFrame(31);
                    int px = pixelX - 15;
                    int py = pixelY - 15;
                    sprite.setPosition(px, py);
                    topRight.setPosition(px + 16, py);
                    bottomLeft.setPosition(px, py + 16);
                    bottomRight.setPosition(px + 16, py + 16);
                    SceneLayers.addLayer(sprite, 0, 0);
                    SceneLayers.addLayer(topRight, 0, 0);
                    SceneLayers.addLayer(bottomLeft, 0, 0);
                    SceneLayers.addLayer(bottomRight, 0, 0);
                    state = 0;
                    EntityManager.effects.setPendingIndex(0);
                    return true;
                }

                public final int updateFrozen()
                {
                    return update();
                }

                public final int update()
                {
                    if(state++ > 50)
                    {
                        SceneLayers.removeFromAllLayers((Layer) sprite);
                        // Nulling sprite keeps clearAll from removing it from the layers a second
                        // time.
                        sprite = null;
                        SceneLayers.removeFromAllLayers((Layer) topRight);
                        topRight = null;
                        SceneLayers.removeFromAllLayers((Layer) bottomLeft);
                        bottomLeft = null;
                        SceneLayers.removeFromAllLayers((Layer) bottomRight);
                        bottomRight = null;
                        return 1;
                    }
                    // Per tick the top-left piece moves (-7, -8), top-right (+8, -7), bottom-left
                    // (-8, +6) and bottom-right (+7, +6).
                    int spriteX = sprite.getX();
                    int spriteY = sprite.getY();
                    spriteX -= 7;
                    spriteY -= 8;
                    sprite.setPosition(spriteX, spriteY);
                    spriteX = topRight.getX();
                    spriteY = topRight.getY();
                    spriteX += 8;
                    spriteY -= 7;
                    topRight.setPosition(spriteX, spriteY);
                    spriteX = bottomLeft.getX();
                    spriteY = bottomLeft.getY();
                    spriteX -= 8;
                    spriteY += 6;
                    bottomLeft.setPosition(spriteX, spriteY);
                    spriteX = bottomRight.getX();
                    spriteY = bottomRight.getY();
                    spriteX += 7;
                    spriteY += 6;
                    bottomRight.setPosition(spriteX, spriteY);
                    return 0;
                }

            }
;
            break;

        case 102:
            // Item that rises from where it was spawned and then homes in on actor velocityY,
            // applying item velocityX when close. pixelX and pixelY are in sixteenths of a pixel,
            // as the >> 4 when placing the sprite and the << 4 on the actor's position show.
            object = new GameObject(id, x, y) {

                private final EntityManager manager;
                public int frames[] = {
                    60
                };

                {
                    manager = EntityManager.this;
                }

                public final boolean init(int params[])
                {
                    int mapX = pixelX;
                    int mapY = pixelY;
                    velocityX = params[0];
                    frames[0] = manager.frameTable[velocityX];
                    sprite = createSprite16(GameScreen.pics, mapX >> 4, mapY >> 4, frames);
                    velocityY = params[1];
                    frameIndex = 10;
                    frameCount = 60;
                    state = 0;
                    return true;
                }

                public final int update()
                {
                    int dx;
                    int dy;
                    int speedX;
                    int speedY;
                    switch(state)
                    {
                    default:
                        break;

                    case 0:
                        // Rises for 10 ticks by a shrinking step of 60, 54 and so on down to 6,
                        // 330 sixteenths in all, about 20 pixels, then starts homing.
                        if(frameIndex > 0)
                        {
                            frameIndex--;
                            pixelY = pixelY - frameCount;
                            frameCount -= 6;
                            sprite.setRefPixelPosition((pixelX >> 4) + 7, (pixelY >> 4) + 7);
                        } else
                        {
                            state = 1;
                        }
                        break;

                    case 1:
                        PlayerActor actor;
                        if((actor = GameScreen.getActor(velocityY)) == null)
                        {
                            return 1;
                        }
                        // Each tick closes a quarter of the gap. Worked: dx = 800 moves 200, then
                        // 150, then 112; the item is applied once both gaps are under 192, that is
                        // 12 pixels.
                        dx = (actor.sprite.getRefPixelX() << 4) - pixelX;
                        dy = (actor.sprite.getRefPixelY() << 4) - (pixelY - 7);
                        speedX = dx >> 2;
                        speedY = dy >> 2;
                        pixelX += speedX;
                        pixelY += speedY;
                        sprite.setRefPixelPosition((pixelX >> 4) + 7, (pixelY >> 4) + 7);
                        if(Math.abs(dx) < 192 && Math.abs(dy) < 192)
                        {
                            // The result of applyItem is not checked, so the object is removed
                            // either way; a missing actor also removes it without effect.
                            EntityManager.applyItem(actor, velocityX);
                            return 1;
                        }
                        break;
                    }
                    return 0;
                }
            }
;
            // Layer 1, set before init.
            layerId = 1;
            break;

        default:
            break;
        }
          } catch(IndexOutOfBoundsException e) {
            e.printStackTrace();
          } catch(NullPointerException e) {
            e.printStackTrace();
          }
        // Codes that only change state (3, 35) and unknown codes leave object null and return
        // null. An object is listed only when init returns true.
        if(object == null)
            return null;
        if(!object.init(params))
            return null;
        // type is set only after init. That makes findEntity, countByType and findMatching
        // match on it. Codes forwarded to 16 end up with type 16, because the
        // inner call sets it.
        object.type = type;
        entities.addElement(object);
        // The layer comes from layerId, read here so that a case or init can still
        // override the value taken from params[15]. Objects without a sprite are added to no
        // layer.
        if(object.sprite != null)
            SceneLayers.addLayer(object.sprite, layerId, 0);
        return object;
    }

    // Periodically spawns objects of type velocityY around its own tile.
    public final class Spawner extends GameObject
    {

        private final EntityManager manager;
        /**
         * idleFrames are stepped with frame + 1 & 7 in update; spawnFrames play once for each
         * spawn.
         */
        public int idleFrames[] = {
            12, 12, 13, 13, 14, 14, 13, 13
        };
        public int spawnFrames[] = {
            12, 12, 13, 13, 14, 14, 15, 15, 15, 15, 
            15
        };
        public int animStep;
        /**
         * Counts down each tick and must reach 0 before the next spawn starts; after each spawn it
         * restarts at speed plus a random part bounded by lifeTime.
         */
        public int spawnDelay;

        Spawner(int objectId, int px, int py)
        {
            super(objectId, px, py);
            manager = EntityManager.this;
        }

        /**
         * pixelX holds pixels after init, so >> 4 gives the tile that findEntity compares.
         */
        public final int getTileX()
        {
            return pixelX >> 4;
        }

        public final int getTileY()
        {
            return pixelY >> 4;
        }

        /**
         * velocityX bits: 2 means no sprite and no map mark, and bit 0 is then cleared; 1 lets
         * onStop end the spawner; 4 ends it once frameCount spawns are used up. velocityY is the
         * type to spawn, frameIndex the most live children of that type and kind, frameCount the
         * spawns left, speed the base delay, direction and timer the first two params of each
         * child.
         */
        public final boolean init(int params[])
        {
            pixelX = pixelX >> 4;
            pixelY = pixelY >> 4;
            velocityX = params[0];
            if((velocityX & 2) == 0)
                sprite = createSprite32(GameScreen.pics3, pixelX, pixelY, idleFrames);
            else
                velocityX = velocityX & -2;
            velocityY = params[1];
            frameIndex = params[2];
            frameCount = params[3];
            speed = params[4];
            // lifeTime bounds the random extra delay. Worked: speed 20 and params[5] = 9 give
            // spawnDelay = 20 + GameScreen.randomBelow(10) after each spawn.
            lifeTime = params[5] + 1;
            direction = params[6];
            timer = params[7];
            spawnDelay = speed;
            kind = params[15] & 0xff;
            if((velocityX & 2) == 0)
                TileMap.markTile(pixelX >> 4, pixelY >> 4, 27, false);
            state = 0;
            animStep = 0;
            return true;
        }

        public final void onStart()
        {
        }

        public final void onStop()
        {
            if((velocityX & 1) != 0)
                state = 1;
        }

        public final int update()
        {
            // State 1, set by onStop, spawns a burst, clears the map mark and removes the spawner
            // on this tick.
            if(state == 1)
            {
                EntityManager.eventParams[0] = 0;
                manager.spawn(0, 103, pixelX >> 4, pixelY >> 4, EntityManager.eventParams);
                TileMap.markTile(pixelX >> 4, pixelY >> 4, 0, true);
                return 1;
            }
            if((velocityX & 2) == 0)
                TileMap.markTile(pixelX >> 4, pixelY >> 4, 27, false);
            if(state == 2)
            {
                int fr;
                // animStep is pre-incremented, so the child appears on the tenth tick of state 2
                // and frame 10 of spawnFrames is never shown.
                fr = animStep = animStep + 1;
                if(fr >= spawnFrames.length - 1)
                {
                    if(sprite != null)
                        sprite.setFrame(0);
                    state = 0;
                    animStep = 0;
                    if(sprite != null)
                        sprite.setFrameSequence(idleFrames);
                    int delay = GameScreen.randomBelow(lifeTime);
                    spawnDelay = speed + delay;
                    EntityManager.eventParams[0] = direction;
                    EntityManager.eventParams[1] = timer;
                    GameObject object;
                    // The child takes this spawner's kind, overriding what its init read from
                    // params[15], so countByTypeAndKind counts it. A null result still uses up a
                    // spawn through the frameCount decrement below.
                    if((object = manager.spawn(0, velocityY, pixelX, pixelY, EntityManager.eventParams)) != null)
                    {
                        object.kind = kind & 0xff;
                        EntityManager.effects.setPendingIndex(1);
                    }
                    frameCount--;
                    // With bit 4 set, the last spawn turns on bit 0 and calls onStop, so the
                    // spawner bursts and removes itself on the next update.
                    if(frameCount <= 0 && (velocityX & 4) != 0)
                    {
                        velocityX |= 1;
                        onStop();
                    }
                } else
                if(sprite != null)
                    sprite.setFrame(fr);
            } else
            if(sprite != null)
                sprite.setFrame(sprite.getFrame() + 1 & 7);
            if(spawnDelay > 0)
                spawnDelay--;
            // A new spawn starts only when none is running, spawns remain, fewer than frameIndex
            // children of this type and kind exist and the delay has run out.
            if(state != 2 && frameCount > 0 && EntityManager.countByTypeAndKind(velocityY, kind & 0xff) < frameIndex && spawnDelay <= 0)
            {
                state = 2;
                if(sprite != null)
                {
                    sprite.setFrameSequence(spawnFrames);
                    sprite.setFrame(0);
                }
                animStep = 0;
            }
            return 0;
        }
    }

    /**
     * Returns the next id spawn will hand out for id -1; type 9 passes it to tryLock and
     * releaseLock.
     */
    public static int getIdCounter(EntityManager em) {
        return em.nextId;
    }
}
