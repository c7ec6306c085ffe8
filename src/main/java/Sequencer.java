public final class Sequencer {
    public static ParticlePool[] tracks;
    public static int curX;
    public static int curY;
    public static int curFlags;

    public static int curIndex;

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
     * trackCount counts calls, not indices, so tracks must be defined from index 0 upward to pass
     * the idx < trackCount checks. data must fit the buffer.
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

    /**
     * Zero counts as neither sign.
     */
    private static boolean oppositeSigns(int a, int b) {
        boolean result = a > 0 && b < 0 || a < 0 && b > 0;
        return result;
    }

    public static void seekFrame(int idx, int frame) {
        if (idx >= trackCount) return;

        ParticlePool s = tracks[idx];
        if (s == null) return;

        Cell f = s.items[frame];

        curIndex = frame;
        curX = f.kind;
        curY = f.x;
    }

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

        sampleX = f.kind;
        sampleY = f.x;

        return sampleX;
    }

    public static int getSampleY() {
        return sampleY;
    }

    public static void advanceTrack(
            int idx, int trackX, int trackY, int tX, int tY, int triggerThreshold) {
        if (idx < trackCount) {
            ParticlePool s = tracks[idx];

            if (s != null) {
                curIndex = trackX;
                curFlags = 0;
                curX = tX;
                curY = tY;

                // While count is above zero the call only counts down and reports the passed
                // position.
                if (s.count > 0) {
                    --s.count;
                } else {
                    // buffer[8] of 0 loops, 1 ping-pongs, other values stop at the end.
                    boolean trackDefault = s.buffer[8] == 0;
                    boolean pingPong = s.buffer[8] == 1;

                    Cell seg = s.items[trackX];
                    int dirX = seg.y;
                    int dirY = seg.state;

                    int nIndex = trackX + 1;

                    if (nIndex >= s.items.length) {
                        nIndex = 0;
                    }

                    Cell nSeg = s.items[nIndex];

                    if ((trackY & 1) != 0) {
                        dirX = -dirX;
                        dirY = -dirY;
                        nSeg = seg;

                        nIndex = trackX - 1;

                        if (trackX == 0) {
                            nIndex = s.items.length - 1;
                        }
                    } else if (trackX == s.items.length - 1) {
                        if (!trackDefault) {

                            if (pingPong) {
                                curIndex = trackX - 1;
                                trackY = (trackY ^ 1) & 1;
                            }

                            curFlags |= 8;
                            curFlags |= trackY;
                            return;
                        }

                        nIndex = 0;
                    }

                    if (nIndex >= s.items.length) {
                        nIndex = 0;
                    }

                    // Deltas are scaled by 256, so dirX 256 with triggerThreshold 512 moves 512.
                    int newX = tX + (dirX * triggerThreshold >> 8);
                    int newY = tY + (dirY * triggerThreshold >> 8);

                    int dx = nSeg.kind - newX;
                    int dy = nSeg.x - newY;

                    // Passed the next point: snap to it
                    if (oppositeSigns(dirX, dx)
                            || oppositeSigns(dirY, dy)) {
                        newX = nSeg.kind;
                        newY = nSeg.x;
                        if (trackX == 0 && (trackY & 1) != 0 && !trackDefault) {
                            if (pingPong) trackY = (trackY ^ 1) & 1;

                            curFlags |= 8;
                            curFlags |= trackY;
                            return;
                        }

                        curIndex = nIndex;
                        curFlags |= 4;
                        // Bit 0 of the point's timer starts a pause of buffer[1] calls.
                        if ((nSeg.timer & 1) != 0) {
                            s.count = s.buffer[1];
                        }
                    }

                    curX = newX;
                    curY = newY;

                    curFlags |= trackY & 1;
                }
            }
        }
    }

    /**
     * frames and trackY become the point's fixed-point position, tX its timer bits, tY and nIdx
     * the per-step deltas.
     */
    public static boolean setKeyframe(int idx, int trackX, int frames, int trackY, int tX, int tY, int nIdx) {
        if (idx < trackCount) {
            ParticlePool s = tracks[idx];

            if (s == null) {
                return false;
            } else {
                Cell f = s.items[trackX];
                f.kind = frames << 8;
                f.x = trackY << 8;
                f.timer = tX;
                f.y = tY;
                f.state = nIdx;
                return true;
            }
        } else {
            return false;
        }
    }
}
