/**
 * Keeps static keyframe tracks and advances a position along them in fixed point, where stored
 * coordinates are the given value << 8. allocate sizes the table, defineTrack creates each
 * ParticlePool and copies its settings into buffer, and setKeyframe fills its Cell points.
 * advanceTrack takes the caller's current point, position and direction bit and leaves the result
 * in curX, curY, curIndex and curFlags for the getters. All results sit in shared static fields,
 * so each must be read before the next call overwrites it.
 */
public final class Sequencer {
    public static ParticlePool[] tracks;
    public static int curX;
    public static int curY;
    public static int curFlags;

    public static int curIndex;

    /**
     * Counts successful defineTrack calls and lookups accept idx only below it, so tracks must be
     * defined at indices 0, 1, 2 and so on to be reachable; redefining an index counts again.
     */
    public static int trackCount;
    public static int capacity;

    public static int sampleX;
    public static int sampleY;

    public static int getCurX() {
        return curX;
    }

    public static int getCurY() {
        return curY;
    }

    public static int getCurFlags() {
        return curFlags;
    }

    public static int getCurIndex() {
        return curIndex;
    }

    public static void allocate(int n) {
        tracks = new ParticlePool[n];
        trackCount = 0;
        capacity = n;
    }

    /**
     * Fails only for idx >= capacity; buffer index 1 is later read as the pause length and index 8
     * as the end mode.
     */
    public static boolean defineTrack(int count, int idx, int[] data) {
        if (idx >= capacity) {
            return false;
        }

        ParticlePool s = new ParticlePool(count);
        tracks[idx] = s;

        for (int i = 0; i < data.length; i++) {
            s.buffer[i] = data[i];
        }

        trackCount++;
        return true;
    }

    private static boolean oppositeSigns(int a, int b) {
        return a > 0 && b < 0 || a < 0 && b > 0;
    }

    public static void seekFrame(int idx, int frame) {
        if (idx >= trackCount) return;

        ParticlePool s = tracks[idx];
        if (s == null) return;

        Cell f = s.items[frame];

        curIndex = frame;
        curX = f.x;
        curY = f.y;
    }

    /**
     * Returns x and leaves y for getSampleY; out of range gives 0 with sampleY 0, an empty slot 0
     * with sampleY unchanged.
     */
    public static int sampleFrame(int idx, int frame) {
        if (idx >= trackCount) {
            sampleY = 0;
            return 0;
        }

        ParticlePool s = tracks[idx];

        if (s == null) {
            return 0;
        }

        Cell f = s.items[frame];

        curIndex = frame;

        sampleX = f.x;
        sampleY = f.y;

        return sampleX;
    }

    public static int getSampleY() {
        return sampleY;
    }

    /**
     * curFlags bits: 1 reverse direction, 4 a point was passed, 8 the end was reached. Outputs
     * start as the inputs, so an early return leaves the position where it was.
     */
    public static void advanceTrack(
            int idx, int point, int flags, int x, int y, int speed) {
        if (idx < trackCount) {
            ParticlePool s = tracks[idx];

            if (s != null) {
                curIndex = point;
                curFlags = 0;
                curX = x;
                curY = y;

                if (s.count > 0) {
                    --s.count;
                } else {
                    // buffer[8] 0 loops to point 0, 1 ping-pongs, any other value stops at the
                    // end.
                    boolean trackDefault = s.buffer[8] == 0;
                    boolean pingPong = s.buffer[8] == 1;

                    Cell seg = s.items[point];
                    int dirX = seg.dx;
                    int dirY = seg.dy;

                    int nIndex = point + 1;

                    if (nIndex >= s.items.length) {
                        nIndex = 0;
                    }

                    Cell nSeg = s.items[nIndex];

                    // In reverse the motion runs backward along point's deltas toward items[point]
                    // itself, and arrival moves the index to point - 1, wrapping to the last
                    // point.
                    if ((flags & 1) != 0) {
                        dirX = -dirX;
                        dirY = -dirY;
                        nSeg = seg;

                        nIndex = point - 1;

                        if (point == 0) {
                            nIndex = s.items.length - 1;
                        }
                    } else if (point == s.items.length - 1) {
                        // Forward from the last point without looping: no move and bit 8;
                        // ping-pong also steps the index back and flips the direction bit for the
                        // next call.
                        if (!trackDefault) {

                            if (pingPong) {
                                curIndex = point - 1;
                                flags = (flags ^ 1) & 1;
                            }

                            curFlags |= 8;
                            curFlags |= flags;
                            return;
                        }

                        nIndex = 0;
                    }

                    if (nIndex >= s.items.length) {
                        nIndex = 0;
                    }

                    // Deltas are scaled by 256, so dirX 256 with speed 512 moves 512.
                    int newX = x + (dirX * speed >> 8);
                    // The shift floors negative products: -100 at speed 300 gives -30000 >> 8 =
                    // -118.
                    int newY = y + (dirY * speed >> 8);

                    int dx = nSeg.x - newX;
                    int dy = nSeg.y - newY;

                    // Passed the next point: snap to it
                    if (oppositeSigns(dirX, dx)
                            || oppositeSigns(dirY, dy)) {
                        // Arrival counts only as overshoot, so landing exactly on the point is
                        // caught on the next call.
                        newX = nSeg.x;
                        newY = nSeg.y;
                        // Reaching point 0 in reverse without looping ends there with bit 8; curX
                        // and curY keep the input position.
                        if (point == 0 && (flags & 1) != 0 && !trackDefault) {
                            if (pingPong) flags = (flags ^ 1) & 1;

                            curFlags |= 8;
                            curFlags |= flags;
                            return;
                        }

                        curIndex = nIndex;
                        curFlags |= 4;
                        // Bit 0 of the point's flags starts a pause of buffer[1] calls.
                        if ((nSeg.flags & 1) != 0) {
                            s.count = s.buffer[1];
                        }
                    }

                    curX = newX;
                    curY = newY;

                    curFlags |= flags & 1;
                }
            }
        }
    }

    /**
     * x and y become the point's fixed-point position, flags its flag bits, dx and dy the
     * per-step deltas.
     */
    public static boolean setKeyframe(int idx, int point, int x, int y, int flags, int dx, int dy) {
        if (idx < trackCount) {
            ParticlePool s = tracks[idx];

            if (s == null) {
                return false;
            } else {
                Cell f = s.items[point];
                f.x = x << 8;
                f.y = y << 8;
                f.flags = flags;
                f.dx = dx;
                f.dy = dy;
                return true;
            }
        } else {
            return false;
        }
    }
}
